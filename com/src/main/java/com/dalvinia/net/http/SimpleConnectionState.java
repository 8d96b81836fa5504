/*
 * Returns the authenticator registered for an authentication type in a map supplied at
 * construction, or null when the type has no entry. The map is held by reference, so later changes
 * by the caller show up here.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

import java.util.Map;

public class SimpleConnectionState implements ConnectionState
{
	public SimpleConnectionState(Map<HttpAuthenticationType, AuthenticationInterceptor> authenticator_map)
	{
		if (authenticator_map == null)
			throw new NullPointerException("types");
		
		_authenticator_map = authenticator_map;
	}
	
	
	@Override
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType auth_type)
	{
		return _authenticator_map.get(auth_type);
	}
	
	
	private final Map<HttpAuthenticationType, AuthenticationInterceptor> _authenticator_map;
}
