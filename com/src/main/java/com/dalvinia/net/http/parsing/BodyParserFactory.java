package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;

/**
 * Decides from the headers how the body of a message is framed (RFC 2616 section 4.4) and makes
 * the matching body parser.
 */
public class BodyParserFactory
{
	/**
	 * @see #determineParserType(HttpMessage, HttpRequest)
	 */
	public static Class determineParserType(HttpMessage message)
	{
		// Without the request, a HEAD response or a CONNECT tunnel cannot be recognised, so such a
		// response is framed by its headers alone.
		return determineParserType(message, null);
	}


	/**
	 * @param request for a response, the request it answers (null if unknown)
	 * @return {@link BodyParserChunked} for a chunked body, {@link BodyParserUnencoded} for a body
	 *         of given length, {@link BodyParserEOS} for a response body that ends when the
	 *         connection closes, or null when the message has no body
	 */
	public static Class determineParserType(HttpMessage message, HttpRequest request)
	{
		if (message instanceof HttpResponse)
		{
			int status = ((HttpResponse) message).getStatusLine().getStatusCode();
			// Responses to HEAD, and 1xx, 204 and 304 responses never have a body; nor has a
			// successful answer to CONNECT, after which the connection becomes a tunnel.
			if ((status >= 100 && status < 200) || status == 204 || status == 304)
				return null;
			// When the request is unknown, the HEAD and CONNECT checks are skipped and the headers
			// decide.
			if (request != null)
			{
				HttpRequestMethod method = request.getRequestLine().getMethod();
				if (HttpRequestMethod.HEAD.equals(method))
					return null;
				if (HttpRequestMethod.CONNECT.equals(method) && status >= 200 && status < 300)
					return null;
			}
		}
		HeaderSet headers = message.getHeaders();
		if (headers != null)
		{
			// Chunked framing takes precedence over Content-Length when a message carries both
			// headers.
			if (isChunked(headers.getCanonicalHeaderValueByID(HeaderID.TRANSFER_ENCODING)))
				return BodyParserChunked.class;
			// Only the presence of the header is tested here; its value is parsed and checked in
			// createParser.
			if (headers.findHeaderByID(HeaderID.CONTENT_LENGTH) >= 0)
				return BodyParserUnencoded.class;
		}
		// A request without length or chunking has no body; a response then runs to the end of
		// the connection.
		if (message instanceof HttpResponse)
			return BodyParserEOS.class;
		// A request with neither chunking nor a length has no body, so null is returned.
		return null;
	}


	/**
	 * Makes the parser for the message's body, with its content parser.
	 *
	 * @return the parser, or null when the message has no body
	 */
	public static BodyParser getBodyParser(HttpMessage message, HttpRequest request, boolean save_content, boolean decode_content)
		throws ParsingException
	{
		return createParser(determineParserType(message, request), message, save_content, decode_content);
	}


	/**
	 * Makes a body parser of the given type for the message, with its content parser.
	 *
	 * @return the parser, or null for a null type or a body of length 0
	 * @throws ParsingException if the message's Content-Length is not a valid length
	 */
	public static BodyParser createParser(Class parser_class, HttpMessage message, boolean save_content, boolean decode_content)
		throws ParsingException
	{
		if (parser_class == null)
			return null;
		BodyParser parser;
		if (parser_class == BodyParserChunked.class)
		{
			parser = new BodyParserChunked();
			ContentParserFactory.createParserFor(parser, message, save_content, decode_content);
		}
		else if (parser_class == BodyParserUnencoded.class)
		{
			int length = getContentLength(message.getHeaders());
			// A declared length of 0 gives no parser at all, the same result as a message without
			// a body.
			if (length == 0)
				return null;
			BodyParserUnencoded unencoded = new BodyParserUnencoded();
			// The content parser must be in place before the length is given.
			ContentParserFactory.createParserFor(unencoded, message, save_content, decode_content);
			unencoded.setExpectedBodyLength(length);
			parser = unencoded;
		}
		else if (parser_class == BodyParserEOS.class)
		{
			parser = new BodyParserEOS();
			ContentParserFactory.createParserFor(parser, message, save_content, decode_content);
		}
		else
		{
			// Only the three types returned by determineParserType are accepted; any other class
			// is a caller error.
			throw new IllegalArgumentException("Not a body parser type: " + parser_class);
		}
		return parser;
	}


	private static int getContentLength(HeaderSet headers) throws ParsingException
	{
		String value = headers.getHeaderValueByID(HeaderID.CONTENT_LENGTH);
		try
		{
			// Surrounding whitespace is tolerated, so " 42 " reads as 42. A value above
			// Integer.MAX_VALUE fails parseInt and is reported as a ParsingException.
			int length = Integer.parseInt(value.trim());
			if (length < 0)
				throw new ParsingException("Invalid Content-Length: " + value);
			return length;
		}
		catch (NumberFormatException e)
		{
			throw new ParsingException("Invalid Content-Length: " + value);
		}
	}


	/**
	 * Chunked is the last coding listed when it applies, for example "gzip, chunked".
	 */
	private static boolean isChunked(String transfer_encoding)
	{
		if (transfer_encoding == null)
			return false;
		String[] codings = transfer_encoding.split(",");
		// Only the last coding counts, and case is ignored. "gzip, CHUNKED" is chunked, but
		// "chunked, gzip" is not.
		return codings[codings.length - 1].trim().equalsIgnoreCase("chunked");
	}
}
