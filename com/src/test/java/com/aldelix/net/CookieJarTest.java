package com.aldelix.net;

import static org.junit.Assert.*;

import com.dalvinia.util.ByteArrayBuffer;

import org.junit.Test;

/**
 * The cookie rules a virtual user lives by: what a Set-Cookie stores (domain, path, expiry,
 * secure), which stored cookie a later one replaces, and which cookies go back in a request.
 */
public class CookieJarTest
{
    private static final byte[] PREFIX = "Cookie: ".getBytes();

    /** The Cookie header the jar writes for a request, or null when it writes none. */
    private static String sent(CookieJar jar, String host, String path, boolean secure)
    {
        ByteArrayBuffer bab = new ByteArrayBuffer();
        if (!jar.writeCookieHeader(bab, PREFIX, 0, PREFIX.length, host, path, secure))
        {
            // When nothing is sent, not even the prefix may be left in the buffer.
            assertEquals(0, bab.getDataLength());
            return null;
        }
        return bab.toString();
    }

    @Test
    public void cookiesGoBackOnlyToTheirDomainPathAndScheme()
    {
        CookieJar jar = new CookieJar();
        jar.parseSetCookieHeader("Set-Cookie: SID=abc; Path=/app; Domain=.example.test; Secure", "www.example.test");
        // The header is accepted without its "Set-Cookie: " name.
        jar.parseSetCookieHeader("lang=en", "127.0.0.1");   // no domain: the host's own

        assertEquals("Cookie: SID=abc", sent(jar, "shop.example.test", "/app/cart", true));
        // Host matching ignores case, and a path equal to /app matches /app.
        assertEquals("Cookie: SID=abc", sent(jar, "EXAMPLE.test", "/app", true));
        assertNull("other path", sent(jar, "shop.example.test", "/other", true));
        assertNull("not secure", sent(jar, "shop.example.test", "/app", false));
        // The domain must match at a label boundary: badexample.test ends with the text but is not
        // a subdomain.
        assertNull("only a suffix, not a subdomain", sent(jar, "badexample.test", "/app", true));
        assertEquals("Cookie: lang=en", sent(jar, "127.0.0.1", "/any/page", false));
        // A cookie without a domain goes back only to the exact host that set it.
        assertNull(sent(jar, "127.0.0.2", "/", false));

        // several cookies for one request are joined with "; "
        jar.parseSetCookieHeader("theme=dark; path=/", "127.0.0.1");
        assertEquals("Cookie: lang=en; theme=dark", sent(jar, "127.0.0.1", "/", false));

        // a header with two cookies split by a comma after an attribute stores both
        CookieJar two = new CookieJar();
        two.parseSetCookieHeader("x=1; path=/, y=2; path=/", "127.0.0.1");
        assertEquals("Cookie: x=1; y=2", sent(two, "127.0.0.1", "/", false));
    }

    @Test
    public void aCookieForAnotherDomainIsNotStored()
    {
        CookieJar jar = new CookieJar();
        // A Domain that the sending host is not part of means the cookie is dropped, not stored
        // for the sending host.
        jar.parseSetCookieHeader("SID=abc; path=/; domain=other.test", "www.example.test");

        assertEquals(0, jar.getTotalCookies());
        assertNull(sent(jar, "www.other.test", "/", false));
    }

    @Test
    public void laterCookiesReplaceOrExpireEarlierOnes()
    {
        CookieJar jar = new CookieJar();
        jar.parseSetCookieHeader("a=1", "127.0.0.1");
        jar.parseSetCookieHeader("a=2", "127.0.0.1");
        assertEquals("same name, path and host: replaced", 1, jar.getTotalCookies());
        assertEquals("2", new String(jar.find("a").getValue()));

        jar.parseSetCookieHeader("a=3; path=/x", "127.0.0.1");
        assertEquals("another path: a second cookie", 2, jar.getTotalCookies());
        // Both a cookies are sent for /x/y because their paths differ: one for / and one for /x.
        assertEquals("Cookie: a=2; a=3", sent(jar, "127.0.0.1", "/x/y", false));

        // an expiry in the past deletes: not counted, not sent
        jar.parseSetCookieHeader("a=gone; expires=Thu, 01 Jan 1970 00:00:01 GMT", "127.0.0.1");
        // The total stays 2 because the expired a takes the place of a=2 rather than adding a
        // third; size() reports 1.
        assertEquals(2, jar.getTotalCookies());
        assertEquals(1, jar.size());
        assertEquals("Cookie: a=3", sent(jar, "127.0.0.1", "/x", false));

        // an expiry in the future is kept as given (the date formats come from SystemProperties)
        jar.parseSetCookieHeader("b=1; expires=Fri, 31 Dec 2099 23:59:59 GMT", "127.0.0.1");
        // The header's expiry as epoch milliseconds, exact to the second.
        assertEquals(4102444799000L, jar.find("b").getExpiration());
        assertTrue(sent(jar, "127.0.0.1", "/", false).contains("b=1"));

        // an expiry that can't be read keeps the cookie for about an hour, not for ever nor none
        long before = System.currentTimeMillis();
        jar.parseSetCookieHeader("c=1; expires=someday", "127.0.0.1");
        long expiry = jar.find("c").getExpiration();
        // 3500000 ms is 58 min 20 s and 3600000 ms is one hour, so the expiry must lie in that
        // window from the time of parsing.
        assertTrue(expiry >= before + 3500000 && expiry <= System.currentTimeMillis() + 3600000);

        // a request's Cookie header read back gives the cookies with their values
        CookieJar fromRequest = new CookieJar();
        // Spaces around "=" are dropped, and a name without a value still counts as a cookie.
        fromRequest.parseCookieHeader("Cookie: s=1; t = 2; flag", "127.0.0.1");
        assertEquals(3, fromRequest.getTotalCookies());
        assertEquals("1", new String(fromRequest.find("s").getValue()));
        assertEquals("2", new String(fromRequest.find("t").getValue()));
        assertNotNull(fromRequest.find("flag"));
    }
}
