package com.dalvinia.net.hostname;

import java.util.regex.Pattern;

/**
 * A single-label name with no dots. Ordering among local names is case-insensitive, matching the
 * equality in Hostname.
 */
public final class LocalHostname extends Hostname {
	//----- Constructors --------------------------------------------------------------------------
	/**
	 * Package-private constructor for use by {@link #parse} and other internal methods. It does
	 * not perform additional validation of {@link #isLocalHostname form}.
	 */
	LocalHostname(String local_hostname) {
		super(local_hostname);
	}
	
	//----- Collections method overrides ----------------------------------------------------------
	@Override public int compareTo(Hostname other) {
		if (!(other instanceof LocalHostname)) return compareType(this, other);
		return getPunycodeValue().compareToIgnoreCase(((LocalHostname)other).getPunycodeValue());
	}
	
	//----- Local hostname specific methods -------------------------------------------------------
	static boolean isLocalHostname(String s) {
		return LOCAL_HOSTNAME_PATTERN.matcher(s).matches();
	}
	
	/**
	 * Letters, digits and hyphens only. A dot anywhere disqualifies the name.
	 */
	private static final Pattern LOCAL_HOSTNAME_PATTERN = Pattern.compile("[a-zA-Z0-9\\-]+");
}
