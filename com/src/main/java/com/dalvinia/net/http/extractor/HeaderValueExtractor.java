/*
 * Copies the value of one response header into a user variable, falling back to an alternate data
 * source when the header is absent. With no alternate source the header is required, and its
 * absence raises ExtractorSourceNotFoundException. A UserStateSource fallback copies another user
 * variable directly, and any other source is read through the assembler. The alternate source also
 * drives isRequired, getDependencies, the description text, readResolve and replaceReferences.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.Set;

public class HeaderValueExtractor
   extends BaseExtractor
{
   private final HeaderID _header_id;
   private final String _user_variable_name;
   /**
    * Fallback used when the header is missing, where null makes the header required; it is not
    * final so replaceReferences can set it on a clone.
    */
   private DataSource _alternate_source;

   /**
    * Set from isRequired at construction and read only by readResolve.
    */
   @Deprecated
   private final boolean _must_extract;

   private static final long serialVersionUID = -7478419579695436301L;

   public HeaderValueExtractor( final HeaderID header_id,
                                final String user_variable_name,
                                final DataSource source )
   {
      _header_id = header_id;
      _user_variable_name = user_variable_name;
      _alternate_source = source;

      // isRequired runs after _alternate_source is assigned, so this flag equals source == null.
      _must_extract = isRequired();
   }

   public boolean requiresContent()
   {
      return false;
   }

   public void extractData( final HttpRequest unused_request,
                            final HttpResponse response,
                            final UserState user_state,
                            final DataSourceAssembler assembler )
      throws ExtractorSourceNotFoundException, OutOfDataError
   {
      final byte[] value;
      final HeaderSet headers = response.getHeaders();
      final int header_index = headers.findHeaderByID( _header_id );
      if( header_index < 0 )
      {
         if( _alternate_source == null )
            throw new ExtractorSourceNotFoundException( TextFactory.getText("HeaderValueExtractor.missing_header",new Object[]{ _header_id }) );
         // A user-state fallback copies the named variable into the target and returns without
         // going through the assembler.
         if( _alternate_source instanceof UserStateSource )
         {
            user_state.copyVariable( ((UserStateSource<?>)_alternate_source).getVariableName(),
                                     _user_variable_name );
            return;
         }
         value = DataSourceAssembler.getValueAsByteArray(assembler, _alternate_source);
      }
      else
         value = ByteArrayUtils.copy( headers.peekBytes(), headers.getHeaderValueStart(header_index), headers.getHeaderValueLength(header_index) );
      user_state.setVariable(_user_variable_name, value );
   }

   public boolean isRequired()
   {
      return _alternate_source == null;
   }

   public DataSource getAlternateSource()
   {
      return _alternate_source;
   }

   /**
    * Reports the alternate source as the sole dependency when one is present, otherwise the base
    * class set.
    */
   public Set<DataSource<Http>> getDependencies()
   {
      final Set<DataSource<Http>> dependencies;
      if( _alternate_source != null )
         dependencies = Collections.singleton(_alternate_source);
      else
         dependencies = super.getDependencies();
      return dependencies;
   }

   public CharSequence getDescription()
   {
      final String required;
      if( isRequired() )
         required = "required"; 
      else
         required = "optional";
      return TextFactory.getText( "HeaderValueExtractor.description",
                                  new Object[]{ _header_id,
                                                TextFactory.getText("HeaderValueExtractor." + required),
                                                _user_variable_name } );
   }

   public String getVariableName()
   {
      return _user_variable_name;
   }

   public HeaderID getHeader()
   {
      return _header_id;
   }

   //
   //     Upgrades an optional extractor stored without an alternate source
   //  into one that falls back to the current value of the user variable.
   //
   private Object readResolve()
      throws ObjectStreamException
   {
      HeaderValueExtractor replacement = this;
      // A freshly constructed extractor never takes this branch, because a null source makes
      // _must_extract true; only stored instances with the optional flag and no source are
      // rebuilt, with a UserStateSource that reads the same variable name.
      if( !_must_extract && (_alternate_source == null) )
      {
         replacement = new  HeaderValueExtractor( _header_id,
                                                                  _user_variable_name,
                                                                  new UserStateSource<Http>(DataSourceInitializer.upgradeTag(this),_user_variable_name) );
      }
      return replacement;
   }

   /**
    * Applies the replacement context to the alternate data source, if any.
    * Returns this object when the alternate source is unchanged.
    */
   public Actor replaceReferences( final DataSourceReplacementContext context )
   {
      if( _alternate_source == null )
         return this;

      final DataSource replacement = _alternate_source.replaceReferences(context);
      if( replacement == _alternate_source )
         return this;
      
      // Sets the replaced source on a clone, leaving this object's source as it was.
      final HeaderValueExtractor new_actor = (HeaderValueExtractor)this.clone();
      new_actor._alternate_source = replacement;
      return new_actor;
   }
}
