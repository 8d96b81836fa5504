/*
 * Static helpers that produce HttpRequest objects in four ways. They parse raw bytes from files or
 * buffers with Http1xRequestParser, and build requests directly from a method, URL and headers.
 * They also assemble multipart POST bodies, and run a request through filter or data-source
 * assemblers whose output is fed back into a parser. writeToFile goes the other way and streams a
 * request's bytes out through a SimpleAssembler. The parsing paths that check their input throw
 * ParsingException when bytes are left over or the parser has not reached a complete message.
 */
package com.dalvinia.net.http;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.RandomGenerator;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HttpRequestFactory allows simple creation of HTTPRequest objects.
 * 
 */
public class HttpRequestFactory
{
	public static HttpRequest createFromFile(String filename) throws IOException, ParsingException
	{
		byte[] data = FileUtilities.loadFile(filename);
		return createFromRawBytes(data);
	}
	
	public static HttpRequest createFromFile(String filename, String host_name) throws IOException, ParsingException
	{
		byte[] data = FileUtilities.loadFile(filename);
		return createFromRawBytes(data, host_name);
	}
	
	public static HttpRequest createFromFile(File f) throws IOException, ParsingException
	{
		byte[] data = FileUtilities.loadFile(f);
		return createFromRawBytes(data);
	}
	
	public static HttpRequest createFromFile(File f, String host_name) throws IOException, ParsingException
	{
		byte[] data = FileUtilities.loadFile(f);
		return createFromRawBytes(data, host_name);
	}
	
  //
	// Update the created request so that it has the desired Host header
  //
	public static HttpRequest createFromRawBytes(byte[] data, String host_name) throws ParsingException
	{
		// Parsing happens first, and the Host header value is then overwritten in place at the
		// index found, so the header keeps its position in the set.
		HttpRequest req = createFromRawBytes(data);
		if (host_name != null)
		{
			int host_idx = req.getHeaders().findHeaderByID(HeaderID.HOST);
			req.getHeaders().setHeaderValue(host_idx, host_name);
		}
		return req;
	}
	
	public static HttpRequest createFromRawBytes(byte[] data) throws ParsingException
	{
		// The read-only view still shares the caller's array, but the parser cannot write into it
		// through the buffer.
		ByteBuffer buffer = ByteBuffer.wrap(data).asReadOnlyBuffer();
		return createFromRawBytes(buffer);
	}
	
	public static HttpRequest createFromRawBytes(ByteArrayBuffer array_buffer) throws ParsingException
	{
		ByteBuffer buffer;
		// Only the first getDataLength bytes are wrapped, because the backing array returned by
		// peekByteArray can be longer than the data it holds.
		buffer = ByteBuffer.wrap(array_buffer.peekByteArray(), 0, array_buffer.getDataLength()).asReadOnlyBuffer();
		return createFromRawBytes(buffer);
	}
	
	public static HttpRequest createFromRawBytes(ByteBuffer buffer) throws ParsingException
	{
		// A single parseData pass is made, and whatever the parser holds is returned without the
		// completeness check that createFromDataSource applies.
		Http1xRequestParser parser = new Http1xRequestParser();
		parser.parseData(buffer);
		return parser.peekRequest();
	}
	
	public static void writeToFile(HttpRequest request, File file) throws IOException
	{
		// The buffer and the copy array are the same size, so the at most 1000 bytes written per
		// pass always fit in mem.
		ByteBuffer buffer = ByteBuffer.allocate(1000);
		byte[] mem = new byte[1000];
		
		SimpleAssembler assembler = new SimpleAssembler();
		assembler.setMessage(request);
		
		FileOutputStream stream = new FileOutputStream(file);	
		
		// Each pass clears the buffer, lets the assembler fill it, then flips it so remaining()
		// equals the number of bytes just written.
		while(!assembler.isComplete())
		{
			buffer.clear();
			assembler.writeBytes(buffer);
			buffer.flip();
			int remaining = buffer.remaining();
			buffer.get(mem, 0, remaining);
			stream.write(mem, 0, remaining);
		}
		stream.close();
	}
	
	public static HttpRequest create(String request_line, String[] header_lines, byte[] data)
	{
		// The request line string is turned into bytes with the platform default charset.
		return new HttpRequest(new RequestLine(request_line.getBytes()), new HeaderSet(header_lines), new MessageBody(data));
	}

	/**
	 * createDefault() sets up the request as follows:
	 * Start Line: GET / HTTP/1.1
	 * Headers: ( \r\n )(final Header with only CRLF)
	 * Message Body: (empty)
	 */
	public static HttpRequest createDefault()
	{
		RequestLine startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.GET, "/", HttpVersion.V11);
		HeaderSet headerSet = new HeaderSet(ByteUtils.CRLF);
		return new HttpRequest(startLine, headerSet, null);
	}
	
	public static HttpRequest cloneRequest(HttpRequest request)
	{
		// Only getLengthWithLineTerminators bytes of the peeked start line are kept, so the new
		// RequestLine gets its own array limited to the line itself.
		byte[] a_line = request.getStartLine().peekBytes();
		a_line = ByteArrayUtils.copy(a_line, request.getStartLine().getLengthWithLineTerminators());
		RequestLine new_request_line = new RequestLine(a_line);
		
		byte[] headers_list = request.getHeaders().peekBytes();
		// A request with no header bytes passes null straight into the new HeaderSet.
		if (headers_list != null)
			headers_list = ByteArrayUtils.copy(headers_list, request.getHeaders().getLength());
		HeaderSet headerSet = new HeaderSet(headers_list);

		MessageBody messageBody = null;
		if (request.getBody() != null)
		{
			messageBody = (MessageBody) request.getBody().clone();
		}
		
		HttpRequest req = new HttpRequest(new_request_line, headerSet, messageBody);
		
		return(req);
	}

	/**
	 * Creates the processed form of a request, with the specified filter list applied.
	 * 
	 * @param request The request to apply filters to.
	 * @param filter The filters to apply
	 * @param context User state; a new one is created when null
	 * @return The filtered request
	 * @throws InvalidFilterConfiguration
	 * @throws ParsingException
	 * @throws OutOfDataError 
	 */
	@Deprecated
	public static HttpRequest filterRequest( HttpRequest request, HttpFilterList filter, UserState context ) throws InvalidFilterConfiguration, ParsingException, OutOfDataError
	{
		// The filters are attached through a throwaway transaction so that the FilterAssembler can
		// get its filter map from it.
		HttpTransaction tx = new HttpTransaction();
		tx.setRequest(request);
		tx.setFilters(filter);
		
		FilterAssembler assembler = new FilterAssembler();
		assembler.setMessage(request, tx);
		assembler.setFilterMap(tx.getFilterMap());
		if (context == null) context = new UserState();
		assembler.setContext(context, new NetworkContext());
		
		assembler.init();
		
		// Sized to the original request's length; each pass the assembler writes up to that many
		// bytes and the parser consumes them.
		ByteBuffer buffer = ByteBuffer.allocate(request.getLength());		
		Http1xRequestParser parser = new Http1xRequestParser();
		
		while (!assembler.isComplete())
		{
			buffer.clear();
			assembler.writeBytes(buffer);
			buffer.flip();
			parser.parseData(buffer);
		}
		HttpRequest filtered_req = parser.peekRequest();
		
		// Only the last chunk is checked here. Unconsumed bytes mean the parser stopped before the
		// end of the assembled data.
		if (buffer.remaining() != 0)
		{
			debugBufferContents(buffer);
			throw new ParsingException("All data was not parsed.");
		}
		if (!parser.isComplete())
		{
			debugBufferContents(buffer);
			throw new ParsingException("The message was not parsed entirely.");
		}
		
		return filtered_req;
	}
	
	/**
	 * Creates the processed form of a request, with the transaction's filters applied.
	 * 
	 * @param transaction  The transaction defining both the original request and filters to be applied
	 * @param context User state for the assembler
	 * @return The request with filters applied
	 */
	public static HttpRequest filterRequest(HttpTransaction transaction, UserState context) throws ParsingException, OutOfDataError
	{
		DataSourceAssembler assembler = new DataSourceAssembler(context);
		
		assembler.setTransaction(transaction);
		// Connection state is fixed to the no-authentication instance before the data source is
		// evaluated.
		assembler.setConnectionState(NoAuthenticationConnectionState.INSTANCE);

		return createFromDataSource(transaction.getRequestDataSource(), assembler);
	}
	
	/**
	 * 
	 * Creates an HTTP request from a data source.
	 *  
	 * @param source Data source object for which we are creating the data  
	 * @param assembler An assembler with transaction and connection state already set up
	 * @return The created request
	 */
	public static HttpRequest createFromDataSource(DataSource source, DataSourceAssembler assembler) throws ParsingException, OutOfDataError
	{
		// The assembler evaluates the source into a sequence of buffers, which are fed to one
		// parser in order.
		ByteBuffer[] buffers = DataSourceAssembler.getValue(assembler, source);
		
		Http1xRequestParser parser = new Http1xRequestParser();
		for (ByteBuffer buffer : buffers)
		{
			parser.parseData(buffer);
			// Every buffer must be fully consumed. Leftover bytes are logged and rejected even if
			// the parser has already finished a message.
			if (buffer.hasRemaining())
			{
				debugBufferContents(buffer);
				throw new ParsingException("All data was not parsed.");
			}
		}
		
		if (!parser.isComplete())
		{
			throw new ParsingException("Insufficient data to parse a complete request");
		}

		return parser.peekRequest();
	}	
	
	// Builds a request from the start line, header and body values of the
	// assembler's request data source; returns null if they can't be read.
	public static HttpRequest createFromAssembler(DataSourceAssembler assembler)
	{
		try
		{
			RequestDataSource ds = assembler.getTransaction().getRequestDataSource();
			// The start line, headers and body are each evaluated separately, in that order, from
			// their own sub-source.
			return new HttpRequest(
					new RequestLine( DataSourceAssembler.getValueAsByteArray(assembler, ds.getStartLineSource() ) ),
					new HeaderSet( DataSourceAssembler.getValueAsByteArray(assembler, ds.getHeaderSource()) ),
					new MessageBody( DataSourceAssembler.getValueAsByteArray(assembler, ds.getBodySource()) )
			);
		}
		catch(OutOfDataError e)
		{
			Debug.log.out("VUTestcaseBuilder.createTransaction() - can't re-create transaction from assembler", e);
			return null;
		}	
	}
	
	private static void debugBufferContents(ByteBuffer buffer)
	{
		// Rewinding to position 0 logs the whole buffer up to its limit, including bytes the
		// parser already consumed. The text is decoded with the default charset.
		buffer.position(0);
		byte[] txt = new byte[buffer.remaining()];
		buffer.get(txt);
		
		Debug.log.out("HttpRequestFactory.filterRequest() - request data:");
		Debug.log.out("----------------------------------------------");
		Debug.log.outNoLF(new String(txt));
		Debug.log.out("----------------------------------------------");
	}

	/**
	 * Creates a HTTP multipart POST request, with the provided data parts.
	 */
	public static HttpRequest createMultipartPost(String hostname, String path, HashMap<String, Object> parts, boolean proxified)
	{
		// The same boundary string must appear both in the Content-Type header and in every
		// delimiter in the body.
		String boundary = generateMultipartBoundary();
		ByteArrayBuffer buffer = generateMultipartContent(parts, boundary);

		RequestLine line;
		if (proxified)
		{
			line = RequestLineFactory.createRequestLine(HttpRequestMethod.POST, "http://"+hostname + path, HttpVersion.V11);
		}
		else
		{
			line = RequestLineFactory.createRequestLine(HttpRequestMethod.POST, path, HttpVersion.V11);
		}

		Header[] headers = new Header[3];
		headers[0] = new Header(HeaderID.HOST, hostname);
		headers[1] = new Header(HeaderID.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
		// Content-Length is the assembled body's data length. The body is built from that many
		// bytes of the backing array, so any extra capacity is excluded.
		headers[2] = new Header(HeaderID.CONTENT_LENGTH, Integer.toString(buffer.getDataLength()));
		HeaderSet hset = new HeaderSet(headers);

		return new HttpRequest(line, hset, new MessageBody(buffer.peekByteArray(), buffer.getDataLength()));

	}

	//////////////
	// Different parts of the headers
	////////////////
	private static final byte[] MULTIPART_HEADER_PT1 = "Content-Disposition: form-data; name=\"".getBytes();
	/**
	 * Ends the part header and adds the blank line, so a text part reads: Content-Disposition:
	 * form-data; name="key", then CRLF CRLF and the value.
	 */
	private static final byte[] MULTIPART_HEADER_PT2 = "\"\r\n\r\n".getBytes();

	/**
	 * Used for file parts after the name, followed by the file name, a Content-Type line and a
	 * Content-Length line.
	 */
	private static final byte[] MULTIPART_FILE_HEADER_PT2 = "\"; filename=\"".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT3 = "\"\r\nContent-Type: ".getBytes();
	private static final byte[] MULTIPART_FILE_HEADER_PT4 = "\r\nContent-Length: ".getBytes();

	/**
	 * Prefixed to the boundary for each part delimiter, and also appended after it to form the
	 * closing delimiter.
	 */
	private static final byte[] MULTIPART_BOUNDARY_SEPARATOR = "--".getBytes();

	/**
	 * Generates a boundary for HTTP multipart POST requests.
	 */
	private static String generateMultipartBoundary()
	{
		// A new generator is made for each call, and one item of length 40 in mode 1 becomes the
		// boundary string.
		RandomGenerator rg = new RandomGenerator();
		rg.setMode(1);
		return new String(rg.generateItem(40));
	}

	/**
	 * Generates the message body (i.e. content) for HTTP multipart POST requests.
	 */
	private static ByteArrayBuffer generateMultipartContent(HashMap<String, Object> parts, String boundary)
	{
		byte[] bound = boundary.getBytes();

		ByteArrayBuffer content = new ByteArrayBuffer();
		// Parts are written in HashMap iteration order, which need not match the order in which
		// entries were put.
		for(Map.Entry<String, Object> entry : parts.entrySet())
		{
			addPart(content, bound, entry.getKey(), entry.getValue());
		}

		// The closing delimiter is "--" + boundary + "--" + CRLF. For example, with boundary B it
		// ends the body as "--B--\r\n".
		content.addBytes(MULTIPART_BOUNDARY_SEPARATOR);
		content.addBytes(bound);
		content.addBytes(MULTIPART_BOUNDARY_SEPARATOR);
		content.addBytes(ByteUtils.CRLF);

		return content;
	}


	/**
	 * Adds a part to an array of bytes, given a boundary, key and value.
	 * The value is a string, a byte array, or a map describing a file
	 * ("content", "filename" and "type").
	 */
	@SuppressWarnings("unchecked")
	private static void addPart(ByteArrayBuffer array, byte[] boundary, String key, Object value)
	{
		// Every part opens with "--" + boundary + CRLF.
		array.addBytes(MULTIPART_BOUNDARY_SEPARATOR);
		array.addBytes(boundary);
		array.addBytes(ByteUtils.CRLF);


		// If it IS a file
		if(!(value instanceof String) && !(value instanceof byte[]))
		{
			HashMap<String, Object> vals = (HashMap<String, Object>)value;
			byte[] v_content = (byte[])vals.get("content");

			array.addBytes(MULTIPART_HEADER_PT1);
			array.addBytes(key.getBytes());
			array.addBytes(MULTIPART_FILE_HEADER_PT2);
			array.addBytes(((String)vals.get("filename")).getBytes());
			array.addBytes(MULTIPART_FILE_HEADER_PT3);
			array.addBytes(((String)vals.get("type")).getBytes());
			array.addBytes(MULTIPART_FILE_HEADER_PT4);
			// The declared length is the byte count of the content. For content "abc" the part
			// header ends with "Content-Length: 3", then two CRLFs and then "abc".
			array.addBytes(Integer.toString(v_content.length).getBytes());
			array.addBytes(ByteUtils.CRLF);
			array.addBytes(ByteUtils.CRLF);  // Yes, 2 CRLFs

			array.addBytes(v_content);
			array.addBytes(ByteUtils.CRLF);
		}
		// If it's not a file
		else
		{
			array.addBytes(MULTIPART_HEADER_PT1);
			array.addBytes(key.getBytes());
			array.addBytes(MULTIPART_HEADER_PT2);
			byte[] v_content;

			// If is a byte array
			if(value instanceof byte[])
			{
				v_content = (byte[])value;
			}
			// If it is a string
			else
			{
				// Any non-byte value is written through toString() and encoded with the default
				// charset.
				String v_string = value.toString();
				v_content = v_string.getBytes();
			}

			array.addBytes(v_content);
			array.addBytes(ByteUtils.CRLF);
		}
	}

	public static HttpRequest createPost(String url, byte[] requestData, String contentType, boolean useProxyForm)
	{
		HttpUrl Url = new HttpUrl(url);

		// An https URL is never put in proxy form. The flag is turned off, and the origin form is
		// used with a log message.
		if (useProxyForm && "https".equals(Url.getProtocol()))
		{
			Debug.log.out("HttpRequestFactory.createPost() - attempted to proxify secure URL, will create deproxified form");
			useProxyForm = false;
		}
		
		String requestTarget = useProxyForm ? url : Url.getPathQuery(); 
		RequestLine startLine = RequestLineFactory.createRequestLine(HttpRequestMethod.POST, requestTarget, HttpVersion.V11);

		Header[] headers = new Header[3];
		headers[0] = new Header(HeaderID.HOST, Url.getHostPort());
		headers[1] = new Header(HeaderID.CONTENT_TYPE, contentType);
		// Content-Length is the raw body array length, so it always matches the body passed to
		// MessageBody.
		headers[2] = new Header(HeaderID.CONTENT_LENGTH, Integer.toString(requestData.length));	
		HeaderSet hset = new HeaderSet(headers);

		return new HttpRequest(startLine, hset, new MessageBody(requestData));
	}


	public static HttpRequest createGET(String host, String file) {
		return createUnproxified(HttpRequestMethod.GET,host, file, Collections.<Header>emptyList());
	}

	private static HttpRequest createUnproxified(HttpRequestMethod method,String host, String file, List<Header> additionalHeaders) {
		// Copied into a new list, so adding the Host header never changes the caller's list.
		List<Header> headers = new ArrayList<Header>(additionalHeaders);
		// A null path becomes "/", giving "GET / HTTP/1.1".
		if (file == null) file = "/";
		RequestLine startLine = RequestLineFactory.createRequestLine(method, file, HttpVersion.V11);

		// Host is appended after any additional headers, so it comes last in the header set.
		headers.add(new Header(HeaderID.HOST, host));	
		return new HttpRequest(startLine, new HeaderSet(headers.toArray(new Header[headers.size()])), null);
	}

	public static HttpRequest createGET(String url) { return createGET(url,false); }
	
	public static HttpRequest createGET(String url, boolean createProxyForm)
	{
		return createGET(new HttpUrl(url), createProxyForm);
	}

	public static HttpRequest createHEAD(String url, boolean createProxyForm) {
		return create(HttpRequestMethod.HEAD, new HttpUrl(url), createProxyForm, Collections.<Header>emptyList());
	}

	public static HttpRequest createGET(HttpUrl Url, boolean createProxyForm)
	{
		return create(HttpRequestMethod.GET,Url,createProxyForm, Collections.<Header>emptyList());
	}

	public static HttpRequest createGET(HttpUrl Url, boolean createProxyForm, Header... additionalHeaders)
	{
		return create(HttpRequestMethod.GET,Url,createProxyForm, Arrays.asList(additionalHeaders));
	}    

	public static HttpRequest create(HttpRequestMethod method, HttpUrl Url, boolean createProxyForm, List<Header> additionalHeaders) {
		List<Header> headers = new ArrayList<Header>(additionalHeaders);
		if (createProxyForm) {
			
			// In proxy form the whole URL string becomes the request target, and Host still gets
			// the URL's host and port.
			RequestLine startLine = RequestLineFactory.createRequestLine(method, Url.toString(), HttpVersion.V11);
			headers.add(new Header(HeaderID.HOST, Url.getHostPort()));	
			return new HttpRequest(startLine, new HeaderSet(headers.toArray(new Header[headers.size()])), null);
		}
		else
			return createUnproxified(method,Url.getHostPort(),Url.getPathQuery(), additionalHeaders);
	}

	public static HttpRequest createConnect(String host)
	{
		// A host with no colon gets the default HTTPS port appended, so "example.com" becomes
		// "example.com:" followed by that port. Both the request target and the Host header use
		// the result.
		if (!host.contains(":"))
		{
			host = host + ":" + HttpConstants.DEFAULT_HTTPS_PORT;
		}

		RequestLine request_line = RequestLineFactory.createRequestLine(HttpRequestMethod.CONNECT, host, HttpVersion.V11);

		Header[] headers = new Header[2];
		headers[0] = new Header(HeaderID.HOST, host);
		// The header set for CONNECT is just Host plus an explicit Content-Length of 0, with no
		// body.
		headers[1] = new Header(HeaderID.CONTENT_LENGTH,"0");
		HeaderSet hset = new HeaderSet(headers);
		return new HttpRequest(request_line, hset, null);
	}

	/**
	 * Unlike the other builders, this is an instance method. Proxy form is used only when
	 * shouldUseProxyForm is true and ignoreUseProxyForm is false.
	 */
	public HttpRequest createDOKVerificationRequest(boolean shouldUseProxyForm,String host, boolean ignoreUseProxyForm) {
		HttpUrl url = new HttpUrl(host);

		Header[] headers = new Header[3];
		// These three headers are passed as additional headers, and Host is appended after them by
		// create.
		headers[0] = new Header("Cache-Control","no-cache,max-age=0");
		headers[1] = new Header("Pragma","no-cache");
		headers[2] = new Header("Accept","text/html,application/xhtml+xml,application/xml");

		return createGET(url,shouldUseProxyForm & !ignoreUseProxyForm,headers);
	}
	
}
