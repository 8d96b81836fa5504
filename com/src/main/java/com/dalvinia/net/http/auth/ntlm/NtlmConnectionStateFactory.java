/*
 * Holds the scheme and identity for NTLM. It creates a new NtlmAuthenticator for each interceptor,
 * so each one gets its own handshake state, and that authenticator reads the identity back through
 * this factory.
 */
package com.dalvinia.net.http.auth.ntlm;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.AuthenticationStateFactory;
import com.dalvinia.net.http.auth.AuthenticationTokenProvider;
import com.dalvinia.net.http.auth.HttpAuthenticationScheme;
import com.dalvinia.net.http.auth.Identity;

/**
 * <p>Description: An AuthenticationStateFactory implementation object for NTLM SSO.</p>
 */
class NtlmConnectionStateFactory extends AuthenticationStateFactory
{
  public NtlmConnectionStateFactory(final HttpAuthenticationScheme scheme, final Identity user)
  {
    super(scheme,user);
  }

  
  
  /**
   * {@inheritDoc}
   */
  @Override
  public AuthenticationTokenProvider createTokenProvider(final AuthenticationInterceptor interceptor)
  {
    return new NtlmAuthenticator(this,interceptor);
  }

}
