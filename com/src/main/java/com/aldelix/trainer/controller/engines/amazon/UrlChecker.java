/*
 * Checks whether a plain URL answers by sending one HEAD request through the default proxy
 * configuration with a 15-second socket timeout, then maps the response class to PRESENT, MISSING
 * or UNKNOWN. Any exception while building or sending the request is logged and turned into
 * UNKNOWN, so check reports it as a result instead of throwing it. getUrl just returns the URL the
 * checker was built with.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.aldelix.trainer.recorder.HttpTypeClassifier;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.net.URL;
import java.util.concurrent.TimeUnit;

class UrlChecker implements IUrlChecker
{
    public UrlChecker(URL url)
    {
        _url = url;
    }
    
    public URL getUrl()
    {
        return _url;
    }
    
    public CheckResult check()
    {
        try
        {
            // The same selector configures the connection and also decides, below, whether this
            // URL goes through a proxy.
            iProxyAddressFactory proxy_selector = ProxyAddressFactoryFactory.createDefault();
            NetworkContext target = new NetworkContext(proxy_selector);
            target.setSocketTimeout(15,TimeUnit.SECONDS); // be kind and don't over do it.

            final String url_string = _url.toExternalForm();
            final boolean secure = "https".equalsIgnoreCase(_url.getProtocol());
            // Counted as proxied when the selector returns an address for this host and URL.
            final boolean proxied = (proxy_selector.getProxyAddressAndPort(_url.getHost(),url_string) != null);
            final HttpTransaction transaction = new HttpTransaction();
            transaction.setSecure(secure);
            // The flag given to createHEAD is true only for a proxied plain-http URL; HTTPS
            // requests always get false.
            transaction.setRequest(HttpRequestFactory.createHEAD(url_string,proxied & !secure));

            final Transactor transactor = new Transactor(target);
            try
            {
                transactor.execute(transaction);
                return evaluateResponse(transactor);
            }
            finally
            {
                // Disposed in finally, so the transactor is released even when execute or
                // evaluateResponse throws.
                transactor.dispose();
            }
        }
        catch (Exception e)
        {
            Debug.log.out("UrlChecker.check - internal error, leaving undefined:",e);
            return CheckResult.UNKNOWN;
        }
    }

    private static CheckResult evaluateResponse(Transactor transactor)
    {
        // A transport error gives UNKNOWN rather than MISSING, so a network failure is not
        // mistaken for an absent resource.
        if (transactor.getError() != null) // is there more we can learn here?
            return CheckResult.UNKNOWN;

        final HttpResponse response = transactor.getResponse();

        // Switches on the response class from HttpTypeClassifier: class 200 means PRESENT, class
        // 400 means MISSING except for 407, where the proxy refused and nothing is known about the
        // target, and any other class is UNKNOWN. For example, 404 gives MISSING and 407 gives
        // UNKNOWN.
        switch (HttpTypeClassifier.getResponseType(response))
        {
        case 200: // successful response
            return CheckResult.PRESENT;

        case 400: // client error response
            if (response.getStatusLine().getStatusCode() == 407) // "Proxy Authentication Required"
                return CheckResult.UNKNOWN;
            return CheckResult.MISSING;

        default:
            return CheckResult.UNKNOWN;
        }
    }
    
    private final URL _url;
}
