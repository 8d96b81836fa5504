/*
 * Runs one NTLM handshake for an interceptor. getNextToken first returns a base64 type 1 message.
 * processToken decodes the server's type 2 challenge, builds a type 3 message and asks the
 * interceptor to resend the pending request, after which getNextToken returns the type 3 message.
 * beginAuthentication clears the type 3 message and the completion flag, so the next token is type
 * 1 again. Once handleResponseWithoutAuthentication is called, getNextToken returns null until a
 * new handshake begins.
 */
package com.dalvinia.net.http.auth.ntlm;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.auth.AuthenticationException;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.ConnectionAuthenticationState;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.TransformationException;

import java.io.IOException;
import java.nio.ByteBuffer;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

  /**
   * Contains the NTLM "handshake" state machine.
   */
  class NtlmAuthenticator
    implements
  	  ConnectionAuthenticationState
  {
    /**
     * Built on first use and kept across handshakes, because beginAuthentication does not clear
     * it. The domain and workstation are therefore resolved only once.
     */
    private Type1Message _msg1;
    /**
     * Set by processToken and cleared by beginAuthentication. While it is non-null, it takes
     * precedence over the type 1 message.
     */
    private Type3Message _msg3;
    private final NtlmConnectionStateFactory _factory;
    private final AuthenticationInterceptor _interceptor;

    NtlmAuthenticator(final NtlmConnectionStateFactory factory, final AuthenticationInterceptor interceptor)
    {
      _factory=factory;
      _interceptor=interceptor;
    }

    /** {@inheritDoc} */
    @Override
    public ByteBuffer getNextToken(final DataSourceAssembler ctx) throws OutOfDataError {
      // After the handshake is complete, no Authorization token is produced.
      if(_auth_complete)
        return null;
      if(_msg3!=null)
        return ConversionOfBaseEncoder.BASE64.encode(ByteBuffer.wrap(_msg3.toByteArray()));
      if(_msg1==null)
      {
        try
        {
          final Identity identity = _factory.getIdentity();
          // Null domain or workstation sources are passed on as null strings.
          _msg1 = new Type1Message(DEFAULT_FLAGS|NTLM2_SUPPORT,resolveSource(identity.getDomainSource(),ctx),resolveSource(identity.getWorkstationSource(),ctx));
        }
        catch(final RuntimeException x)
        {
          // Failures while reading the identity or building the message are reported as
          // OutOfDataError, with the original exception kept as the cause.
          final OutOfDataError e = new OutOfDataError();
          e.initCause(x);
          throw e;
        }
      }
      return ConversionOfBaseEncoder.BASE64.encode(ByteBuffer.wrap(_msg1.toByteArray()));
    }

    @Override
    public HttpAuthenticationScheme getScheme()
    {
      return _factory.getScheme();
    }

    /** {@inheritDoc} */
    @Override
    public boolean isAuthenticationComplete() {
      return _auth_complete;
    }

    /**
     * Starts a new handshake by resending the pending request.
     * @param pending The request that is pending processing.
     * @param ctx an assembler.
     * @return the request to process next.
     * @throws com.aldelix.param.OutOfDataError if data could not be extracted from an essential data source.
     * @throws com.dalvinia.net.http.auth.AuthenticationException if data could not be arranged to construct a new request.
     */
    @Override
    public RequestDataSource beginAuthentication(final RequestDataSource pending, final DataSourceAssembler ctx) throws OutOfDataError, AuthenticationException
    {
      // Both steps are reset so that getNextToken starts again from the type 1 message.
      _auth_complete=false;
      _msg3=null;
      return _interceptor.resendRequest(pending,this,true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RequestDataSource processToken(final RequestDataSource pending, final ByteBuffer token, final DataSourceAssembler ctx) throws OutOfDataError, AuthenticationException {
      try
      {
        final Identity identity = _factory.getIdentity();
        final Type2Message msg2 = new Type2Message(ByteBufferUtils.toByteArray(ConversionOfBaseEncoder.BASE64.decode(token)));
        // The type 3 message keeps only the default flags the server also offers. For example,
        // server flags 0xa2088201 give 0xa0008000.
        int flags = DEFAULT_FLAGS&msg2.getFlags();
        // The NTLM2 bits are added only if the server sets all of them. Server flags 0x...88201
        // contain 0x88000, so the flags become 0xa0088000.
        if((msg2.getFlags()&NTLM2_SUPPORT)==NTLM2_SUPPORT)
          flags|=NTLM2_SUPPORT;
        _msg3 = new Type3Message(msg2,
                            resolveSource(identity.getPasswordSource(),ctx),
                            resolveSource(identity.getDomainSource(),ctx),
                            resolveSource(identity.getUsernameSource(),ctx),
                            resolveSource(identity.getWorkstationSource(),ctx),
                            flags);
      }
      catch(final TransformationException x)
      {
        // A token that fails base64 decoding, a malformed challenge and any runtime failure all
        // become AuthenticationException. When that happens, the pending request is not resent.
        throw new AuthenticationException(x);
      }
      catch(final IOException x)
      {
        throw new AuthenticationException(x);
      }
      catch(final RuntimeException x)
      {
        throw new AuthenticationException(x);
      }
      // The false argument marks a continuation of the handshake, unlike the true passed by
      // beginAuthentication.
      return _interceptor.resendRequest(pending,this,false);
    }

    private static String resolveSource(final DataSource datasrc, final DataSourceAssembler ctx) throws OutOfDataError
    {
      // A null source yields null instead of a value read through the assembler.
      return datasrc==null?null:DataSourceAssembler.getValueAsString(ctx,datasrc);
    }

    @Override
    public void handleResponseWithoutAuthentication(final HttpResponse response) {
      // A response arrived without an authentication challenge, so the handshake is treated as
      // finished.
      _auth_complete=true;
    }

    /**
     * Starts false, so a fresh authenticator sends the type 1 message first.
     */
    private boolean _auth_complete=false;

    /** Base flags for the NTLM messages; the type 3 message keeps only those the server also offers. */
    private static final int DEFAULT_FLAGS = 0xa0008000;

    /** Flags kept in the type 3 message only when the server offers all of them. */
    private static final int NTLM2_SUPPORT = 0x88000;

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthenticationStateFactory getFactory() {
      return _factory;
    }
  }
