package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * Holds the information required to match up a request with a response.
 */
class PendingRequest
{
    /**
     * A request that arrived before its response was ready, held with the connection to answer on.
     */
    PendingRequest(HttpRequest request, BrowserConnectionHandler handler)
    {
        _request = request;
        _handler = handler;
    }
    HttpRequest _request;
    BrowserConnectionHandler _handler;
}
