package com.aldelix.net;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.parsing.HttpParsers;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 *	This implements a simplified Netscape cookie spec.
 */
public final class CookieJar implements Serializable {

	/**
	 * Cookies in the order they were added. Expired cookies stay in the list: size() counts only
	 * the unexpired ones, while getTotalCookies() and getCookie() see all of them.
	 */
	private final ArrayList<Cookie> _cookies = new ArrayList<Cookie>(5);

	/**
	 * Each spelling of the header name is listed separately and tried in turn.
	 */
	public static final String SET_COOKIE1 = "Set-Cookie:";
	public static final String SET_COOKIE2 = "Set-cookie:";
	public static final String SET_COOKIE3 = "set-cookie:";
	public static final byte[] SET_COOKIE1_BYTES = SET_COOKIE1.getBytes();
	public static final byte[] SET_COOKIE2_BYTES = SET_COOKIE2.getBytes();
	public static final byte[] SET_COOKIE3_BYTES = SET_COOKIE3.getBytes();

	public static final String COOKIE1 = "Cookie:";
	public static final String COOKIE2 = "cookie:";
	public static final byte[] COOKIE1_BYTES = COOKIE1.getBytes();
	public static final byte[] COOKIE2_BYTES = COOKIE2.getBytes();

	public static final byte CR_BYTE = (byte) '\r';
	public static final byte LF_BYTE = (byte) '\n';
	public static final byte SLASH_BYTE = (byte) '/';
	public static final byte SPACE_BYTE = (byte) ' ';
	public static final byte COLON_BYTE = (byte) ':';
	public static final byte EQUALS_BYTE = (byte) '=';
	public static final byte SEMICOLON_BYTE = (byte) ';';
	public static final byte COMMA_BYTE = (byte) ',';

	public static final String SLASH = "/";
	public static final byte[] SLASH_BYTES = SLASH.getBytes();

	public static final byte[] PATH_BYTES1 = "path".getBytes();
	public static final byte[] PATH_BYTES2 = "Path".getBytes();
	public static final byte[] PATH_BYTES3 = "PATH".getBytes();
	public static final byte[] DOMAIN_BYTES1 = "domain".getBytes();
	public static final byte[] DOMAIN_BYTES2 = "Domain".getBytes();
	public static final byte[] DOMAIN_BYTES3 = "DOMAIN".getBytes();
	public static final byte[] EXPIRES_BYTES1 = "expires".getBytes();
	public static final byte[] EXPIRES_BYTES2 = "Expires".getBytes();
	public static final byte[] EXPIRES_BYTES3 = "EXPIRES".getBytes();

	private static final byte[] SECURE_BYTES1 = "secure".getBytes();
	private static final byte[] SECURE_BYTES2 = "Secure".getBytes();
	private static final byte[] SECURE_BYTES3 = "SECURE".getBytes();

	public static final byte[] CRLF_BYTES = { CR_BYTE, LF_BYTE };

	/**
	 * Read once, when the class loads.
	 */
	public static boolean _debug_parse_cookie = DebugProperties.getDebugState("CookieJar.parse_cookie");
	public static boolean _debug_validate_cookie = DebugProperties.getDebugState("CookieJar.validate_cookie");

	static final long serialVersionUID = 2706586396603732904L;

	public void init() {
		_cookies.clear();
	}

	public void add(Cookie cookie) {
		_cookies.add(cookie);
	}

	public int size() {
		int foundCookies = 0;
		for (int idx = 0; idx < _cookies.size(); idx++) {
			Cookie cookie = _cookies.get(idx);
			if (!cookie.isExpired()) {
				foundCookies++;
			}
		}
		return foundCookies;
	}
	
	public int getTotalCookies() {
		return _cookies.size();
	}

	public Cookie getCookie(int idx) {
		return _cookies.get(idx);
	}

	public void parseCookieHeader(String hdr, String host) {
		final byte[] buf = hdr.getBytes();
		parseCookieHeader(buf, 0, buf.length, host);
	}

	public void parseCookieHeader(final byte[] buf, final int offset, final int length, final String host_) {
		byte[] host = null;
		if (host_ != null) {
			host = host_.getBytes();
		}
		parseCookieHeader(buf, offset, length, host);
	}

	/**
	 * Returns the index of the first space or ';' in [offset, end), or end if there is none.
	 */
	private static int findTerminator(final byte[] buf, int offset, final int end) {
		while (offset < end && buf[offset] != SPACE_BYTE && buf[offset] != SEMICOLON_BYTE) {
			offset++;
		}
		return offset;
	}

	/**
	 * Parses a request "Cookie:" header made of "name=value; name=value" pairs. Every pair is
	 * added as a new cookie without looking for an existing one, so parsing the same header twice
	 * stores duplicates. An exception is only logged, and the pairs parsed before it stay stored.
	 */
	public void parseCookieHeader(final byte[] buf, final int offset, final int length, final byte[] host) {
		try {
			if (_debug_parse_cookie) {
				Debug.log.out("CookieJar.parseCookieHeader(): " + new String(buf, offset, length));
			}

			int pos;

			int end = offset + length;
			// Drops a trailing CR/LF so the last value does not include it. For example, "a=1\r\n"
			// with end 5 leaves end 3.
			while (((buf[end - 1] == CR_BYTE) || (buf[end - 1] == LF_BYTE)) && (end > offset)) {
				end--;
			}
			pos = offset;
			// bump pos to first arg
			if (ByteArrayUtils.startsWith(buf, offset, COOKIE1_BYTES) || ByteArrayUtils.startsWith(buf, offset, COOKIE2_BYTES)) {
				// Parsing starts at the byte after the first ':'.
				pos = ByteArrayUtils.findChar(COLON_BYTE, buf, offset, end - offset) + 1;
			}
			while (pos < end) {
				int namePos, newPos, nameLen, valuePos, valueLen;
				namePos = pos;
				// Skips leading spaces, such as the one after ';' in "a=1; b=2".
				while (buf[namePos] == SPACE_BYTE) {
					namePos++;
				}
				// start looking for '='
				int eqPos = ByteArrayUtils.findChar(EQUALS_BYTE, buf, namePos + 1, end - (namePos + 1));

				if (eqPos >= 0) {
					// The name ends at the first space or ';'. Anything other than spaces between
					// there and '=' means the '=' belongs to a later pair: in "a; b=1", "a" is
					// stored without a value.
					newPos = findTerminator(buf, namePos + 1, eqPos);
					// make sure there are no non-SPACE chars in between the new
					// position and the eqPos
					for (int idx = newPos; idx < eqPos; idx++) {
						if (buf[idx] != SPACE_BYTE) {
							eqPos = -1;
							break;
						}
					}
				} else {
					newPos = end;
				}
				nameLen = newPos - namePos;

				if (eqPos < 0) {
					// no '=' for this name: store it with an empty value
					storeCookie(buf, namePos, nameLen, newPos, 0, -1, -1, -1, -1, -1, -1, host, false, true);
					// Moves past the terminator that follows the bare name.
					pos = newPos + 1;
					continue;
				}

				// bump past SPACEs
				valuePos = eqPos + 1;
				while ((valuePos < end) && (buf[valuePos] == SPACE_BYTE)) {
					valuePos++;
				}
				// find end of value
				valueLen = 0;
				newPos = ByteArrayUtils.findChar(SEMICOLON_BYTE, buf, valuePos, end - valuePos);
				// no more argument or end of string
				if (valuePos >= end) {
					valuePos = -1;
					// A '=' with nothing after it stores a null value and ends the parse.
					pos = end;
				} else if (buf[valuePos] == SEMICOLON_BYTE) {
					// no value, except for attributes
					valuePos = -1;
					pos = newPos + 1;
				} else {
					// found argument, bump pointer
					if (newPos == -1) {
						// indicates the rest of the line
						valueLen = end - valuePos;
					} else {
						// length is newPos - valuePos
						valueLen = newPos - valuePos;
					}

					// hm, should nuke trailing SPACEs
					while (((valuePos + valueLen) < end) && (buf[valuePos + valueLen] == SPACE_BYTE)) {
						valueLen--;
					}
					// Moves past the ';' that ended the value.
					pos = valuePos + valueLen + 1;
				}
				// A valuePos of -1 stores the cookie with a null value.
				storeCookie(buf, namePos, nameLen, valuePos, valueLen, -1, -1, -1, -1, -1, -1, host, false, true);
			}
		} catch (Exception e) {
			Debug.log.out("CookieJar.parseCookieHeader() - unable to parse cookie header: '" + new String(buf, offset, length) + "', domain=" + (host == null ? null : new String(host)), e);
		}

	}

	public void parseSetCookieHeader(final String hdr, final String host) {
		final byte[] buf = hdr.getBytes();
		byte[] bytes = null;
		if (host != null) {
			bytes = host.getBytes();
		}
		parseSetCookieHeader(buf, 0, buf.length, bytes);

	}

	/**
	 * Parses a response "Set-Cookie:" header. The first pair is the name and value, and the
	 * ';'-separated parts after it give path, domain, expires and secure. A ',' inside the path or
	 * domain part ends this cookie, and parsing starts again after the comma for another cookie.
	 */
	public void parseSetCookieHeader(final byte[] buf, final int offset, final int length, final byte[] host) {
		try {

			if (_debug_parse_cookie) {
				Debug.log.out("CookieJar.parseSetCookieHeader(): " + new String(buf, offset, length));
			}
			boolean again;
			int start, pos, namePos, nameLen, valuePos, valueLen;
			int pathPos, pathLen, domainPos, domainLen;
			int expiresPos, expiresLen;
			boolean secure;
			int end = offset + length;
			start = offset;
			while (((buf[end - 1] == CR_BYTE) || (buf[end - 1] == LF_BYTE)) && (end > offset)) {
				end--;
			}
			do {
				again = false;
				if (start > end) {
					break;
				}
				namePos = start;
				// bump pos to first arg
				if (ByteArrayUtils.startsWith(buf, start, SET_COOKIE1_BYTES) || ByteArrayUtils.startsWith(buf, start, SET_COOKIE2_BYTES) || ByteArrayUtils.startsWith(buf, start, SET_COOKIE3_BYTES)) {
					namePos = ByteArrayUtils.findChar(COLON_BYTE, buf, start, end - start) + 1;
				}

				// bump past leading spaces
				while (buf[namePos] == SPACE_BYTE) {
					namePos++;
				}
				// start looking for '='
				int eqPos = ByteArrayUtils.findChar(EQUALS_BYTE, buf, namePos + 1, end - (namePos + 1));
				// start looking for ';'
				int semiPos = ByteArrayUtils.findChar(SEMICOLON_BYTE, buf, namePos + 1, end - (namePos + 1));
				// the name ends at whichever of '=' or ';' comes first
				int newPos = Math.min(eqPos, semiPos);
				// if one of '=' or ';' not found, use the other
				if (newPos < 0) {
					newPos = eqPos;
				}
				if (newPos < 0) {
					newPos = semiPos;
				}
				// do not allow SPACEs before '=' to be part of name
				nameLen = newPos - namePos;
				// For example, "a =1" gives nameLen 1.
				while (buf[(namePos + nameLen) - 1] == SPACE_BYTE) {
					nameLen--;
				}
				// bump past leading spaces
				valuePos = eqPos + 1;
				while (buf[valuePos] == SPACE_BYTE) {
					valuePos++;
				}
				valueLen = 0;
				if ((semiPos >= 0) && (semiPos < eqPos)) {
					// found ';' before '=': first arg is really an attribute --- disregard
					pos = valuePos;
					valuePos = -1;
				} else {
					// find end of value
					newPos = ByteArrayUtils.findChar(SEMICOLON_BYTE, buf, valuePos, end - valuePos);
					if (newPos == -1) {
						valueLen = end - valuePos;
						// A pos of -1 means no attributes follow; the pos++ test below then skips
						// attribute parsing.
						pos = -1;
					} else {
						valueLen = newPos - valuePos;
						pos = newPos;
					}
					// hm, should nuke trailing SPACEs
					while (((valuePos + valueLen) < buf.length) && (buf[valuePos + valueLen] == SPACE_BYTE)) {
						valueLen--;
					}
				}

				// init attributes
				pathPos = -1;
				pathLen = -1;
				domainPos = -1;
				domainLen = -1;
				expiresPos = -1;
				expiresLen = -1;
				secure = false;

				// parse attributes
				if (pos++ >= 0) {
					while (pos < end) {
						// find the start of next attr
						while (buf[pos] == SPACE_BYTE) {
							pos++;
						}
						newPos = ByteArrayUtils.findChar(SEMICOLON_BYTE, buf, pos, end - pos);
						if (newPos < 0) {
							newPos = end;
						}
						// lets make sure we stop if we see a comma in between
						int cmPos = ByteArrayUtils.findChar(COMMA_BYTE, buf, pos, end - pos);
						if (cmPos < 0) {
							cmPos = end;
						}
						// hit comma before attr terminator
						if ((pathPos == -1) && (ByteArrayUtils.startsWith(buf, pos, PATH_BYTES1) || ByteArrayUtils.startsWith(buf, pos, PATH_BYTES2) || ByteArrayUtils.startsWith(buf, pos, PATH_BYTES3))) {
							pathPos = ByteArrayUtils.findChar(EQUALS_BYTE, buf, pos, end - start) + 1;
							if ((cmPos < newPos)) {
								pathLen = cmPos - pathPos;
								// again restarts the do loop at start, just past the comma. The
								// attributes after the comma then belong to the next cookie.
								start = cmPos + 1;
								again = true;
								break;
							}
							pathLen = newPos - pathPos;

						}
						if ((domainPos == -1) && (ByteArrayUtils.startsWith(buf, pos, DOMAIN_BYTES1) || ByteArrayUtils.startsWith(buf, pos, DOMAIN_BYTES2) || ByteArrayUtils.startsWith(buf, pos, DOMAIN_BYTES3))) {
							domainPos = ByteArrayUtils.findChar(EQUALS_BYTE, buf, pos, end - pos) + 1;
							// minEnd keeps the skipping of spaces and dots inside this attribute.
							// For example, "domain=.example.com" starts domainPos at
							// "example.com".
							int minEnd = Math.min(cmPos, newPos);
							// bump past leading ' ' or '.'
							while ((domainPos < minEnd) && ((buf[domainPos] == SPACE_BYTE) || (buf[domainPos] == '.'))) {
								domainPos++;
							}
							if ((cmPos < newPos)) {
								domainLen = cmPos - domainPos;
								start = cmPos + 1;
								again = true;
								break;
							}
							domainLen = newPos - domainPos;
						}
						if ((expiresPos == -1) && (ByteArrayUtils.startsWith(buf, pos, EXPIRES_BYTES1) || ByteArrayUtils.startsWith(buf, pos, EXPIRES_BYTES2) || ByteArrayUtils.startsWith(buf, pos,
								EXPIRES_BYTES3))) {
							expiresPos = ByteArrayUtils.findChar(EQUALS_BYTE, buf, pos, end - pos) + 1;
							// expires runs to the next ';' and the comma check is not applied, so
							// a comma inside a date value does not split the cookie.
							expiresLen = newPos - expiresPos;
						}
						if (!secure) {
							secure = ByteArrayUtils.startsWith(buf, pos, SECURE_BYTES1) || ByteArrayUtils.startsWith(buf, pos, SECURE_BYTES2) || ByteArrayUtils.startsWith(buf, pos, SECURE_BYTES3);
						}
						pos = newPos + 1;
					}
				}

				// build/locate the cookie
				storeCookie(buf, namePos, nameLen, valuePos, valueLen, pathPos, pathLen, domainPos, domainLen, expiresPos, expiresLen, host, secure, false);
			} while (again);
		} catch (Exception e) {
			// A CookieParseException from storeCookie arrives here after the cookie has already
			// been stored and updated; it is only logged. Cookies after a later comma in this
			// header are then not parsed.
			if (host == null) {
				Debug.log.out("CookieJar.parseSetCookieHeader() - unable to parse set-cookie header: '" + new String(buf, offset, length), e);
			} else {
				Debug.log.out("CookieJar.parseSetCookieHeader() - unable to parse set-cookie header: '" + new String(buf, offset, length) + "', domain=" + new String(host), e);
			}
		}
	}

	/**
	 * Finds the stored cookie a Set-Cookie replaces. It must have the same name, and both must
	 * have a value or neither. The path must match, with a missing or empty path counting as "/".
	 * The domain must match, and without a domain attribute the cookie's domain must equal host.
	 * Returns the first match, or null.
	 */
	private Cookie findCookieToUpdate(final byte[] buf, final int namePos, final int nameLen, final int pathPos, final int pathLen, final byte[] host, final int domainPos, final int domainLen,
			boolean hasValue) {

		for (int idx = 0; idx < _cookies.size(); idx++) {
			Cookie cookie = _cookies.get(idx);
			if (!ByteArrayUtils.equalsSubarray(buf, namePos, nameLen, cookie._name)) {
				continue;
			}
			// only match if neither has a value, or both have a value
			if ((cookie._value != null) ^ hasValue) {
				continue;
			}
			if ((pathPos != -1) && (pathLen != 0)) {
				if (!ByteArrayUtils.equalsSubarray(buf, pathPos, pathLen, cookie._path)) {
					continue;
				}
			} else if (!ByteArrayUtils.equals(cookie._path, SLASH_BYTES)) {
				// a path of "" equals "/"
				continue;
			}
			if (domainPos == -1) {
				if ((host == null) || !ByteArrayUtils.equals(host, cookie._domain)) {
					continue;
				}
			} else if (!ByteArrayUtils.equalsSubarray(buf, domainPos, domainLen, cookie._domain)) {
				continue;
			}
			return cookie;
		}

		return null;
	}

	/**
	 * Adds or updates the cookie described by these byte ranges; a position of -1 means that part
	 * is absent. With storeWithoutLookup a new cookie is always added. A bad expires throws
	 * CookieParseException, but only after the cookie is stored.
	 */
	private void storeCookie(final byte[] bytes, final int namePos_, final int nameLen, final int valuePos_, final int valueLen_, final int pathPos, final int pathLen, final int domainPos,
			final int domainLen, final int expiresPos, final int expiresLen, final byte[] host, final boolean secure, boolean storeWithoutLookup) throws Exception {
		Cookie cookie = null;
		// ignore cookies whose domain attribute does not cover the sending host
		if ((domainPos >= 0) && (domainLen > 0) && (host != null) && !domainMatchesHost(bytes, domainPos, domainLen, host)) {
			return;
		}
		if (!storeWithoutLookup) {
			cookie = findCookieToUpdate(bytes, namePos_, nameLen, pathPos, pathLen, host, domainPos, domainLen, (valuePos_ >= 0));
		}
		boolean created = false;

		// we didn't find the cookie, or we were told to simply store the
		// cookie without looking for it
		if (cookie == null) {
			cookie = new Cookie();
			created = true;
			cookie._name = ByteArrayUtils.getSubArray(bytes, namePos_, nameLen);
			if ((pathPos == -1) || (pathLen == 0)) {
				// a path of "" equals "/"
				cookie._path = SLASH_BYTES;
			} else {
				cookie._path = ByteArrayUtils.getSubArray(bytes, pathPos, pathLen);
			}
			// only set the domain if we have one, otherwise use the host
			if ((domainPos < 0) || (domainLen <= 0)) {
				// Without a domain attribute the cookie takes the host, which may be null;
				// isValidDomain then never accepts it.
				cookie._domain = host;
			} else {
				cookie._domain = ByteArrayUtils.copy(bytes, domainPos, domainLen);
			}
			_cookies.add(cookie);
		}

		ParseException ex = null; // store expiration error until we finish our
		// work

		// We may be overwriting a cookie.
		if (expiresPos == -1) {
			// A Set-Cookie without expires makes the cookie never expire, even if it had an
			// expiration before.
			cookie._expiration = -1;
		} else {
			try {
				cookie._expiration = HttpParsers.parseDate(new String(bytes, expiresPos, expiresLen)).getTime();
			} catch (ParseException pe) {
				// The error is held until the value is set, because the value decides the fallback
				// expiration.
				ex = pe;
			}
		}
		cookie.setSecure(secure);

		// We may need to specifically clear an existing value. However the
		// server may want to store a clear without an existing value.
		if (valuePos_ == -1) {
			cookie._value = null;
		} else {
			cookie._value = ByteArrayUtils.getSubArray(bytes, valuePos_, valueLen_);
		}

		// now check if there was an expiration parse error...
		if (ex != null) {
			String errMsg;
			if (cookie._value == null) {
				cookie._expiration = -1;
				errMsg = "Could not parse expiration date, assuming expired";
			} else {
				cookie._expiration = System.currentTimeMillis() + 3600000; // expire in 1 hour
				errMsg = "Could not parse expiration date, will expire in 1 hour";
			}
			throw new CookieParseException(errMsg, ex);
		}

		// log the results
		if (_debug_parse_cookie) {
			if (created) {
				Debug.log.out("CookieJar created cookie: " + cookie);
			} else {
				Debug.log.out("CookieJar modified cookie: " + cookie);
			}
		}
	}

	private static boolean domainMatchesHost(final byte[] buf, final int domainPos, final int domainLen, final byte[] host) {
		int p = host.length - domainLen;
		if (p < 0) {
			return false;
		}
		if ((p > 0) && ((host[p - 1] != '.') || (ByteArrayUtils.findChar((byte) '.', buf, domainPos, domainLen) < 0))) {
			return false;
		}
		return ByteArrayUtils.regionMatchesIgnoreCase(buf, domainPos, host, p, domainLen);
	}

	/**
	 * A cookie is sent only if the request path starts with its path, the host is within its
	 * domain, it has not expired, and it is not secure on a non-secure request. The checks run in
	 * that order.
	 */
	public boolean validCookie(Cookie cookie, String host, String path, boolean secure) {

		//ignore cookies that dont match the path
		if (!ByteArrayUtils.startsWith(path, cookie._path)) {
			// request path ('/x/y') does not match cookie path ('/x', or '/x/')
			if (_debug_validate_cookie) {
				Debug.log.out("CookieJar.validCookie() - request path (" + path + ") does not start with cookie path (" + new String(cookie._path) + ")");
			}
			return false;
		}

		//ignore cookies that don't match the host
		if (!isValidDomain(cookie, host)) {
			if (_debug_validate_cookie) {
				Debug.log.out("CookieJar.validCookie() - request hostname (" + host + ") does not end with cookie domain (" + new String(cookie._domain) + ")");
			}
			return false;
		}

		// ignore expired cookies
		if (cookie.isExpired()) {
			if (_debug_validate_cookie) {
				Debug.log.out("CookieJar.validCookie() - cookie is expired: " + DateUtil.toDateTimeString(new Date(cookie.getExpiration())));
			}
			return false;
		}

		// ignore secure cookies for non-secure transactions
		if (!secure && cookie.isSecure()) {
			return false;
		}
		return true;
	}

	public boolean isValidDomain(Cookie cookie, String host) {
		return isValidDomain(cookie, host.getBytes());
	}

	/**
	 * Determine if the cookie can be applied to the given host.
	 * @param cookie
	 * @param host
	 * @return true if the host ends with the cookie's domain (case insensitive).
	 */
	public boolean isValidDomain(Cookie cookie, byte[] host) {
		if (cookie._domain == null) {
			return false;
		}
		byte[] d = cookie._domain;
		if (d.length > host.length) {
			// request host does not match cookie for a host less specific than cookie domain
			return false;
		}

		// quick check to see if cookie can be applied to this host
		int p = host.length - d.length;
		if (p < 0) {
			return false;
		}

		// make sure domain matches (prevents, e.g., badname.com having
		// cookies for badnamee.com, where d = "ename.com"
		// Only apply cookie if "host" is within the same tree as domain
		// or "host" is exactly domain
		if (p > 0 && host[p - 1] != '.') {
			return false;
		}
		// For example, domain "example.com" on host "a.example.com" gives p = 2 with host[1] =
		// '.', so the cookie applies. Unlike domainMatchesHost, a domain without a dot is accepted
		// here.
		return ByteArrayUtils.regionMatchesIgnoreCase(d, 0, host, p, d.length);
	}

	/**
	 * 
	 * @param bab	The buffer to write cookie headers into.
	 * @param cookieHeaderBytes	The header prefix written before the first cookie.
	 * @param cookieHeaderOffset
	 * @param cookieHeaderLen
	 * @param hostName
	 * @param path
	 * @param secure
	 * @return	True if the CookieJar has non-expired cookies matching the Cookie: header criteria.
	 */
	public boolean writeCookieHeader(ByteArrayBuffer bab, byte[] cookieHeaderBytes, int cookieHeaderOffset, int cookieHeaderLen, String hostName, String path, boolean secure) {
		// Writes the prefix once, then each sendable cookie in list order, separated by "; ".
		// Nothing is written when no cookie applies, and no CRLF is added.
		boolean hasCookies = false;
		boolean firstCookie = true;
		for (int idx = 0; idx < _cookies.size(); idx++) {
			Cookie cookie = _cookies.get(idx);
			if (validCookie(cookie, hostName, path, secure)) {
				if (firstCookie) {
					bab.addBytes(cookieHeaderBytes, cookieHeaderOffset, cookieHeaderLen);
					firstCookie = false;
				} else {
					bab.addByte(SEMICOLON_BYTE);
					bab.addByte(SPACE_BYTE);
				}
				cookie.write(bab);
				hasCookies = true;
			}
		}
		return hasCookies;
	}

	/**
	 * Clears the value and the expiration of this cookie.
	 */
	public void clear(Cookie cookie) {
		// -1 means never expires, so a cleared cookie stays in the jar and is still sent, as its
		// name only.
		cookie._expiration = -1L;
		cookie._value = null;
	}

	public Cookie find(Cookie cookie) {
		for (int idx = 0, len = _cookies.size(); idx < len; idx++) {
			Cookie c = _cookies.get(idx);
			// Matches on name, value, path and domain; expiration and secure are not compared.
			if (c.equals(cookie)) {
				return c;
			}
		}
		return null;
	}

	public Cookie find(String name) {
		for (int idx = 0, len = _cookies.size(); idx < len; idx++) {
			Cookie c = _cookies.get(idx);
			if (ByteArrayUtils.equals(c._name, name)) {
				return c;
			}
		}
		return null;
	}

	public Cookie findCookieByName(byte[] name) {
		for (int idx = 0, len = _cookies.size(); idx < len; idx++) {
			Cookie c = _cookies.get(idx);
			if (ByteArrayUtils.equals(c._name, name)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param name
	 * @return	Returns the first found cookie value for the given name.
	 */
	public byte[] peekValue(byte[] name) {
		for (int idx = 0, len = _cookies.size(); idx < len; idx++) {
			Cookie cookie = _cookies.get(idx);
			if (ByteArrayUtils.equals(cookie._name, name)) {
				// The first cookie with this name wins, even if it has expired.
				return cookie._value;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CookieJar)) {
			return false;
		}
		CookieJar cj = (CookieJar) obj;
		// size() counts only unexpired cookies, but the loop checks every stored cookie, expired
		// ones included.
		if (size() != cj.size()) {
			return false;
		}
		for (int idx = 0; idx < _cookies.size(); idx++) {
			Cookie x = _cookies.get(idx);
			Cookie y = cj.find(x);
			if (y == null) {
				return false;
			}

		}
		return true;
	}

	@Override
	public int hashCode() {
		Debug.log.out("Bad hash code implementation.", new UnsupportedOperationException());
		return super.hashCode();
	}

	@Override
	public String toString() {
		int iCnt = this._cookies.size();
		StringBuilder sb = new StringBuilder();
		sb.append(iCnt);
		sb.append(" cookies:\n");
		for (int idx = 0; idx < iCnt; idx++) {
			sb.append("  ");
			sb.append(_cookies.get(idx));
			sb.append('\n');
		}
		return sb.toString();
	}

	public CookieJar deepClone() {
		CookieJar cj = new CookieJar();
		for (int idx = 0; idx < this._cookies.size(); idx++) {
			Cookie cookie = _cookies.get(idx);
			// Cookie.clone is shallow, so the copies share byte arrays with this jar's cookies.
			Cookie clone = cookie.clone();
			cj.add(clone);
		}
		return cj;
	}

}
