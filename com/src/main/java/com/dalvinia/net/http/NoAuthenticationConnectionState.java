/*
 * Connection state that never supplies an authenticator: getAuthenticator returns null for every
 * type, and the shared stateless INSTANCE serves all callers.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

public class NoAuthenticationConnectionState implements ConnectionState
{
	@Override
	public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType auth_type)
	{
		return null;
	}
	
	
	public static final NoAuthenticationConnectionState INSTANCE = new NoAuthenticationConnectionState();
}
