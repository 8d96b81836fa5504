/*
 * Turns a UrlAssemblyRequest into an HTTPTestCase by issuing a GET for each URL, in request order,
 * and storing each request with its response as one single-transaction WebPage. Each fetch blocks
 * before the next one starts.
 */
package com.aldelix.trainer.model.urlasm;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;

import java.net.URL;
import java.util.UUID;

/**
 * Builds a testcase from a UrlAssemblyRequest.
 *
 */
public class UrlAssembler {
    
    public static HTTPTestCase createTestcaseFromURLs(UrlAssemblyRequest request) {
        // A random UUID serves as the first name; UrlListTestcaseBuilder replaces it with setName.
        HTTPTestCase httptc = new HTTPTestCase(UUID.randomUUID().toString());
        for (URL url : request) {
            HttpTransaction trx = new HttpTransaction();
            trx.setRequest(HttpRequestFactory.createGET(url.toString()));
            trx.setSecure("https".equals(url.getProtocol()));
            Transactor transactor = new Transactor(new NetworkContext(ProxyAddressFactoryFactory.createDefault()));
            transactor.execute(trx);
            trx.setResponse(transactor.getResponse());
            httptc.add(new WebPage(trx));
        }
        return httptc;
    }
}
