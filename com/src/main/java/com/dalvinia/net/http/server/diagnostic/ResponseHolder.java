package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Holds a finished response together with its request
 */
class ResponseHolder
{
    /**
     * A response that became available before the matching request arrived.
     */
    ResponseHolder(HttpRequest request, HttpResponse response)
    {
        _request = request;
        _response = response;
    }
    HttpRequest _request;
    HttpResponse _response;
}
