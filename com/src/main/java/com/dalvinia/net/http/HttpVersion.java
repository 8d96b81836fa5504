/*
 * Provides the HTTP/1.0 and HTTP/1.1 constants, each holding its name and that name's bytes,
 * listed read-only in that order.
 */
package com.dalvinia.net.http;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Represents the versions of the HTTP protocol.
 */
public class HttpVersion
{
	public String getName()
	{
		return _name;
	}


	public byte[] getBytes()
	{
		return _bytes;
	}


	@Override
	public String toString()
	{
		return _name;
	}


	public static List<HttpVersion> getVersions()
	{
		return VALUES;
	}


	private HttpVersion(String name)
	{
		_name = name;
		// Encoded once with the platform default charset.
		_bytes = _name.getBytes();
	}

	public static final HttpVersion V10 = new HttpVersion("HTTP/1.0");

	public static final HttpVersion V11 = new HttpVersion("HTTP/1.1");

	/**
	 * Declared after V10 and V11 so static initialization finds both built rather than null.
	 */
	private static final HttpVersion[] VERSIONS = { V10, V11 };

	private static final List<HttpVersion> VALUES = Collections.unmodifiableList(Arrays.asList(VERSIONS));

	private String _name;

	private byte[] _bytes;
}
