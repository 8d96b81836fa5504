/*
 * Base class for the known HTTP authentication schemes, whose three shared instances are
 * registered in SCHEMES in a fixed order. Subclasses supply follow-up request validation, state
 * factories and identity extraction. The base class resolves a scheme from a response header value
 * or from a name, and checks an identity against the scheme's required fields. It also builds
 * per-type request header prefixes and caches them.
 */
package com.dalvinia.net.http.auth;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.auth.basic.BasicAuthenticationScheme;
import com.dalvinia.net.http.auth.ntlm.NtlmAuthenticationScheme;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.EnumSet;

public abstract class HttpAuthenticationScheme {

	protected HttpAuthenticationScheme(final String name) {
		_name = name;
		// The name bytes use the platform default charset. They are matched against header values
		// and written into the header prefixes.
		_name_bts = name.getBytes();
	}

	public abstract boolean isRequestValidFollowupTo(ByteBuffer continuation, ByteBuffer initiating_request);

	public abstract AuthenticationStateFactory createStateFactory(Identity credentials) throws OutOfDataError;

	public abstract FixedIdentity extractIdentity(ByteBuffer initiating_request);

	/**
	 * By default a username and a password are required, and subclasses can override this to
	 * change the set.
	 */
	public EnumSet<IdentityField> getRequiredFields() {
		return EnumSet.of(IdentityField.USERNAME, IdentityField.PASSWORD); 
	}
	
	public boolean validateIdentity(final Identity id) {
		// A field counts as present when the identity returns a non-null data source for it.
		for (final IdentityField f : getRequiredFields()) if (f.getSource(id) == null) return false;		
		return true; // end-of-method
	}

	public final String getName() {
		return _name;
	}

	/**
	 * Builds the request header's bytes, then ": ", the scheme name and a trailing space, once per
	 * type; for Basic that is the header bytes followed by ": Basic ". The size is the header
	 * length, plus 2 for the colon and space, plus the name length, plus 1 for the final space.
	 */
	public final ByteBuffer getRequestHeaderNameAndPrefix(final HttpAuthenticationType type) {
		ByteBuffer bb;
		// The lock covers both the lookup and the insertion into the EnumMap, so concurrent
		// callers end up sharing one cached buffer.
		synchronized (this) {
			bb = _header_prefixes.get(type);
			if (bb == null) {
				final byte[] request_header_bts = type.request_header.getBytes();
				bb = ByteBuffer.allocate(request_header_bts.length+2+_name_bts.length+1);
				bb.put(request_header_bts);
				bb.put((byte)':');
				bb.put((byte)' ');
				bb.put(_name_bts);
				bb.put((byte)' ');
				bb.flip();
				_header_prefixes.put(type, bb);
			}
		}
		// Each caller gets a separate read-only view with its own position, so reading it never
		// moves or alters the cached buffer.
		return bb.asReadOnlyBuffer();
	}

	public static HttpAuthenticationScheme getScheme(final HeaderSet response_headers, final int header_index) {
		final byte[] bts = response_headers.peekBytes();
		final int s = response_headers.getHeaderValueStart(header_index);
		final int len = response_headers.getHeaderValueLength(header_index);

		for (final HttpAuthenticationScheme scheme : SCHEMES) {
			// This is a case-insensitive prefix match. The check below accepts it only when the
			// value is exactly the name, or the name is followed by a space, so "NTLMX abc" does
			// not resolve to NTLM.
			if (ByteArrayUtils.startsWithIgnoreCase(bts, s, scheme._name_bts)) {
				final int lv = scheme._name_bts.length;
				if ((len == lv) || (bts[s+lv] == 0x020)) return scheme; // end-of-method
			}
		}
		return null; // end-of-method
	}

	final byte[] peekNameBytes() {
		return _name_bts;
	}

	public static HttpAuthenticationScheme getScheme(final String name) {
		for (final HttpAuthenticationScheme scheme : SCHEMES) if (scheme._name.equalsIgnoreCase(name)) return scheme;
		return null; // end-of-method
	}

	public static final HttpAuthenticationScheme Basic = new BasicAuthenticationScheme("Basic");
	public static final HttpAuthenticationScheme Negotiate = new NtlmAuthenticationScheme("Negotiate");
	public static final HttpAuthenticationScheme NTLM = new NtlmAuthenticationScheme("NTLM");

	/**
	 * This order decides which scheme both getScheme overloads try first.
	 */
	private static final HttpAuthenticationScheme[] SCHEMES = { Basic, Negotiate, NTLM };

	public static HttpAuthenticationScheme[] values() {
		// The array is cloned so callers cannot reorder or overwrite the shared registry.
		return SCHEMES.clone();
	}

	private final byte[] _name_bts;
	protected final String _name;
	private final EnumMap<HttpAuthenticationType, ByteBuffer> _header_prefixes = new EnumMap<HttpAuthenticationType, ByteBuffer>(HttpAuthenticationType.class);
}
