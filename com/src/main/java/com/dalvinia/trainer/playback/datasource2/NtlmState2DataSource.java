/*
 * Holds the authorization, username, password and domain sources of an NTLM step but never
 * produces bytes. write always throws OutOfDataError, so any assembly that reaches it fails with
 * that message. It still takes part in reference replacement and reports its four children, so
 * replacement passes can rebuild it.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Arrays;
import java.util.Collection;

/**
 * Deprecated.  This check still fails out the assembly process, so if it 
 * was actually stumbled upon, the exception would better indicate the 
 * problem.
 */
@Deprecated
public class NtlmState2DataSource extends AbstractCompoundDataSource<Http>
{
   private final DataSource<Http> _username;
   private final DataSource<Http> _password;
   private final DataSource<Http> _domain;
   private final DataSource<Http> _authorization;
   private static final long serialVersionUID = 6580745669795039091L;

   /**
    * Authorization comes first, ahead of username, password and domain, and wrapChildReplacements
    * passes its arguments in that order when rebuilding.
    */
   public NtlmState2DataSource(DataSourceInitializer context, DataSource authorization, DataSource username, DataSource password, DataSource domain)
   {
      super(context);
      _username = username;
      _password = password;
      _domain = domain;
      _authorization = authorization;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.DataSource#write(IDataSourceAssembler)
    */
   public void write( Http assembler ) throws OutOfDataError
   {
      //fail out!   The credentials must come from the User Identity configuration
      throw new OutOfDataError("NTLM requires CAN configuration from User Identity wizard");
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#wrapChildReplacements(DataSourceReplacementContext)
    */
   @SuppressWarnings("unchecked")
   protected DataSource wrapChildReplacements(DataSourceReplacementContext replacements)
   {
      DataSource new_username = _username.replaceReferences(replacements);
      DataSource new_password = _password.replaceReferences(replacements);
      DataSource new_domain = _domain.replaceReferences(replacements);
      DataSource new_authorization = _authorization.replaceReferences(replacements);
      // Children are compared by identity. If any one changed, a new instance with a copy context
      // is returned; otherwise this instance comes back, so callers can spot a no-op replacement
      // by reference.
      if (_username != new_username || _password != new_password || _domain != new_domain || _authorization != new_authorization)
         return new NtlmState2DataSource
            (DataSourceInitializer.createCopyContext(this), new_authorization, new_username, new_password, new_domain);
      return this;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.DataSource#getReferences()
    */
   public Collection<DataSource<Http>> getReferences()
   {
      // The order here is username, password, domain, authorization, which differs from the
      // constructor order.
      return Arrays.asList(_username, _password, _domain, _authorization);
   }
}
