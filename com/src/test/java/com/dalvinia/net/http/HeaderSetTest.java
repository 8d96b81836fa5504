package com.dalvinia.net.http;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Headers as parsed from the wire and edited for replay: names matched without regard to case,
 * values trimmed, repeated headers joined, empty values, the Host header's host and port, and
 * rebuilding a header block with headers removed and added.
 */
public class HeaderSetTest
{
    @Test
    public void parsedHeadersAndTheirValues()
    {
        // Trailing blanks, two empty values (one with a blank) and a repeated Accept in a
        // different case.
        HeaderSet headers = new HeaderSet(("Host: 127.0.0.1:8081\r\n"
            + "accept: text/html   \r\n"
            + "X-Empty:\r\n"
            + "ACCEPT:application/json\r\n"
            + "Pragma: \r\n"
            + "Cookie: a=1\r\n\r\n").getBytes());
        assertEquals(6, headers.getNumberHeaders());
        assertEquals("Host", headers.getHeaderName(0));
        assertEquals(HeaderID.ACCEPT, headers.getHeaderType(1));
        assertEquals("trailing blanks are not part of the value", "text/html", headers.getHeaderValue(1));
        assertEquals("", headers.getHeaderValue(2));
        assertEquals("", headers.getHeaderValue(4));
        assertEquals(HeaderID.CUSTOM, headers.getHeaderType(2));
        assertEquals("text/html", headers.getHeaderValueByID(HeaderID.ACCEPT));
        // Repeated headers are joined in order with a comma and no blank.
        assertEquals("text/html,application/json", headers.getCanonicalHeaderValueByID(HeaderID.ACCEPT));
        // The search starts after the given index: from 1, itself an Accept, it finds 3; from 3 it
        // finds none.
        assertEquals(3, headers.findHeaderByID(HeaderID.ACCEPT, 1));
        assertEquals(-1, headers.findHeaderByID(HeaderID.ACCEPT, 3));
        assertNull(headers.getHeaderValueByID(HeaderID.CONTENT_LENGTH));
        assertEquals("a=1", headers.getHeaderValueByID(HeaderID.COOKIE));

        assertEquals("127.0.0.1", headers.getHost());
        assertEquals(8081, headers.getPort());
        assertEquals("127.0.0.1:8081", headers.getHostPort(true));
        HeaderSet plain = new HeaderSet(new Header[] { new Header(HeaderID.HOST, "localhost") });
        // No port in the Host value gives 80.
        assertEquals(80, plain.getPort());
        // The flag picks the default port: 443 with true, 80 with false.
        assertEquals("localhost:443", plain.getHostPort(true));
        assertEquals("localhost:80", plain.getHostPort(false));

        // a value replaced in place: the caches follow the new bytes
        headers.setHeaderValue(0, "127.0.0.1:9090");
        assertEquals(9090, headers.getPort());
        assertEquals("text/html", headers.getHeaderValue(1));
        assertTrue(headers.isDirty());

        // rebuilt without the Cookie and Pragma headers, with one added at the end
        HeaderSet rebuilt = HeaderSet.createHeaderSet(headers,
            Collections.singletonList(new Header("X-Test", "1")), Arrays.asList(4, 5));
        // Names keep their case, an empty value gets a blank after the colon, and the added header
        // comes last.
        assertEquals("Host: 127.0.0.1:9090\r\naccept: text/html\r\nX-Empty: \r\nACCEPT: application/json\r\nX-Test: 1\r\n\r\n",
            rebuilt.toString());
        assertTrue(HeaderSet.isEqual(rebuilt, new HeaderSet(rebuilt.toString().getBytes())));
        assertFalse(HeaderSet.isEqual(rebuilt, headers));
    }
}
