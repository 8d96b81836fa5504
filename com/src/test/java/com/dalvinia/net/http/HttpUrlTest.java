/*
 * Checks how HttpUrl splits absolute and relative URL strings into protocol, host, port, path
 * segments and query parameters, and how setPath rewrites the path while keeping host, port and
 * query.
 */
package com.dalvinia.net.http;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * URLs as testcases and replays take them apart: scheme, host, port, path segments and query
 * parameters.
 */
public class HttpUrlTest
{
    @Test
    public void partsOfAbsoluteAndRelativeUrls()
    {
        // One URL with three segments (app, shop, cart.jsp) and three query parameters, the last
        // one without '='.
        HttpUrl url = new HttpUrl("https://127.0.0.1:8443/app/shop/cart.jsp?item=12&qty=3&flag");
        assertEquals("https", url.getProtocol());
        assertTrue(url.isSecure());
        assertEquals("127.0.0.1", url.getHost());
        assertEquals("8443", url.getPort());
        assertEquals(8443, url.getPortNumber());
        assertEquals("127.0.0.1:8443", url.getHostPort());
        assertEquals("/app/shop/cart.jsp", url.getPath());
        assertEquals(3, url.getNumberPathSegments());
        assertEquals("shop", url.getPathSegment(1));
        assertEquals("cart.jsp", url.getLastPathSegment());
        assertEquals("item=12&qty=3&flag", url.getQuery());
        assertEquals("/app/shop/cart.jsp?item=12&qty=3&flag", url.getPathQuery());
        assertEquals("127.0.0.1:8443/app/shop/cart.jsp?item=12&qty=3&flag", url.getHostPathQuery());

        // Parameter indexes start at 0, like segment indexes, so index 1 is qty.
        assertEquals(3, url.getNumberQueryParameters());
        assertEquals("qty", url.getQueryParameterName(1));
        assertEquals("3", url.getQueryParameterValue(1));
        assertEquals("flag", url.getQueryParameterName(2));
        assertNull("no '=': no value", url.getQueryParameterValue(2));
        // findQueryParameter matches whole names, given as bytes or as a String, and returns the
        // index or -1.
        assertEquals(1, url.findQueryParameter("qty".getBytes()));
        assertEquals("a prefix of a name is not the name", -1, url.findQueryParameter("it".getBytes()));
        assertEquals(0, url.findQueryParameter("item"));
        assertEquals(1, url.findQueryParameterValue("3"));
        assertEquals("12", new String(url.getQueryParameterValue("item".getBytes())));
        try
        {
            // The segments run from 0 to 2, so index 3 is out of range.
            url.getPathSegment(3);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }

        // Without a port, the number follows the scheme, and getHostPort has no ':' part.
        HttpUrl plain = new HttpUrl("http://127.0.0.1/index.html");
        assertFalse(plain.isSecure());
        assertEquals("no port: HTTP's", 80, plain.getPortNumber());
        assertEquals("no port: HTTPS's", 443, new HttpUrl("https://127.0.0.1/index.html").getPortNumber());
        assertEquals("127.0.0.1", plain.getHostPort());
        assertNull(plain.getQuery());
        assertEquals("http://127.0.0.1/index.html", plain.toString());

        // A URL that starts with the path has no protocol or host; getHostPathQuery is then just
        // path and query, and values come back undecoded, '+' included.
        HttpUrl relative = new HttpUrl("/search?q=load+test");
        assertNull(relative.getHost());
        assertNull(relative.getProtocol());
        assertEquals("/search", relative.getPath());
        assertEquals("/search?q=load+test", relative.getHostPathQuery());
        assertEquals("load+test", relative.getQueryParameterValue(0));
    }

    @Test
    public void setPathReplacesOrAddsThePath()
    {
        HttpUrl url = new HttpUrl("http://127.0.0.1:8080/app/index.html?x=1");
        // Only the path changes; the host, the port and the query ?x=1 stay.
        url.setPath("/shop/cart.jsp");
        assertEquals("/shop/cart.jsp", url.getPath());
        assertEquals("127.0.0.1:8080/shop/cart.jsp?x=1", url.getHostPathQuery());

        HttpUrl bare = new HttpUrl("http://127.0.0.1:8080");
        // A URL with no path gets the new path added after host and port.
        bare.setPath("/index.html");
        assertEquals("/index.html", bare.getPath());
        assertEquals("127.0.0.1:8080/index.html", bare.getHostPathQuery());
    }
}
