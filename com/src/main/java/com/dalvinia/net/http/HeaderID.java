package com.dalvinia.net.http;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Identifies the HTTP headers the program knows by name. Header names match without regard to
 * case; a header with any other name is {@link #CUSTOM}.
 */
public final class HeaderID implements Serializable
{
	public String getName()
	{
		return _name;
	}


	/**
	 * The name as bytes, for matching against raw header data.
	 */
	public byte[] getBytes()
	{
		// Returns the stored array, not a copy, so writing into it changes the bytes every user of
		// this ID sees.
		return _bytes;
	}


	/**
	 * Tells whether the given header name is this header's, ignoring case and surrounding
	 * whitespace.
	 */
	public boolean isMatch(String header_name)
	{
		if (header_name == null)
			return false;
		// Only the argument is trimmed. Example: " content-type " matches CONTENT_TYPE.
		return _name.equalsIgnoreCase(header_name.trim());
	}


	@Override
	public String toString()
	{
		return _name;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof HeaderID))
			return false;
		return _name.equalsIgnoreCase(((HeaderID) obj)._name);
	}


	@Override
	public int hashCode()
	{
		// Lower-casing keeps hashCode consistent with the case-insensitive equals, so "HOST" and
		// "Host" hash alike.
		return _name.toLowerCase().hashCode();
	}


	/**
	 * All known headers, in lookup order. {@link #CUSTOM} is not among them.
	 */
	public static List<HeaderID> getIDs()
	{
		// The list is unmodifiable, so attempts to change it throw UnsupportedOperationException.
		return VALUES;
	}


	/**
	 * Finds the known header with the given name.
	 *
	 * @return the matching ID, or {@link #CUSTOM} when the name is not a known header
	 */
	public static HeaderID getId(String header_name)
	{
		if (header_name == null)
			return CUSTOM;
		// A linear scan in declaration order, where the first match wins.
		for (HeaderID id : VALUES)
		{
			if (id.isMatch(header_name))
				return id;
		}
		// Also reached for the name "Custom", since CUSTOM is not in VALUES.
		return CUSTOM;
	}


	private HeaderID(String name)
	{
		_name = name;
		// Header names are ASCII, so the platform charset gives the same bytes everywhere.
		_bytes = name.getBytes();
	}


	/**
	 * Only for the static constants below. It appends to ALL, which VALUES copies once all
	 * constants exist.
	 */
	private static HeaderID define(String name)
	{
		HeaderID id = new HeaderID(name);
		ALL.add(id);
		return id;
	}


	/**
	 * A deserialized ID is replaced by the shared instance of the same name.
	 */
	private Object readResolve() throws ObjectStreamException
	{
		if (CUSTOM._name.equals(_name))
			return CUSTOM;
		HeaderID id = getId(_name);
		// An unknown name keeps its own instance, which is neither a known ID nor CUSTOM.
		if (id == CUSTOM)
			return this;
		return id;
	}


	/**
	 * Declared before the constants because static fields initialize in text order. Placed below
	 * them, define() would find ALL null. 60 is only the starting capacity.
	 */
	private static final List<HeaderID> ALL = new ArrayList<HeaderID>(60);

	public static final HeaderID ACCEPT = define("Accept");
	public static final HeaderID ACCEPT_CHARSET = define("Accept-Charset");
	public static final HeaderID ACCEPT_ENCODING = define("Accept-Encoding");
	public static final HeaderID ACCEPT_LANGUAGE = define("Accept-Language");
	public static final HeaderID ACCEPT_RANGES = define("Accept-Ranges");
	public static final HeaderID AGE = define("Age");
	public static final HeaderID ALLOW = define("Allow");
	public static final HeaderID AUTHORIZATION = define("Authorization");
	public static final HeaderID CACHE_CONTROL = define("Cache-Control");
	public static final HeaderID CONNECTION = define("Connection");
	public static final HeaderID CONTENT_DISPOSITION = define("Content-Disposition");
	public static final HeaderID CONTENT_ENCODING = define("Content-Encoding");
	public static final HeaderID CONTENT_ID = define("Content-ID");
	public static final HeaderID CONTENT_LANGUAGE = define("Content-Language");
	public static final HeaderID CONTENT_LENGTH = define("Content-Length");
	public static final HeaderID CONTENT_LOCATION = define("Content-Location");
	public static final HeaderID CONTENT_MD5 = define("Content-MD5");
	public static final HeaderID CONTENT_RANGE = define("Content-Range");
	public static final HeaderID CONTENT_TYPE = define("Content-Type");
	public static final HeaderID COOKIE = define("Cookie");
	public static final HeaderID DATE = define("Date");
	public static final HeaderID DYNATRACE = define("X-dynaTrace");
	public static final HeaderID ETAG = define("ETag");
	public static final HeaderID EXPECT = define("Expect");
	public static final HeaderID EXPIRES = define("Expires");
	public static final HeaderID FROM = define("From");
	public static final HeaderID HOST = define("Host");
	public static final HeaderID IF_MATCH = define("If-Match");
	public static final HeaderID IF_MODIFIED_SINCE = define("If-Modified-Since");
	public static final HeaderID IF_NONE_MATCH = define("If-None-Match");
	public static final HeaderID IF_RANGE = define("If-Range");
	public static final HeaderID IF_UNMODIFIED_SINCE = define("If-Unmodified-Since");
	public static final HeaderID KEEP_ALIVE = define("Keep-Alive");
	public static final HeaderID LAST_MODIFIED = define("Last-Modified");
	public static final HeaderID LOCATION = define("Location");
	public static final HeaderID MAX_FORWARDS = define("Max-Forwards");
	public static final HeaderID PRAGMA = define("Pragma");
	public static final HeaderID PROXY_AGENT = define("Proxy-Agent");
	public static final HeaderID PROXY_AUTHENTICATE = define("Proxy-Authenticate");
	public static final HeaderID PROXY_AUTHORIZATION = define("Proxy-Authorization");
	public static final HeaderID PROXY_CONNECTION = define("Proxy-Connection");
	public static final HeaderID PROXY_SUPPORT = define("Proxy-Support");
	public static final HeaderID RANGE = define("Range");
	public static final HeaderID REFERER = define("Referer");
	public static final HeaderID RETRY_AFTER = define("Retry-After");
	public static final HeaderID SERVER = define("Server");
	public static final HeaderID SET_COOKIE = define("Set-Cookie");
	public static final HeaderID TE = define("TE");
	public static final HeaderID TRAILER = define("Trailer");
	public static final HeaderID TRANSFER_ENCODING = define("Transfer-Encoding");
	public static final HeaderID UPGRADE = define("Upgrade");
	public static final HeaderID USER_AGENT = define("User-Agent");
	public static final HeaderID VARY = define("Vary");
	public static final HeaderID VIA = define("Via");
	public static final HeaderID WARNING = define("Warning");
	public static final HeaderID WWW_AUTHENTICATE = define("WWW-Authenticate");

	/**
	 * Stands for every header that is not one of the known ones.
	 */
	public static final HeaderID CUSTOM = new HeaderID("Custom");

	/**
	 * Must stay after the last define(), because it copies ALL at this point. A constant declared
	 * below it would be missing from getIDs() and getId().
	 */
	private static final List<HeaderID> VALUES = Collections.unmodifiableList(new ArrayList<HeaderID>(ALL));

	private final String _name;

	private final byte[] _bytes;

	static final long serialVersionUID = 1L;
}
