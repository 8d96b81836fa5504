/*
 * Carries the scheme, realm and message for one credential prompt. By default promptNow asks for
 * fresh credentials, and a subclass can override it to ask in another way. When the context is
 * built from a response, the message is that response's reason phrase.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpResponse;

public class InteractivePromptContext {

	public InteractivePromptContext(final HttpAuthenticationScheme scheme, final String realm, final HttpResponse auth_request) {
		this(scheme, realm, extractMessage(auth_request));
	}

	public InteractivePromptContext(final HttpAuthenticationScheme scheme, final String realm, final String msg) {
		_scheme = scheme;
		_realm = realm;
		_message = msg;
	}

	public FixedIdentity promptNow(final InteractiveCredentialsPrompt prompt) {
		return prompt.getCredentials(_scheme, _message); // end-of-method
	}

	private static String extractMessage(final HttpResponse msg) {
		// A null response, as when no rejection is available, gives a null message rather than
		// failing.
		if (msg == null) return null;
		return msg.getStatusLine().getReasonPhrase(); // end-of-method
	}
	
	public final HttpAuthenticationScheme _scheme;
	public final String _realm;
	public final String _message;	
}
