package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HttpResponse;

import java.util.Collections;
import java.util.Map;

public class IdentitySupplier<I extends Identity> {
	protected final Map<String, I> _identities;

	public IdentitySupplier(final Map<String, I> identities) {
		if (identities == null) throw new NullPointerException("identities");
		_identities = identities;
	}

	public IdentitySupplier(final I identity) {
		// The null key acts as the default for every realm.
		_identities = (identity != null) ? Collections.singletonMap(null, identity) : Collections.<String, I>emptyMap();
	}

	public I getIdentity(final String realm, final HttpAuthenticationScheme scheme, final HttpResponse server_rejection) {
		return lookupIdentity(realm, _identities); // TODO: Add support for prompting the user.
	}

	/**
	 * An exact realm match wins; otherwise the null-key default is used, e.g. realm "intranet"
	 * with no entry falls back to the null entry.
	 */
	protected static <I extends Identity> I lookupIdentity(final String realm, final Map<String, I> identities) {
		I i = identities.get(realm);
		if ((i == null) && (realm != null)) i = identities.get(null);
		return i; // end-of-method
	}

	public Identity processRejectedIdentity(final Identity id, final String realm, final HttpAuthenticationScheme scheme, final HttpResponse server_rejection) {
		// TODO: Add support for prompting the user.
		// [NOTE]: Might it be best to have this class be a wrapper around the installed default prompt for ease of use?
		return null; // end-of-method
	}
}
