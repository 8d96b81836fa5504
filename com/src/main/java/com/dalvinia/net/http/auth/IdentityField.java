/*
 * Names the four credential fields and maps each one to its Identity data-source getter and its
 * FixedIdentity string getter, so callers can loop over fields generically. mapFields copies an
 * identity's non-null sources into an EnumMap, and setSource uses that map to build a modified
 * SimpleIdentity.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.EnumMap;

public enum IdentityField {

	USERNAME() {

		@Override
		public DataSource getSource(final Identity identity) {
			return identity.getUsernameSource();
		}

		@Override
		public String getValue(final FixedIdentity identity) {
			return identity.getUsername();
		}
	},
	PASSWORD() {

		@Override
		public DataSource getSource(final Identity identity) {			
			return identity.getPasswordSource();
		}

		@Override
		public String getValue(final FixedIdentity identity) {
			return identity.getPassword();
		}
	},
	DOMAIN() {

		@Override
		public DataSource getSource(final Identity identity) {
			return identity.getDomainSource();
		}

		@Override
		public String getValue(final FixedIdentity identity) {
			return identity.getDomain();
		}
	},
	WORKSTATION() {

		@Override
		public DataSource getSource(final Identity identity) {
			return identity.getWorkstationSource();
		}

		@Override
		public String getValue(final FixedIdentity identity) {
			return identity.getWorkstation();
		}
	};

	public abstract DataSource getSource(Identity identity);

	public abstract String getValue(FixedIdentity identity);
	
	public Identity setSource(final Identity id, final DataSource ds) {
		final EnumMap<IdentityField, DataSource> map = mapFields(id);
		// put returns the previous source. If that was this exact instance, nothing changed and
		// the identity is returned as it is. Otherwise a new SimpleIdentity is built from the
		// copy, and the original identity is left untouched.
		if (map.put(this, ds) == ds) return id;
		return new SimpleIdentity(map); // end-of-method
	}
	
	/**
	 * For example, PASSWORD with "1" lowercases to "password", gets its capital restored to give
	 * "Password", and ends as "Password1". The prefix text therefore lands after the name, and a
	 * null prefix gives just "Password".
	 */
	public String toTextFactoryKey(String prefix) {		
		if (prefix == null) prefix = "";
		
		final String name = name();
		final StringBuilder sb = new StringBuilder(name.length() + prefix.length());		
		sb.append(name.toLowerCase());
		sb.setCharAt(0, name.charAt(0));
		sb.append(prefix);
		return sb.toString(); // end-of-method
	}
	
	/**
	 * Fields whose source is null are omitted, so the map holds only the fields the identity
	 * supplies.
	 */
	public static EnumMap<IdentityField, DataSource> mapFields(final Identity id) {
		final EnumMap<IdentityField, DataSource> map = new EnumMap<IdentityField, DataSource>(IdentityField.class);		
		for (final IdentityField f : IdentityField.values()) {
			final DataSource ds = f.getSource(id);
			if (ds != null) map.put(f, ds);
		}
		return map; // end-of-method		
	}
}
