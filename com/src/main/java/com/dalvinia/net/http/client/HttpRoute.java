/*
 * Records one candidate route, a URL reached from an outgoing address through given proxy
 * settings, along with the outcome of testing it. A new route starts untested and unsuccessful.
 * Each fail overload and success marks the route tested and stores one kind of evidence, leaving
 * the other evidence fields as they were. RouteFinder also writes these public fields directly.
 */
package com.dalvinia.net.http.client;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpResponse;

import java.net.InetAddress;

public class HttpRoute
{
    public HttpRoute(String url, InetAddress outgoing_address, BrowserProxySettings proxy)
    {
        _url = url;
        _outgoing_address = outgoing_address;
        _proxy = proxy;
        _tested = false;
        _successful = false;
        _error = null;
        _exception = null;
        _response = null;
    }

    public void fail(Exception ex)
    {
        _tested = true;
        _successful = false;
        _exception = ex;
    }

    public void fail(Error e)
    {
        _tested = true;
        _successful = false;
        _error = e;
    }

    /**
     * Keeps a response whose status did not count as success, so the caller can still inspect it.
     */
    public void fail(HttpResponse response)
    {
        _tested = true;
        _successful = false;
        _response = response;
    }

    public void success(HttpResponse response)
    {
        _tested = true;
        _successful = true;
        _response = response;
    }

    public String _url;
    public InetAddress _outgoing_address;
    public BrowserProxySettings _proxy;
    public boolean _tested;
    public boolean _successful;
    public Error _error;
    public Exception _exception;
    public HttpResponse _response;
}
