package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpBodyFactory;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

public class TestcaseDrivenResponseSource implements DiagnosticResponseSource
{
    public TestcaseDrivenResponseSource(HTTPTestCase httptc)
    {
        // Assumes every child of the test case is a WebPage; the cast fails otherwise.
        int page_count = httptc.getCompositeSize();
        _pages = new Page[page_count];
        for (int i = 0; i < page_count; i++)
        {
            WebPage page = (WebPage)httptc.childAt(i);
            Page diagnostic_page = new Page(page);
            _pages[i] = diagnostic_page;
        }
    }

    // DiagnosticResponseSource
    public void sendResponse(HttpRequest request, BrowserConnectionHandler connection_handler)
    {
        // May be null when nothing matches; the null goes on to the connection handler.
        HttpResponse response = findResponse(request);

        HttpTransaction txn = new HttpTransaction();
        txn.setRequest(request);
        txn.setResponse(response);

        connection_handler.sendResponse(txn);
    }

    private Page[] _pages;

    /**
     * Finds the least-used recorded response whose request matches the given request.
     */
    public synchronized HttpResponse findResponse(HttpRequest request)
    {
        // Matching uses path and query only; host, scheme and port are ignored.
        String path_query = request.getRequestLine().getUrl().getPathQuery();

        HttpTransaction txn = null;
        int least_usage = Integer.MAX_VALUE;
        Page hb_page = null;
        PageElement hb_element = null;
        for (int i = 0; i < _pages.length; i++)
        {
            // Page main transactions match on path and query alone, while elements also require
            // the same method.
            if (_pages[i]._txn.getRequest().getRequestLine().getUrl().getPathQuery().equals(path_query))
            {
                // Strict less-than keeps the earliest candidate on ties, so with equal counts the
                // first in page order wins.
                if (_pages[i]._usage_count < least_usage)
                {
                    txn = _pages[i]._txn;
                    least_usage = _pages[i]._usage_count;
                    hb_page = _pages[i];
                }
            }

            for (int j = 0; j < _pages[i]._elements.length; j++)
            {
                if (_pages[i]._elements[j]._txn.getRequest().getRequestLine().getUrl().getPathQuery().equals(path_query))
                {
                    if (_pages[i]._elements[j]._txn.getRequest().getRequestLine().getMethod().equals(request.getRequestLine().getMethod()))
                    {
                        if (_pages[i]._elements[j]._usage_count < least_usage)
                        {
                            txn = _pages[i]._elements[j]._txn;
                            least_usage = _pages[i]._elements[j]._usage_count;
                            // hb_page and hb_element may both be set; only the one holding the
                            // chosen txn is counted, checked by identity below.
                            hb_element = _pages[i]._elements[j];
                        }
                    }
                }
            }
        }

        HttpResponse response = null;
        if (txn != null)
        {
            response = txn.getResponse();
            
            //
            // make sure the response carries its body if the headers call for one
            //
            checkResponseBody(response);

            if (hb_page != null && txn == hb_page._txn)
                hb_page._usage_count++;
            else if (hb_element != null && txn == hb_element._txn)
                hb_element._usage_count++;
        }

        return response;
    }

    /**
     * If the response has Content-Length header, Content-Type header or Transfer-Encoding header
     *   then there should be a body.  Pull one out of the recorded message if not
     */
    private void checkResponseBody(HttpResponse response)
    {
        //
        // ensure that we have a body if one is required based on headers
        //
        HeaderSet headers = response.getHeaders();
        // Any of these headers is taken to mean a body is expected, even when Content-Length is 0.
        if (headers.findHeaderByID(HeaderID.CONTENT_LENGTH) > -1
                || headers.findHeaderByID(HeaderID.CONTENT_TYPE) > -1
                || headers.findHeaderByID(HeaderID.TRANSFER_ENCODING) > -1)
        {
            MessageBody body = response.getBody();

            //
            //  - if we don't have a body object
            //  - or if the body says it has content, but doesn't actually have any bytes
            // then we should attempt to instantiate the body from the message
            //
            boolean fill_body = false;
            if (body == null)
                fill_body = true;
            else
            {
                //
                // there should be a body, but there isn't - attempt to get it from the parsed out
                //  response message
                //
                if (body.getLength() > 0 && body.peekBytes() == null)
                    fill_body = true;
            }
            if (fill_body)
                HttpBodyFactory.fillMessageBody(response);
        }
    }
}
