package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.HostHeaderParser;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Constants of the HTTP protocol shared by the parsers, filters and connection handlers.
 */
public final class HttpConstants
{
	/**
	 * These values are also the ports makeHostPortExplicit adds when a host string has no port of
	 * its own.
	 */
	public static final int DEFAULT_HTTP_PORT = 80;
	public static final int DEFAULT_HTTPS_PORT = 443;

	/** Content-Encoding values, as bytes for matching raw header data. */
	public static final byte[] ENCODING_CONTENT_GZIP_BYTES = "gzip".getBytes();
	/**
	 * These literals are encoded with the platform default charset, because getBytes() is called
	 * with no argument.
	 */
	public static final byte[] ENCODING_CONTENT_DEFLATE_BYTES = "deflate".getBytes();

	/** The Connection header value asking for the connection to be closed. */
	public static final byte[] CONNECTION_CLOSE_BYTES = "close".getBytes();

	/** The separator written between a header name and its value. */
	public static final byte[] HEADER_SEPARATOR_PREFERRED_BYTES = ": ".getBytes();

	/**
	 * Base content types (without parameters) that carry JSON, such as "application/json",
	 * "text/json" or "application/vnd.api+json".
	 */
	public static final Pattern CONTENT_TYPES_JSON = Pattern.compile(
		"\\s*(?:application|text)/(?:[\\w.+-]*\\+)?(?:x-)?json\\s*", Pattern.CASE_INSENSITIVE);

	/**
	 * Header bytes are ISO-8859-1 text, which maps every byte value to one character and back.
	 */
	public static Charset getDefaultHeaderCharset()
	{
		return HEADER_CHARSET;
	}


	/**
	 * Returns 443 when is_ssl is true, and 80 otherwise.
	 */
	public static int getDefaultPort(boolean is_ssl)
	{
		return is_ssl ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
	}


	/**
	 * Adds the default port to a "host" or "host:port" string that has none, so "example.com"
	 * becomes "example.com:443" for SSL and "example.com:80" otherwise. A null host stays null.
	 */
	public static String makeHostPortExplicit(String host_port, boolean is_ssl)
	{
		if (host_port == null)
			return null;
		String host = HostHeaderParser.getHost(host_port);
		int port = HostHeaderParser.getPort(host_port, is_ssl);
		return host + ':' + port;
	}


	private HttpConstants()
	{
	}

	/**
	 * This field is declared below the methods but is set when the class loads, so
	 * getDefaultHeaderCharset() does not return null.
	 */
	private static final Charset HEADER_CHARSET = Charset.forName("ISO-8859-1");
}
