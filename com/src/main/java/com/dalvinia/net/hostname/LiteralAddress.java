package com.dalvinia.net.hostname;

import com.dalvinia.util.InetAddressComparator;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

public final class LiteralAddress extends Hostname {
	//----- Constructors --------------------------------------------------------------------------
	/**
	 * Package-private constructor for internal use only. May only be constructed from literal address
	 * strings that pass the loosely implemented {@link #isLiteralAddress} checks.
	 * @throws UnknownHostException If the form is syntactically similar to a literal address, but cannot be parsed.
	 */
	LiteralAddress(String literal_address) throws UnknownHostException {
		// The literal text serves as both the Unicode and the Punycode form.
		super(literal_address, literal_address);
		// For a literal, getAllByName parses the text without a network lookup. Any result other
		// than exactly one address is rejected as not a literal.
		InetAddress[] all_addresses = InetAddress.getAllByName(literal_address);
		if (all_addresses.length != 1) {
			throw new UnknownHostException("Not literal host: "+literal_address);
		}
		_address = all_addresses[0];
	}
	/** Wrap an existing InetAddress. */
	public LiteralAddress(InetAddress address) {
		super(address.getHostAddress(), address.getHostAddress());
		_address = address;
	}
	
	//----- Collections method overrides ----------------------------------------------------------
	@Override public int compareTo(Hostname other) {
		// Different subclasses are ordered by type alone.
		if (!(other instanceof LiteralAddress)) return compareType(this, other);
		return InetAddressComparator.INSTANCE.compare(_address, ((LiteralAddress)other)._address);
	}
	
	/**
	 * The resolver and the resolve flag are ignored, because the address is already known.
	 */
	@Override public InetSocketAddress toSocketAddress(HostnameResolver r, int port, boolean resolve) {
		return new InetSocketAddress(_address, port);
	}
	
	@Override public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver r, int port) {
		return Collections.singleton(new InetSocketAddress(_address, port));
	}
	
	//----- Literal address special methods -------------------------------------------------------
	/** Get the wrapped InetAddress. */
	public InetAddress getAddress() {
		return _address;
	}
	/** Hash code based on the wrapped address. */
	@Override public int hashCode() { return LiteralAddress.class.hashCode() ^ _address.hashCode(); }
	/**
	 * Compare for equality. This will compare to equal to other LiteralAddress instances when their
	 * wrapped {@code InetAddress} instances compare equal.
	 * @see InetAddress#equals
	 */
	@Override public boolean equals(Object other) {
		if (other == this) return true;
		if (!(other instanceof LiteralAddress)) return false;
		return this._address.equals(((LiteralAddress)other)._address);
	}
	private final InetAddress _address;
	
	//----- Utilities -----------------------------------------------------------------------------
	/** Syntax and format checks to determine if a string resembles an IP address. */
	static boolean isLiteralAddress(String s) {
		return IPV4_LITERAL.matcher(s).matches()
				|| IPV6_LITERAL1.matcher(s).matches()
				|| IPV6_LITERAL2.matcher(s).matches();
	}
	
	private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
	// Java accepts bracket-enclosed IPv6 addresses (for URL compatibility)
	// Prescribed pattern is just a best-guess strategy.
	private static final Pattern IPV6_LITERAL1 = Pattern.compile("\\[[\\p{XDigit}:\\.]+(?:%\\w+)?\\]");
	/**
	 * Much fuzzier pattern. Assumes that the string is an IPv6 address if it contains a colon
	 * among hex digits. <em>This pattern is likely to have false positives</em>.
	 */
	private static final Pattern IPV6_LITERAL2 = Pattern.compile("\\p{XDigit}*:[\\p{XDigit}:\\.]+(?:%\\w+)?");
}
