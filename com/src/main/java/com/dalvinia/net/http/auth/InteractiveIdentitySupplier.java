/*
 * Supplies credentials per realm from its own map, falling back to the shared UI prompt cache and
 * then to an interactive prompt. Prompted results are stored under their realm. On rejection, the
 * rejected identity is removed, or replaced from the cache. Failing that, the user is asked again,
 * with the rejected fixed credentials passed to the prompt.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpResponse;

import java.util.HashMap;

public class InteractiveIdentitySupplier extends IdentitySupplier<FixedIdentity> {
	public InteractiveIdentitySupplier() {
		super(new HashMap<String, FixedIdentity>());
	}
	
	public void addIdentity(final String realm, final FixedIdentity id) {
		_identities.put(realm, id);
	}

	/**
	 * Lookup order is the own map by realm, then the UI cache by realm. For a non-null realm, the
	 * same two are then tried with the null key as a default; for example, "intranet" found
	 * nowhere falls back to an entry added under null.
	 */
	FixedIdentity getCachedIdentity(final String realm) {
		FixedIdentity id;
		
		if ((id = _identities.get(realm)) == null) id = UiPromptAccess.INSTANCE.peekCachedIdentity(realm);
		if ((id == null) && (realm != null)) {
			if ((id = _identities.get(null)) == null) id = UiPromptAccess.INSTANCE.peekCachedIdentity(null);
		}
		return id; // end-of-method
	}

	@Override
	public FixedIdentity getIdentity(final String realm, final HttpAuthenticationScheme scheme, final HttpResponse server_rejection) {
		FixedIdentity id = getCachedIdentity(realm);
		
		if (id == null) {
			final InteractivePromptContext ctx = new InteractivePromptContext(scheme, realm, server_rejection);
			// Only a non-null prompt result is stored, so after a null result the realm stays
			// absent and a later call prompts again.
			if ((id = UiPromptAccess.INSTANCE.requestCredentials(ctx)) != null) addIdentity(realm, id);
		}
		return id; // end-of-method
	}

	private Identity cancelIdentity(final String realm, final Identity id) {
		// If the realm had a local entry, removing it is enough, and the same id comes back. Only
		// when there was no local entry is the UI cache asked, and any different identity it
		// returns, null included, is handed back.
		if (_identities.remove(realm) == null) {									
			final Identity replaced = UiPromptAccess.INSTANCE.updateCacheForRejectedIdentity(id, realm);
			if (replaced != id) return replaced; // rejected identity replaced
		}
		return id; // end-of-method		
	}
	
	@Override
	public Identity processRejectedIdentity(final Identity id, final String realm, final HttpAuthenticationScheme scheme, final HttpResponse server_rejection) {
		Identity replacement = cancelIdentity(realm, id);
		// A null result for a specific realm is retried against the default null-key entry.
		if ((replacement == null) && (realm != null)) replacement = cancelIdentity(null, id);
		// A different non-null identity from the caches is used without prompting.
		if ((replacement != null) && (replacement != id)) return replacement;
		
		final FixedIdentity rejected_credentials = (id instanceof FixedIdentity) ? (FixedIdentity)id : null;
		// This prompt routes to replaceRejectedCredentials, passing the rejected credentials when
		// they are fixed and null otherwise.
		final InteractivePromptContext prompt = new InteractivePromptContext(scheme, realm, server_rejection) {
			public FixedIdentity promptNow(final InteractiveCredentialsPrompt prompt) {
				return prompt.replaceRejectedCredentials(rejected_credentials, _scheme, _message); // end-of-method				
			}
		};
		final FixedIdentity retry_id = UiPromptAccess.INSTANCE.requestCredentials(prompt);		
		// A successful retry is stored under the original realm, so the next getIdentity finds it
		// without prompting.
		if (retry_id != null) addIdentity(realm, retry_id);
		return retry_id; // end-of-method		
	}
}
