package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Static builders for HttpResponse objects, either parsed from raw bytes or composed from their
 * parts. Composed bodies are encoded with the platform default charset, and Content-Length is that
 * byte count.
 */
public class HttpResponseFactory
{
	/**
	 * Create an HTTP Response from the raw bytes of the file at the given path.
	 */
	public static HttpResponse createFromFile( String path ) throws IOException, ParsingException
	{
		return createFromRawBytes(FileUtilities.loadFile(path));
	}	
	
	public static HttpResponse createFromFile( File file ) throws IOException, ParsingException
	{
		return (createFromRawBytes(FileUtilities.loadFile(file)));
	}	
	
	/**
	 * The wrapping ByteBuffer shares the caller's array rather than copying it.
	 */
	public static HttpResponse createFromRawBytes( byte[] bytes ) throws ParsingException
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return createFromByteBuffer(bb);
	}
	
	public static HttpResponse createFromByteBuffer( ByteBuffer bb ) throws ParsingException
	{
		Http1xResponseParser p = new Http1xResponseParser();
		p.parseData(bb);
		// finish() marks the end of input, and it is called only when every byte has been
		// consumed.
		if (!bb.hasRemaining()) p.finish();
		// A response still waiting for data is rejected. Any bytes left over after a complete
		// response are ignored.
		if (!p.isComplete()) throw new ParsingException("Unable to parse the complete transaction.");
		return p.peekResponse();
	}
	
	/** 
	 * <P>Create an HTTP response containing the file as it's content, it will set the Content-Length.
	 * If there is a recognized extension in the file name, it will also set the Content-Type,
	 * otherwise "text/plain" is used.</P>
	 * 
	 * <BR><B>createWithFileContent description</B><DL>
	 * <DT>the file content will be contained in this response.</DT>
	 * <DT>the return value will never be null, or any other null values.</DT>
	 * <DT>there will be no side effects.</DT>
	 * </DL>
	 * 
	 * @param includeConnectionClose If true, a Connection: close header will be set.
	 */
	public static HttpResponse createWithFileContent( File file, boolean includeConnectionClose ) throws IOException
	{
		return (createWithFileContent(file, 200, null, includeConnectionClose));
	}
	
	/** 
	 * <P>Create an HTTP response containing the file as its content, it will set the Content-Length.
	 * If there is a recognized extension in the file name, it will also set the Content-Type,
	 * otherwise "text/plain" is used.</P>
	 * 
	 * <BR><B>createWithFileContent description</B><DL>
	 * <DT>the file content will be contained in this response.</DT>
	 * <DT>the return value will never be null, or any other null values.</DT>
	 * <DT>there will be no side effects.</DT>
	 * </DL>
	 * 
	 * @param includeConnectionClose If true, a Connection: close header will be set.
	 */
	public static HttpResponse createWithFileContent( File file, int status, String reason, boolean includeConnectionClose ) throws IOException
	{
		// A null reason becomes "OK" whatever the status, so status 404 gives "404 OK".
		if (reason == null) reason = "OK";
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, Integer.toString(status), reason);
		MessageBody content = new MessageBody(FileUtilities.loadFile(file));
		// The array is sized to the headers actually used, so no slot is left null.
		Header[] hdrs = new Header[includeConnectionClose ? 3 : 2];
		String mimeType = MimeTypeMap.getMimeType(file.getName());
		if (mimeType == null) mimeType = "text/plain";
		hdrs[0] = new Header(HeaderID.CONTENT_TYPE,mimeType);
		hdrs[1] = new Header(HeaderID.CONTENT_LENGTH,Integer.toString(content.getLength()));
		if (includeConnectionClose) hdrs[2] = new Header(HeaderID.CONNECTION,"close");
		HttpResponse r = new HttpResponse(sl, new HeaderSet(hdrs), content);
		return (r);
	}
	

	/** A convenience method, assembles the response and writes its bytes to the file in chunks.*/
	public static void writeToFile( HttpResponse res, File file ) throws IOException
	{
		// As in the request factory, the 1000-byte array must match the buffer's capacity.
		ByteBuffer bb = ByteBuffer.allocate(1000);
		byte[] b = new byte[1000];
		SimpleAssembler sm = new SimpleAssembler();
		sm.setMessage(res);
		FileOutputStream fos = new FileOutputStream(file);
		while (!sm.isComplete())
		{
			bb.clear();
			sm.writeBytes(bb);
			bb.flip();
			int ln = bb.remaining();
			bb.get(b, 0, ln);
			fos.write(b, 0, ln);
		}
		fos.close();
	}
	
	/** Create an HTTP Response with the default status line HTTP/1.1 200 OK, but nothing else. */
	public static HttpResponse createDefault()
	{
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
		HeaderSet hdrs = new HeaderSet(ByteUtils.CRLF);
		return (new HttpResponse(sl, hdrs, null));
	}
	
	/** Create an HTTP response with simple HTML in the body. */
	public static HttpResponse createHello()
	{
		String s = "<HTML><BODY><P>hello world!</P></BODY></HTML>";
		return (createOkBody(s.getBytes()));
	}
	
	/** Create an HTTP response with the provided content. */
	public static HttpResponse createOkBody( byte[] data )
	{
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
		Header[] hdrs = new Header[2];
		hdrs[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(data.length));
		hdrs[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		HeaderSet hs = new HeaderSet(hdrs);
		MessageBody mb = new MessageBody(data);
		HttpResponse res = new HttpResponse(sl, hs, mb);
		return (res);	
	}
	
	
	public static HttpResponse createNotFound( HttpRequest req )
	{
		StringBuffer content = new StringBuffer();
		content.append("<HTML><BODY><P>The requested resource was not found:</P><P><PRE>");
		content.append(escapeHtml(req.toString()));
		content.append("</PRE></P></BODY></HTML>");
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, "404", "not found");
		Header[] hdrs = new Header[2];
		// The length is counted in encoded bytes, not characters, so it matches the body produced
		// by the same getBytes() call below.
		hdrs[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.toString().getBytes().length));
		hdrs[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		HeaderSet hs = new HeaderSet(hdrs);
		MessageBody mb = new MessageBody(content.toString().getBytes());
		HttpResponse res = new HttpResponse(sl, hs, mb);
		return (res);
	}
	

	/**
	 * Create a deep copy of an HTTP reponse (the raw bytes are in separate buffers).
	 */
	public static HttpResponse cloneResponse( HttpResponse res )
	{
		// Copies only the used bytes, including line terminators, so the clone shares no array
		// with res.
		byte[] buffer = ByteArrayUtils.copy(res.getStartLine().peekBytes(), res.getStartLine().getLengthWithLineTerminators());
		StatusLine sl = new StatusLine(buffer);
		byte[] hbuff = res.getHeaders().peekBytes();
		if (hbuff != null) hbuff = ByteArrayUtils.copy(hbuff, res.getHeaders().getLength());
		HeaderSet hs = new HeaderSet(hbuff);
		MessageBody mb = res.getBody();
		if (mb != null) mb = (MessageBody)mb.clone();
		HttpResponse r = new HttpResponse(sl, hs, mb);
		// The content length is carried over as a stored value; it is not recomputed from the
		// copied parts.
		r.setContentLength(res.getContentLength());
		return (r);
	}	
	
	/**
	 * A convenience routine that writes the entire HTTP response to a byte[].
	 */
	public static byte[] getBytes( HttpResponse res )
	{
		// Writes the start line, headers and body in wire order, adding the body only when
		// present.
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.addBytes(res.getStartLine().peekBytes(), 0, res.getStartLine().getLengthWithLineTerminators());
		buffer.addBytes(res.getHeaders().peekBytes(), 0, res.getHeaders().getLength());
		MessageBody body = res.getBody();
		if (body != null) buffer.addBytes(res.getBody().peekBytes(), 0, body.getLength());
		return (buffer.getByteArrayCopy());
	}
	
	/**
	 * db must have room for the whole response. Otherwise put() throws BufferOverflowException,
	 * possibly after earlier parts were already written.
	 */
	public static void putBytes( HttpResponse res, ByteBuffer db )
	{
		db.put(res.getStartLine().peekBytes(), 0, res.getStartLine().getLengthWithLineTerminators());
		db.put(res.getHeaders().peekBytes(), 0, res.getHeaders().getLength());
		MessageBody b = res.getBody();
		if (b != null) db.put(res.getBody().peekBytes(), 0, b.getLength());
	}
	
	public static HttpResponse createErrorResponse( com.aldelix.util.Error error )
	{
		return (createErrorResponse(error, 500, "OK"));
	}
	
	public static HttpResponse createErrorResponse( HttpVersion version, int status, String reason )
	{
		// The body length and the Content-Length header both come from this one byte array.
		byte[] content = ("<HTML><BODY><P>" + reason + "</P></BODY></HTML>").getBytes();
		StatusLine sl = StatusLine.createStatusLine(version, Integer.toString(status), reason);
		Header[] hdrs = new Header[3];
		hdrs[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.length));
		hdrs[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		hdrs[2] = new Header(HeaderID.CONNECTION.getName(), "close");
		HeaderSet hs = new HeaderSet(hdrs);
		MessageBody mb = new MessageBody(content);
		HttpResponse res = new HttpResponse(sl, hs, mb);
		return (res);
	}	
		
	public static HttpResponse createErrorResponse( com.aldelix.util.Error error, int status, String reason )
	{
		byte[] content = ("<HTML><BODY><P>" + error.getDescription() + 
						  "</P><P>" + error.getLongDescription() + 
						  "</P></BODY></HTML>").getBytes();
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, Integer.toString(status), reason);
		Header[] hdrs = new Header[3];
		hdrs[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.length));
		hdrs[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		hdrs[2] = new Header(HeaderID.CONNECTION.getName(), "close");
		HeaderSet hs = new HeaderSet(hdrs);
		MessageBody mb = new MessageBody(content);
		HttpResponse res = new HttpResponse(sl, hs, mb);
		return (res);
	}	
	
	public static HttpResponse createExceptionResponse( String description, Throwable t, int status, String reason )
	{
		// Every text part is escaped. t.getMessage() may be null, which escapeHtml renders as
		// "null".
		byte[] content = ("<HTML><BODY><P>" + escapeHtml(description) + 
						  "</P><P>" + escapeHtml(t.getMessage()) + "<BR>" +
						  escapeHtml(ExceptionUtils.getStackTrace(t)) +
						  "</P></BODY></HTML>").getBytes();
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, Integer.toString(status), reason);
		Header[] hdrs = new Header[3];
		hdrs[0] = new Header(HeaderID.CONTENT_LENGTH.getName(), Integer.toString(content.length));
		hdrs[1] = new Header(HeaderID.CONTENT_TYPE.getName(), "text/html");
		hdrs[2] = new Header(HeaderID.CONNECTION.getName(), "close");
		HeaderSet hs = new HeaderSet(hdrs);
		MessageBody mb = new MessageBody(content);
		HttpResponse res = new HttpResponse(sl, hs, mb);
		return (res);
	}	
	
	public static HttpResponse createSnoopResponse( HttpRequest request )
	{
		StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
		StringBuffer body = new StringBuffer();
		body.append("<HTML><BODY><P><PRE>");
		body.append(escapeHtml(request.toString()));
		body.append("</PRE></P></BODY></HTML>");
		Header[] hdrs = new Header[2];
		hdrs[0] = new Header(HeaderID.CONTENT_LENGTH, Integer.toString(body.toString().getBytes().length));
		hdrs[1] = new Header(HeaderID.CONTENT_TYPE, "text/html");
		HeaderSet hs = new HeaderSet(hdrs);
		MessageBody mb = new MessageBody(body.toString().getBytes());
		HttpResponse res = new HttpResponse(sl, hs, mb);
		return (res);	
	}
	
	/** Encodes the HTML special characters of the given text so it displays literally. */
	private static String escapeHtml( String s )
	{
		if (s == null) return ("null");
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return (sb.toString());
	}
	
	/** <P>A very common response that acknowledges a proxy request.</P>
	 * 
	 * <BR><B>getDefaultProxyAcknowledgement description</B><DL>
	 * <DT>on no parameters.</DT>
	 * <DT>the return value will always be a valid proxy acknowledgement.</DT>
	 * <DT>there will be no side effects from this method.</DT>
	 * <DT>you must not alter the return value.</DT>
	 * </DL>
	 */
	public static HttpResponse getDefaultProxyAcknowledgement()
	{
		// Built on the first call and reused afterwards, so all callers share this one instance.
		if (_default_proxy_acknowledgement == null)
		{
			StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, "200", "OK");
			Header[] hdrs = new Header[1];
			hdrs[0] = new Header(HeaderID.PROXY_AGENT, "Web Performance Analyzer");
			_default_proxy_acknowledgement = new HttpResponse(sl, new HeaderSet(hdrs), null);
		}
		return (_default_proxy_acknowledgement);
	}
	private static HttpResponse _default_proxy_acknowledgement = null;
	
	/**
	 * <P>Get a shared instance of the connection refused response.</P>
	 * 
	 * <B>getConnectionRefusedResponse description</B>
	 * <DL>
	 * <DT>On no parameters.</DT>
	 * <DT>There will always be a connection refused response.</DT>
	 * <DT>There will be no side effects from this method.</DT>
	 * <DT>You must not alter the return value.</DT>
	 * </DL>
	 */
	public static HttpResponse getConnectionRefusedResponse()
	{
		// Built on the first call and then shared, as with the proxy acknowledgement.
		if (_connection_refused == null)
		{
			StatusLine sl = StatusLine.createStatusLine(HttpVersion.V11, "500", "proxy connection limit exceeded");
			Header[] hdrs = new Header[2];
			hdrs[0] = new Header(HeaderID.PROXY_AGENT.getName(), "Web Performance Analyzer");
			hdrs[1] = new Header(HeaderID.CONNECTION.getName(), "close");
			HeaderSet hs = new HeaderSet(hdrs);
			HttpResponse res = new HttpResponse(sl, hs, null);
			_connection_refused = res;
		}
		return (_connection_refused);
	}
	private static HttpResponse _connection_refused = null;
	
	
	public static HttpResponse createRedirect( String location )
	{
		return (createRedirect(location, HttpVersion.V11));
	}
	
	/**
	 * location is placed in the Location header unchanged.
	 */
	public static HttpResponse createRedirect( String location, HttpVersion version )
	{
		StatusLine sl = StatusLine.createStatusLine(version, "302", "Found");
		// Content-Length 0 means the redirect carries no body.
		Header[] hdrs = { new Header(HeaderID.LOCATION, location), new Header(HeaderID.CONTENT_LENGTH, "0") };
		HeaderSet hs = new HeaderSet(hdrs);
		HttpResponse resp = new HttpResponse(sl, hs, null);
		return (resp);
	}
}
