/*
 * Adapts the user state for scripts by converting variable values between strings and the byte
 * arrays the state stores, and reads dataset parameters by group and name.
 */
package com.dalvinia.javascript.wrappers;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.ParamID;
import com.dalvinia.net.http.UserState;

public class JswUserState
{
   private UserState _state;

   public JswUserState( UserState state )
   {
      _state = state;
   }

   public String getVariable( String key )
   {
      try
      {
         // A missing variable reads as null rather than an error; bytes decode with the platform
         // default charset, which setVariable's getBytes also uses.
         return new String( _state.getVariable( key ) );
      }
      catch ( MissingVariableError e )
      {
         return null;
      }
   }

   public void setVariable( String key, String value )
   {
      _state.setVariable( key, value.getBytes() );
   }

   public String getDatasetParameter( String param_group, String param_name ) throws DatasetExhaustedError
   {
      return _state.getParameterProvider().getValue( new ParamID( param_group, param_name ) );
   }

}
