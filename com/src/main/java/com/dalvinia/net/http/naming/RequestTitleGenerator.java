/*
 * Builds a fallback title from the request URL, and from the response's content type when the URL
 * gives no file name.
 */
package com.dalvinia.net.http.naming;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.MimeTypeMap;

public class RequestTitleGenerator implements HttpTitleExtractor
{
    @Override
    public String extractTitle(HttpTransaction txn, boolean pageTitle)
    {
        HttpUrl httpUrl = new HttpUrl(txn.getRequest().getFullURL(txn.isSecure()));
        return getTitle(httpUrl, txn.getResponse(), pageTitle);
    }

    public static String getTitle(HttpUrl httpUrl, HttpResponse response, boolean pageTitle)

    {
        String retval = httpUrl.getLastPathSegment();
        if(retval==null) {
            // get hostname for title
            return "("+httpUrl.getHost()+")";
        }
        int scIndex = retval.lastIndexOf(';');
        // Cuts the segment at its last ';', so "a.jsp;x=1" becomes "a.jsp"; a ';' at index 0 is
        // left in place.
        if(scIndex>0)
            retval = retval.substring(0, scIndex);
        // A dot marks a file-like name, which is used as is.
        if(retval.indexOf('.')>=0) {
            return retval;
        }
        if(pageTitle)
            return HttpTransaction.PAGE_TITLE;
        else
        {
            if(response != null)
            {
                // For non-page titles, the MIME category from Content-Type gives "<category>", or
                // the host in parentheses when no category is known.
                String mime_type = MimeTypeMap.getMimeTypeFromContentTypeHeader(response.getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE));
                String mime_category = MimeTypeMap.getMimeCategory(mime_type);
                if(mime_category == null) {
                    String host = httpUrl.getHost();
                    return "("+host+")";
                }
                else {
                    return "<"+mime_category+">";
                }
            }
        }
        // Without a response, the bare segment with no dot is returned.
        return retval;
    }
}
