/*
 * Two tests drive CachingResolver instances against in-memory sources. One is built from a
 * hosts-file string. The other sits over ChangingResolver, whose answer and lookup count the test
 * changes between calls. Expiry checks rest on each Thread.sleep outlasting the short duration
 * given to that cache, so the sleeps must stay longer than those durations. Names missing from the
 * hosts text fall through to NOTHING_ELSE.
 */
package com.dalvinia.net.hostname;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalvinia.util.Duration;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Hostname resolution as a virtual user gets it: a hosts file read by HostFileReader, wrapped per
 * virtual user the way LocalHostnameResolverFactory.createTransferrableFactory does, and the
 * caching resolver's expiry, refresh and failover. No name ever goes to the network.
 */
public class HostnameResolutionTest
{
    @Test
    public void hostsFileEntriesResolvePerVirtualUserAndFailOverToTheNextAddress() throws Exception
    {
        // The text mixes tab and multi-space separators, two names on one line, a trailing
        // comment, a second line adding another address for app.test, an octet over 255, a line
        // holding only a name, and an IPv6 literal.
        String hosts = "# local test hosts\n"
            + "127.0.0.2\tApp.Test  alias.test   # two names\n"
            + "127.0.0.3 app.test\n"
            + "300.1.2.3 bad.test\n"
            + "just-a-name\n"
            + "::1 six.test\n";
        // NOTHING_ELSE is the fallback for any name the hosts text lacks, so an unknown name fails
        // instead of being looked up elsewhere.
        TransferableResolverFactory file_factory = new HostFileReader(new StringReader(hosts), NOTHING_ELSE).createFactory();
        // per virtual user caching over the hosts file, as with the per-VU cache setting
        PerVuCachingResolverFactory per_vu = new PerVuCachingResolverFactory(file_factory, true);
        // Each createResolver call gives its own CachingResolver. The failover checks below rely
        // on vu1 and vu2 keeping a separate current address.
        CachingResolver vu1 = (CachingResolver) per_vu.createResolver();
        CachingResolver vu2 = (CachingResolver) per_vu.createResolver();

        assertArrayEquals(new InetAddress[] { ip("127.0.0.2"), ip("127.0.0.3") },
                          vu1.getAddresses("APP.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        assertEquals(ip("127.0.0.2"), vu1.getAddress("alias.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        assertEquals(InetAddress.getByName("::1"), vu1.getAddress("six.test", RecordType.IPv6, RefreshMode.DEFAULT_REFRESH_MODE));
        try
        {
            // six.test only has an IPv6 record, so asking for IPv4 gives NoAddressException rather
            // than the UnknownHostException used for a name with no entry.
            vu1.getAddress("six.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE);
            fail("six.test has no IPv4 address");
        }
        catch (NoAddressException expected)
        {
        }
        try
        {
            vu1.getAddress("bad.test", RecordType.IP_ANY, RefreshMode.DEFAULT_REFRESH_MODE);
            fail("an invalid address line names no host");
        }
        catch (UnknownHostException expected)
        {
        }

        // a failed connection moves this user on to the next address, and only this user
        assertEquals(ip("127.0.0.2"), vu1.getAddress("app.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        assertTrue(vu1.updateAfterConnectionFailure("app.test", ip("127.0.0.2")));
        assertEquals(ip("127.0.0.3"), vu1.getAddress("app.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        // vu2 keeps its own cache, so vu1's failover leaves it on the first address.
        assertEquals(ip("127.0.0.2"), vu2.getAddress("app.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        // an address that is not the current one changes nothing
        assertFalse(vu1.updateAfterConnectionFailure("app.test", ip("127.0.0.2")));
        // The false result above left vu1 on 127.0.0.3.
        assertEquals(ip("127.0.0.3"), vu1.getAddress("app.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
    }

    @Test
    public void expiredRecordsAreLookedUpAgainAndFailedRefreshesFollowTheRefreshMode() throws Exception
    {
        ChangingResolver parent = new ChangingResolver(ip("127.0.0.2"));
        // Passing false as the third argument gives the frozen cache below that may not refresh.
        // The 40 ms duration, not the one-hour duration ChangingResolver puts on its records,
        // decides expiry here: after each 60 ms sleep a new lookup happens.
        CachingResolver cache = new CachingResolver(parent, false, true, new Duration(40, Duration.Unit.MILLISECONDS));
        List<Exception> warnings = new ArrayList<Exception>();
        // The same warnings list also collects the frozen cache's warnings, which is why the last
        // check reads its final element.
        cache.addListener(new HostnameResolverListenerAdapter() {
            @Override
            public void cacheRefreshFailureWarning(String hn, Exception x)
            {
                warnings.add(x);
            }
        });

        assertEquals(ip("127.0.0.2"), cache.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        parent._answer = new InetAddress[] { ip("127.0.0.4") };
        assertEquals("cached until the TTL runs out", ip("127.0.0.2"),
                     cache.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        // The second getAddress was served from the cache, so the parent saw only the first
        // lookup.
        assertEquals(1, parent._lookups);

        // 60 ms is longer than the 40 ms duration, so the next call must look up again.
        Thread.sleep(60);
        assertEquals("the server moved: the new address is used after expiry", ip("127.0.0.4"),
                     cache.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));

        // the name server fails: with reuse the old record stays (and a warning goes out) ...
        parent._answer = null;
        Thread.sleep(60);
        // RefreshMode(true) allows the expired record to be reused when the lookup throws. The
        // UnknownHostException from ChangingResolver goes to the listener instead of the caller.
        assertEquals(ip("127.0.0.4"), cache.getAddress("site.test", RecordType.IPv4, new RefreshMode(true)));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0) instanceof UnknownHostException);
        // ... without it the failure reaches the caller and the stale record is dropped
        Thread.sleep(60);
        try
        {
            cache.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE);
            fail("refresh failure not reported");
        }
        catch (UnknownHostException expected)
        {
        }
        parent._answer = new InetAddress[] { ip("127.0.0.5") };
        // With the stale record dropped, the restored answer is fetched by a fresh lookup.
        assertEquals(ip("127.0.0.5"), cache.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));

        // a cache that may not refresh keeps the expired record and says so
        CachingResolver frozen = new CachingResolver(parent, false, false, new Duration(20, Duration.Unit.MILLISECONDS));
        frozen.addListener(new HostnameResolverListenerAdapter() {
            @Override
            public void cacheRefreshFailureWarning(String hn, Exception x)
            {
                warnings.add(x);
            }
        });
        // The first call on an empty cache still does a lookup; only a refresh of an expired
        // record is refused.
        assertEquals(ip("127.0.0.5"), frozen.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        parent._answer = new InetAddress[] { ip("127.0.0.6") };
        // 40 ms is longer than this cache's 20 ms duration.
        Thread.sleep(40);
        int lookups = parent._lookups;
        assertEquals(ip("127.0.0.5"), frozen.getAddress("site.test", RecordType.IPv4, RefreshMode.DEFAULT_REFRESH_MODE));
        // An unchanged lookup count shows the expired record came back without asking the parent.
        assertEquals(lookups, parent._lookups);
        assertTrue(warnings.get(warnings.size() - 1) instanceof RefreshDeniedException);
    }

    private static InetAddress ip(String literal) throws UnknownHostException
    {
        // A literal address is parsed without a name-service query, which keeps the tests off the
        // network.
        return InetAddress.getByName(literal);
    }

    /** A name server whose answer the test changes; null makes it fail. */
    private static final class ChangingResolver extends AbstractHostnameResolver
    {
        ChangingResolver(InetAddress first)
        {
            _answer = new InetAddress[] { first };
        }

        /**
         * Counts every call, including failing ones. It throws when _answer is null and otherwise
         * returns a copy of the current array. The copy keeps a returned record apart from the
         * array the test holds.
         */
        @Override
        protected HostnameRecord lookupRecord(String hostname, RecordType record_type, RefreshMode mode)
            throws UnknownHostException
        {
            _lookups++;
            if (_answer == null)
                throw new UnknownHostException(hostname);
            return new HostnameRecord(_answer.clone(), new Duration(1, Duration.Unit.HOURS));
        }

        /**
         * Null makes the next lookup fail. The test assigns a new array instead of editing this
         * one.
         */
        volatile InetAddress[] _answer;
        /**
         * The tests compare this before and after a getAddress to tell a cache hit from a lookup.
         */
        volatile int _lookups;
    }

    /** The factory for names the hosts file does not know: none resolve. */
    private static final TransferableResolverFactory NOTHING_ELSE = new TransferableResolverFactory() {
        public HostnameResolver createResolver()
        {
            // Every resolver from this factory is the one shared instance.
            return UnresolvableHostnameResolver.INSTANCE;
        }

        public void addListener(HostnameResolverListener listener)
        {
        }

        public void removeListener(HostnameResolverListener listener)
        {
        }

        // The factory has no fields, so the same object can serve a load engine.
        public TransferableResolverFactory prepareForLoadEngine()
        {
            return this;
        }
    };
}
