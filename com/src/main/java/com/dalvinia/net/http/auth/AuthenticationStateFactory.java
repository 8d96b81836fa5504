/*
 * Holds the non-null scheme and identity that a token provider is built from, while subclasses
 * decide which provider createTokenProvider returns for an interceptor.
 */
package com.dalvinia.net.http.auth;

public abstract class AuthenticationStateFactory
{
	public AuthenticationStateFactory(final HttpAuthenticationScheme scheme, final Identity id)
	{
		if (scheme == null)
		{
			throw new NullPointerException("scheme");
		}
		_scheme = scheme;

		if (id == null)
		{
			throw new NullPointerException("id");
		}
		_identity = id;
	}

	public HttpAuthenticationScheme getScheme()
	{
		return _scheme;
	}

	public Identity getIdentity()
	{
		return _identity;
	}

	public abstract AuthenticationTokenProvider createTokenProvider(final AuthenticationInterceptor authenticationInterceptor);

	private final HttpAuthenticationScheme _scheme;
	private final Identity _identity;
}
