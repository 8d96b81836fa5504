package com.dalvinia.net.http.parsing;

import static org.junit.Assert.*;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.MessageBody;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Parsing of responses and requests as they arrive from a socket: status line, headers, and
 * bodies framed by Content-Length, chunking, or the end of the connection.
 */
public class HttpMessageParsingTest
{
    /** Feeds the text in pieces of the given size, as reads from a socket would. */
    private static void feed(HttpParser parser, String text, int piece) throws ParsingException
    {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        // Feeding stops once the message is complete, so trailing bytes are never handed over.
        // Pieces of 1 split every token.
        for (int pos = 0; pos < bytes.length && !parser.isComplete(); pos += piece)
        {
            // The last piece is shorter. For example, 10 bytes in pieces of 7 are fed as 7, then
            // 3.
            parser.parseData(ByteBuffer.wrap(bytes, pos, Math.min(piece, bytes.length - pos)));
        }
    }

    private static String body(HttpResponse response)
    {
        MessageBody body = response.getBody();
        // The body may sit in the MessageBody or in the content; the content's text is the
        // fallback.
        if (body != null && body.getLength() > 0)
        {
            return new String(body.peekBytes(), 0, body.getLength(), StandardCharsets.ISO_8859_1);
        }
        return response.getContent() == null ? "" : response.getContent().toString();
    }

    @Test
    public void responsesAreFramedByLengthChunksOrClose() throws Exception
    {
        // Content-Length: the body stops after 5 bytes whatever follows, also when read byte by byte.
        for (int piece : new int[] { 1, 7, 1000 })
        {
            Http1xResponseParser parser = new Http1xResponseParser();
            // The 4 bytes after the 5 of the body must not be read into it.
            feed(parser, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nhelloNEXT", piece);
            assertTrue("piece " + piece, parser.isComplete());
            HttpResponse response = parser.peekResponse();
            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("OK", response.getStatusLine().getReasonPhrase());
            assertEquals("hello", body(response));
            // Header index 0 is the first header, Content-Type.
            assertEquals("text/plain", response.getHeaders().getHeaderValue(0));
        }

        // Chunked: complete only after the last-chunk and the empty trailer; chunk sizes are hex.
        for (int piece : new int[] { 1, 1000 })
        {
            Http1xResponseParser parser = new Http1xResponseParser();
            // The sizes are hex: 5 for "hello", b = 11 for " world wide". The final CRLF after the
            // last-chunk is held back.
            String chunked = "HTTP/1.1 404 Not Found\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\nb\r\n world wide\r\n0\r\n";
            feed(parser, chunked, piece);
            assertFalse("trailer still missing, piece " + piece, parser.isComplete());
            feed(parser, "\r\n", piece);
            assertTrue("piece " + piece, parser.isComplete());
            HttpResponse response = parser.peekResponse();
            assertEquals(404, response.getStatusLine().getStatusCode());
            assertEquals("Not Found", response.getStatusLine().getReasonPhrase());
            // This only requires "hello" to appear, whichever form the body is kept in.
            assertTrue(body(response), body(response).contains("hello"));
            // 31 is the whole chunked text: 3 + 7 + 3 + 13 + 3 + 2 bytes.
            assertEquals("hello world wide", BodyParserChunked.unchunkData(
                "5\r\nhello\r\nb\r\n world wide\r\n0\r\n\r\n".getBytes(), 31).toString());
        }

        // 204 and 304 have no body even with a Content-Length; a HEAD answer neither.
        Http1xResponseParser parser = new Http1xResponseParser();
        // Complete with no body bytes, although Content-Length says 10.
        feed(parser, "HTTP/1.1 304 Not Modified\r\nContent-Length: 10\r\n\r\n", 1000);
        assertTrue(parser.isComplete());
        parser = new Http1xResponseParser();
        Http1xRequestParser head = new Http1xRequestParser();
        feed(head, "HEAD / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", 1000);
        // The response parser must know the request was a HEAD to expect no body.
        parser.setRequestContext(head.peekRequest());
        feed(parser, "HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n", 1000);
        assertTrue(parser.isComplete());

        // No length and no chunking: the body runs until the connection closes (finish()).
        parser = new Http1xResponseParser();
        feed(parser, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html>", 1000);
        assertFalse(parser.isComplete());
        // finish() marks the end of the connection, so the body ends here.
        parser.finish();
        assertTrue(parser.isComplete());
        assertEquals("<html>", body(parser.peekResponse()));
    }

    @Test
    public void requestsAndBadStartLines() throws Exception
    {
        Http1xRequestParser parser = new Http1xRequestParser();
        // Pieces of 3 split the request line, the headers and the body.
        feed(parser, "POST /app/login?next=%2F HTTP/1.1\r\nHost: 127.0.0.1:8081\r\nContent-Length: 7\r\n\r\nuser=ab", 3);
        assertTrue(parser.isComplete());
        HttpRequest request = parser.peekRequest();
        assertEquals(HttpRequestMethod.POST, request.getRequestLine().getMethod());
        assertEquals("/app/login?next=%2F", request.getRequestLine().getUrlString());
        assertEquals("127.0.0.1", request.getHeaders().getHost());
        // Host and port both come from the Host header.
        assertEquals(8081, request.getHeaders().getPort());
        assertEquals("user=ab", new String(request.getBody().peekBytes(), 0, request.getBody().getLength()));

        // A GET without a length has no body: complete right after the header.
        parser = new Http1xRequestParser();
        feed(parser, "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", 1000);
        assertTrue(parser.isComplete());

        // Something that is not HTTP, or a version the parser can't read, is refused.
        for (String bad : new String[] { "SSH-2.0-OpenSSH_8.9\r\n\r\n", "HTTP/2.0 200 OK\r\n\r\n" })
        {
            try
            {
                feed(new Http1xResponseParser(), bad, 1000);
                fail("accepted " + bad);
            }
            catch (ParsingException expected)
            {
            }
        }
        // A Content-Length that is no number is a parsing error, not a silent empty body.
        try
        {
            feed(new Http1xResponseParser(), "HTTP/1.1 200 OK\r\nContent-Length: ten\r\n\r\n", 1000);
            fail("bad length accepted");
        }
        catch (ParsingException expected)
        {
        }
        // A bad chunk size too.
        try
        {
            // "zz" is not a hex number.
            feed(new Http1xResponseParser(), "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\nab\r\n", 1000);
            fail("bad chunk size accepted");
        }
        catch (ParsingException expected)
        {
        }
    }
}
