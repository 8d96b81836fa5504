/*
 * Describes a UI prompt that asks for credentials for a scheme and message, or for replacements of
 * rejected credentials, and reports the thread it runs on.
 */
package com.dalvinia.net.http.auth;

public interface InteractiveCredentialsPrompt {
	
	Thread getUiThread();
	
	FixedIdentity getCredentials(final HttpAuthenticationScheme scheme, final String message);
	FixedIdentity replaceRejectedCredentials(FixedIdentity existing_credentials, HttpAuthenticationScheme scheme, String message);
}
