package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpRequest;

/**
 * An HTTP message parser specifically for parsing requests.
 */
public interface HttpRequestParser extends HttpParser 
{
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/

    /**
     * Returns a copy of the request object. The returned object can be
     * further modified without affecting subsequent parsing.
     * @return an HttpRequest object
     */
    public HttpRequest getRequestCopy();
    
    /**
     * Provides a reference to the HTTP request. Modifying the returned object can affect 
     * subsequent parsing or use of this parser, so direct additions or edits of objects returned 
     * should be avoided, or done only as a temporary operation.
     * @return an HttpRequest object
     */
    public HttpRequest peekRequest();
}
