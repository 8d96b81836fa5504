/*
 * Funnels both entry points, extractData for extractors and processTransaction for transaction
 * processing, into the one abstract extractCookies call, handing it the cookie jar held by the
 * user state so each subclass stores response cookies the same way. The assembler passes through
 * unchanged, so subclasses can use the inherited domain helpers, which fall back to the Host
 * header when it is null.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.net.CookieJar;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;

public abstract class AbstractCookieProcessor extends AbstractCookieExtractor implements TransactionProcessor
{
    private static final long serialVersionUID = 5820225802601580199L;

    /**
     * @param request
     * @param response
     * @param jar
     * @param assembler used to determine how the request was configured, or null for a raw URL. 
     */
    public abstract void extractCookies(HttpRequest request, HttpResponse response, CookieJar jar, DataSourceAssembler assembler);

    /** {@inheritDoc} */
    public int getPriorityClass()
    {
        return 0;
    }

    /** {@inheritDoc} */
    public void extractData(HttpRequest request,
                            HttpResponse response,
                            UserState state,
                            DataSourceAssembler assembler)
    {
        // The jar comes from the user state, so extracted cookies persist across that user's later
        // requests.
        extractCookies(request, response, state.getCookieJar(), assembler);
    }

    /** {@inheritDoc} */
    public boolean processTransaction(HttpTransaction transaction, 
                                      HttpResponse response,
                                      UserState state,
                                      ServerConnectionHandler thread,
                                      VirtualUser user,
                                      DataSourceAssembler assembler) 
    {
        // The connection handler and virtual user go unused; only the transaction's request, the
        // response and the state's jar reach extractCookies.
        extractCookies(transaction.getRequest(), response, state.getCookieJar(), assembler);
        return false; 
    }
}
