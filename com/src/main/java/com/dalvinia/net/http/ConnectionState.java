/*
 * Supplies the authentication interceptor a connection uses for a given HTTP authentication type.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;

public
interface ConnectionState
{
   AuthenticationInterceptor getAuthenticator(HttpAuthenticationType authentication_type);
}
