/*
 * Builds proxy settings whose per-protocol list names https before http, turns them into an
 * address factory and checks that each scheme gets its own proxy.
 */
package com.aldelix.browser;

import static org.junit.Assert.assertEquals;

import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The network proxy a virtual user's requests go through, built from proxy settings as the
 * system reports them.
 */
public class BrowserProxySettingsTest
{
    @Test
    public void eachProtocolUsesItsOwnProxyWhateverTheOrderOfTheList() throws Exception
    {
        BrowserProxySettings settings = new BrowserProxySettings(true,
            new ArrayList<String>(Arrays.asList("https=proxy.test:8443", "http=proxy.test:8080")),
            new ArrayList<String>(), true, false, "system");

        iProxyAddressFactory proxy = ProxyAddressFactoryFactory.createDirectRepresentation(settings);

        // The http entry comes second in the list, so a lookup that simply took the first entry
        // would return the 8443 proxy here.
        assertEquals("proxy.test:8080", proxy.getProxyAddressAndPort("www.example.test", "http"));
        assertEquals("proxy.test:8443", proxy.getProxyAddressAndPort("www.example.test", "https"));
    }
}
