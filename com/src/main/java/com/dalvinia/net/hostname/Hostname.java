package com.dalvinia.net.hostname;

import com.aldelix.util.Debug;

import java.net.IDN;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Subclasses define compareTo. Equality is case-insensitive on the Punycode value unless a
 * subclass overrides it, as LiteralAddress does.
 */
public abstract class Hostname implements Comparable<Hostname> {
	/**
	 * Attempt to parse a hostname from the given input.
	 * @throws InvalidHostnameException if the format is unrecognized.
	 */
	public static Hostname parse(String s) throws InvalidHostnameException {
		String name;
		// Converts any Unicode labels to their ASCII Punycode form. All later type checks and
		// stored values use this converted form.
		try { name = IDN.toASCII(s); }
		catch (IllegalArgumentException x) {
			InvalidHostnameException out = new InvalidHostnameException(s);
			out.initCause(x);
			throw out;
		}
		UnknownHostException checked_failure = null;
		// Literal addresses are tried first because an IPv4 literal would also fail the local
		// pattern but could be confused with other forms. A literal-looking string that fails to
		// parse falls through to the other forms.
		if (LiteralAddress.isLiteralAddress(name)) {
			try {
				return new LiteralAddress(name);
			} catch (UnknownHostException x) {
				checked_failure = x;
				Debug.log.out("Hostname appeared literal, but parser failed. Will parse as non-literal: "+s, x);
			}
		}
		// Local names are single labels, so they cannot contain a dot. This check must precede the
		// qualified check.
		if (LocalHostname.isLocalHostname(name)) {
			return new LocalHostname(name);
		}
		if (QualifiedHostname.isQualifiedHostname(name)) {
			return new QualifiedHostname(name);
		}
		// When the literal parse failed and nothing else matched, that failure is attached as the
		// cause.
		InvalidHostnameException out = new InvalidHostnameException(s);
		if (checked_failure != null) {
			out.initCause(checked_failure);
		}
		throw out;
	}
	
	//----- Constructors --------------------------------------------------------------------------
	/**
	 * Create with the Punycode value only; the Unicode form is computed lazily. For use by
	 * implementing subclasses, not intended for direct external consumption.
	 */
	Hostname(String punycode_name) {
		if (punycode_name == null) throw new NullPointerException("Punycode Name");
		_punycode_name = punycode_name;
	}
	/** Lazy-calculated unicode name. */
	private String _unicode_name;
	/** Final-value punycode name forms for this type. */
	private final String _punycode_name;
	
	/**
	 * Create implementations should call this method with a pre-computed initial value of the Unicode
	 * form to avoid evaluation time later.
	 */
	Hostname(String unicode_name, String punycode_name) {
		this(punycode_name);
		_unicode_name = unicode_name;
	}
	
	//----- General Host Name Functions -----------------------------------------------------------
	/** The most appropriate name for display to the user, generally in Unicode form */
	public synchronized String getDisplayName() {
		if (_unicode_name == null) {
			_unicode_name = IDN.toUnicode(_punycode_name);
		}
		return _unicode_name;
	}
	
	//----- Collections methods -------------------------------------------------------------------
	/**
	 * The most appropriate name to use for table keys and other low-level standardized name form.
	 * Generally, this name is in an ASCII-only Punycode form.
	 */
	public String getPunycodeValue() { return _punycode_name; }
	
	/** For consistency, toString() normative ASCII representation. */
	@Override public String toString() { return getPunycodeValue(); }
	
	@Override public int hashCode() {
		// The value is lowercased so that the hash stays consistent with equalsIgnoreCase in
		// equals.
		return getPunycodeValue().toLowerCase().hashCode() ^ Hostname.class.hashCode();
	}
	@Override public boolean equals(Object other) {
		if (other == this) return true;
		if (!(other instanceof Hostname)) return false;
		Hostname hn_other = (Hostname)other;
		return getPunycodeValue().equalsIgnoreCase(hn_other.getPunycodeValue());
	}
	
	//----- Resolver access -----------------------------------------------------------------------
	/**
	 * Convert to a socket address, with parameter to indicate whether or not the hostname is
	 * resolved to an IP address.
	 * 
	 * @param r Resolver to use for translating qualified hostnames to IPv4 and IPv6 addresses.
	 * @param port Port to assign to the returned address.
	 * @param resolve If true, the hostname is resolved through the resolver, and resolution
	 *		failure causes the method to throw an {@link UnknownHostException}. If false, the
	 *		hostname is returned in an {@link InetSocketAddress#createUnresolved(String, int) unresolved}
	 *		form.
	 * @return A socket address with the specified port. This InetAddress may or may not be resolved.
	 */
	public InetSocketAddress toSocketAddress(HostnameResolver r, int port, boolean resolve) throws UnknownHostException {
		String hostname = getPunycodeValue();
		if (resolve) {
			// A resolution failure propagates as UnknownHostException, and nothing unresolved is
			// returned in its place.
			InetAddress ia = r.getAddress(hostname);
			return new InetSocketAddress(ia, port);
		}
		return InetSocketAddress.createUnresolved(hostname, port);
	}
	
	/**
	 * If a hostname is resolvable to multiple IP addresses, then this method performs the resolution
	 * and constructs a list of {@code InetSocketAddress} instances that encapsulate each. Additionally,
	 * an <em>unresolved</em> form of the hostname is also included.
	 * <p>
	 * If the hostname cannot be translated to a series of host addresses, then only the unresolved
	 * variant is included.
	 */
	public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver r, int port) {
		String hostname = this.getPunycodeValue();
		
		// The LinkedHashSet keeps the resolver's order, and the unresolved entry always comes
		// last.
		Set<InetSocketAddress> out = new LinkedHashSet<>();
		try {
			for (InetAddress ia: r.getAddresses(hostname)) {
				out.add(new InetSocketAddress(ia, port));
			}
		} catch (UnknownHostException x) { /* no valid addresses */ }
		
		// This entry is always added, so the returned set is never empty, even when resolution
		// fails.
		out.add(InetSocketAddress.createUnresolved(hostname, port));
		
		return out;
	}
	
	//----- Utilities -----------------------------------------------------------------------------
	/**
	 * Determine sort order of two Hostname instances based on their general type. {@link LiteralAddress}
	 * instances are considered to be less than {@link LocalHostname} instances, which in turn are less
	 * than {@link QualifiedHostname} instances. The Hostname instances themselves are not otherwise
	 * compared.
	 */
	protected static int compareType(Hostname h1, Hostname h2) {
		// A class missing from the list has index -1 and therefore sorts before LiteralAddress.
		return TYPE_SORT_PRIORITY.indexOf(h1.getClass()) - TYPE_SORT_PRIORITY.indexOf(h2.getClass());
	}
	private static final List<Class<? extends Hostname>> TYPE_SORT_PRIORITY = new ArrayList<>(2);
	static {
		TYPE_SORT_PRIORITY.add(LiteralAddress.class);
		TYPE_SORT_PRIORITY.add(LocalHostname.class);
		TYPE_SORT_PRIORITY.add(QualifiedHostname.class);
	}
}
