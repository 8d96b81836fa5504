package com.dalvinia.net.hostname;

import com.dalvinia.util.Utils;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

/**
 * Combination of a {@code Hostname} and a port. This is a reasonably efficient way of tracking
 * a host and port combination in the presence of multiple ways of identifying a host (e.g. by
 * literal IP address, via a name resolver, by an unqualified hostname that requires context to
 * resolve, or by direct host name).
 * <p>
 * {@code HostPort} implements {@link #compareTo(HostPort)} and {@link #equals(Object)} by comparing
 * fields in the following order:
 * <ol>
 *   <li>{@link #getHostName() hostname}, using {@link Hostname#compareTo(Hostname) hostname specific comparison}
 *   </li>
 *   <li>port, using natural {@link #getPort() order}</li>
 * </ol>
 */
public final class HostPort implements Comparable<HostPort>, Serializable {
	//----- Members -------------------------------------------------------------------------------
	/** The hostname is stored in a serializable String field. Once-parsed instance will be interned for later calls. */
	private final String _hostname_string;
	/** Transient interned value of the host name. */
	private transient Hostname _hostname;
	/**
	 * Validated to the range 0 to 65535 at construction, so the port difference in compareTo
	 * cannot overflow.
	 */
	private final int _port;
	
	/** Construct from a host name string and port. */
	public HostPort(String hostname_string, int port) throws InvalidHostnameException {
		// Parsing happens before the port is checked, so a bad hostname is reported first even
		// when the port is also out of range.
		this(Hostname.parse(hostname_string), port);
	}
	
	/** Construct from component pieces. */
	public HostPort(Hostname hostname, int port) {
		_hostname = hostname;
		// Only the Punycode string is serialized. The parsed Hostname is transient and is rebuilt
		// on demand by getHostName after deserialization.
		_hostname_string = hostname.getPunycodeValue();
		if (!Utils.checkBoundries(0, port, 65535)) {
			throw new IllegalArgumentException("Invalid port: "+port);
		}
		_port = port;
	}
	
	//----- Field access --------------------------------------------------------------------------
	private String toString(String hostname_string) {
		StringBuilder sb = (new StringBuilder());
		// Hostnames containing a colon, such as IPv6 literals, are wrapped in brackets so that the
		// port colon stays unambiguous. For example, "::1" with port 80 gives "[::1]:80", while
		// "[::1]" with port 80 gives "[::1]:80" unchanged.
		if (hostname_string.indexOf(':') >= 0
				&& (hostname_string.length() < 3
						|| hostname_string.charAt(0) != '['
						|| hostname_string.charAt(_hostname_string.length()-1) != ']')) {
			sb.append('[');
			sb.append(hostname_string);
			sb.append(']');
		} else {
			sb.append(hostname_string);
		}
		sb.append(':');
		sb.append(_port);
		return sb.toString();
	}
	
	/** The host name in its canonical Punycode form suffixed by the port number. */
	public String getPunycodeString() { return toString(getHostName().getPunycodeValue()); }
	
	/** The (typically) Unicode equivalent of the host name, suffixed by the port number. */
	public String getDisplayString() { return toString(getHostName().getDisplayName()); }
	
	/**
	 * For convenience, {@code toString()} returns {@link #getPunycodeString()},
	 * the Punycode-encoded equivalent.
	 */
	@Override public String toString() { return toString(_hostname_string); }

	//----- Collection management -----------------------------------------------------------------
	@Override public boolean equals(Object other) {
		if (other == this) return true;
		if (!(other instanceof HostPort)) return false;
		HostPort hpo = (HostPort)other;
		return _port == hpo._port
				&& getHostName().equals(hpo.getHostName());
	}
	@Override public int hashCode() {
		// Operator precedence makes this (hash + port) ^ classHash, not hash + (port ^ classHash).
		return getHostName().hashCode() + _port ^ HostPort.class.hashCode();
	}
	@Override public int compareTo(HostPort other) {
		int result = this.getHostName().compareTo(other.getHostName());
		// Both ports lie in 0 to 65535, so the subtraction stays within int range.
		if (result == 0) result = _port - other._port;
		return result;
	}
	
	//----- Resolver access -----------------------------------------------------------------------
	/**
	 * Convert to a socket address, either resolved through the given resolver or in
	 * {@link InetSocketAddress#createUnresolved unresolved} form.
	 * 
	 * @see Hostname#toSocketAddress(HostnameResolver, int, boolean)
	 * @throws UnknownHostException if resolution was requested and the hostname could not be resolved to an IP address.
	 */
	public InetSocketAddress toSocketAddress(HostnameResolver r, boolean resolve) throws UnknownHostException {
		return getHostName().toSocketAddress(r, _port, resolve);
	}
	
	/**
	 * Get a full listing of all possible socket addresses for this host/port combination.
	 * 
	 * @see Hostname#toAllSocketAddresses(HostnameResolver, int)
	 */
	public Set<InetSocketAddress> toAllSocketAddresses(HostnameResolver r) {
		return getHostName().toAllSocketAddresses(r, _port);
	}
	
	//----- Field access --------------------------------------------------------------------------
	/**
	 * Get the parsed host name. Once parsed from the stored string, the parsed host name is
	 * interned for later use.
	 */
	public synchronized Hostname getHostName() {
		// Null only after deserialization, because the field is transient. Synchronization keeps
		// concurrent callers from parsing twice.
		if (_hostname == null) {
			_hostname = Hostname.parse(_hostname_string);
		}
		return _hostname;
	}
	
	public int getPort() { return _port; }
	
	//----- Parsing -------------------------------------------------------------------------------
	/** Parse a "host:port" string, splitting at the last colon. */
	public static HostPort parse(String s) {
		// The split is at the last colon, so an unbracketed IPv6 host such as "::1:80" yields host
		// "::1" and port 80. A non-numeric port throws NumberFormatException.
		int colon = s.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("no port");
		}
		return new HostPort(s.substring(0,colon), Integer.parseInt(s.substring(colon+1)));
	}
	private static final long serialVersionUID = 1L;
}
