package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HttpResponse;

/**
 * An HTTP message parser specifically for parsing responses.
 */
public interface HttpResponseParser extends HttpParser 
{
/****************************************************************************
* 
*  P U B L I C   A P I
* 
****************************************************************************/

    /**
     * Returns a copy of the response object. The returned object can be
     * further modified without affecting subsequent parsing.
     * @return an HttpResponse object
     */
    public HttpResponse getResponseCopy();
    
    /**
     * Provides a reference to the HTTP response. Modifying the returned object can affect 
     * subsequent parsing or use of this parser, so direct additions or edits of objects returned 
     * should be avoided, or done only as a temporary operation.
     * @return an HttpResponse object
     */
    public HttpResponse peekResponse();
}
