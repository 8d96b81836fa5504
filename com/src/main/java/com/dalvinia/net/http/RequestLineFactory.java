/*
 * Builds a request line by writing method, space, URI, space, version and CRLF into a buffer, then
 * wraps a copy of those bytes.
 */
package com.dalvinia.net.http;

import com.aldelix.util.ByteUtils;
import com.dalvinia.util.ByteArrayBuffer;

public class RequestLineFactory
{
	public static RequestLine createRequestLine(HttpRequestMethod method, String uri, HttpVersion version)
	{
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(method.getBytes());
		buffer.addByte((byte) ' ');
		// The URI is encoded with the platform default charset.
		buffer.addBytes(uri.getBytes());
		buffer.addByte((byte) ' ');
		buffer.addBytes(version.getBytes());
		buffer.addBytes(ByteUtils.CRLF);
		return new RequestLine(buffer.getByteArrayCopy());
	}
	
	
	public static RequestLine createDefault()
	{
		return createRequestLine(HttpRequestMethod.GET, "/", HttpVersion.V11);
	}
}
