/*
 * Fixed filters that select parts of an HTTP message: the body, the header block, the start line,
 * all three, or the start line with the headers. The two composite constants delegate to the
 * static varargs capture and captureText. These join the parts in the order start line, headers,
 * content and skip any null part. The static helpers build a list of every constant plus one
 * HttpHeaderMessageFilter per listed response header. findFilter searches that list by identifier,
 * and getAllFilters(response) keeps only the filters that yield text for a given response.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.util.ByteArrayBuffer;

import java.util.ArrayList;
import java.util.List;

public enum HttpMessageFilters implements HttpMessageFilter
{
    /**
     * NOT_CONTENT selects the start line and the headers together; EVERYTHING adds the body.
     */
    CONTENT, HEADERS, START_LINE, EVERYTHING, NOT_CONTENT;

    public String uniqueIdentifier()
        {
        // super.toString gives the constant name, such as "CONTENT". This stays stable as an
        // identifier while toString is overridden to return a display label.
        return super.toString();
        }

    public String toString()
        {
        // Each constant maps to a localized label from TextFactory.
        switch (this)
            {
        case CONTENT   : return TextFactory.getText("Content");
        case START_LINE: return TextFactory.getText("Start_Line");
        case HEADERS   : return TextFactory.getText("Headers");
        case EVERYTHING: return TextFactory.getText("Everything");
        case NOT_CONTENT: return TextFactory.getText("Start_Line_and_Headers");
        // Reached only if a constant is added without a matching case.
        default        : throw new UnsupportedOperationException("Unreachable code?");
            }
        }

    public ByteArrayBuffer capture(BaseMessage response)
        {
        ByteArrayBuffer data_out;
        switch (this)
            {
        case CONTENT   : 
            {
            data_out = response.getContent();
            }
            break;
        case START_LINE:
            {
            // The line terminators are kept, so concatenating the start line with the headers
            // keeps the line break between them.
            data_out = response.getStartLine().getBytesWithLineTerminators();
            }
            break;
        case HEADERS   :
            {
            // The header bytes are wrapped, with the header set's length used as the data length.
            data_out = new ByteArrayBuffer(response.getHeaders().peekBytes(), response.getHeaders().getLength());
            }
            break;
        case EVERYTHING: 
            // The parts are appended into a new buffer in the order they are listed.
            return capture(response, START_LINE, HEADERS, CONTENT);
        case NOT_CONTENT:
            return capture(response, START_LINE, HEADERS);
        default        : throw new UnsupportedOperationException("Unreachable code?");
            }
        return data_out;
        }

    public String captureText(BaseMessage response)
        {
        String string_out;
        switch (this)
            {
        case CONTENT   : string_out = response.getTextContent(); break;
        // The start line text comes from the toString of the same byte buffer that capture
        // returns.
        case START_LINE: string_out = response.getStartLine().getBytesWithLineTerminators().toString(); break;
        case HEADERS   : string_out = response.getHeaders().toString(); break;
        case EVERYTHING: return captureText(response, START_LINE, HEADERS, CONTENT);
        case NOT_CONTENT: return captureText(response, START_LINE, HEADERS);
        default        : throw new UnsupportedOperationException("Unreachable code?");
            }
        return string_out;
        }

    public boolean requiresContent()
        {
        // Only CONTENT and EVERYTHING read the body; START_LINE, HEADERS and NOT_CONTENT work on
        // messages stored without content.
        return this == CONTENT || this == EVERYTHING;
        }

    public static HttpMessageFilter headerFilter(HeaderID id)
        {
        return new HttpHeaderMessageFilter(id);
        }

    /**
     * Offers only the filters that produce text for this response. A header filter whose
     * captureText returns null is left out. The composite constants always pass, because the
     * static captureText returns a string even when empty.
     */
    public static List<HttpMessageFilter> getAllFilters(HttpResponse response)
        {
        List<HttpMessageFilter> filters_out = new ArrayList<HttpMessageFilter>();
        for (HttpMessageFilter filter: getAllFilters())
            {
            if (filter.captureText(response) != null)
                {
                filters_out.add(filter);
                }
            }
        return filters_out;
        }

    /**
     * Find a filter given its identifying string.
     * @param id the identifying string of the desired filter
     * @return the filter
     * @throws IllegalArgumentException if the identifier isn't understood
     */
    public static HttpMessageFilter findFilter(String id)
        {
        // Linear search in list order, returning the first identifier that matches without regard
        // to case, e.g. "content" finds CONTENT.
        for (HttpMessageFilter filter: getAllFilters())
            {
            if (filter.uniqueIdentifier().equalsIgnoreCase(id))
                    return filter;
            }
        // An unknown identifier is an error rather than a null result.
        throw new IllegalArgumentException("Can't recognize: " + id);
        }

    /**
     * Builds a fresh list on every call: the enum constants first, in declaration order, then the
     * header filters in the order added. That order is the search order of findFilter and the
     * order of the filtered list.
     */
    private static List<HttpMessageFilter> getAllFilters()
        {
        List<HttpMessageFilter> filters_out = new ArrayList<HttpMessageFilter>();
        HttpMessageFilters[] filters = HttpMessageFilters.values();
        for (HttpMessageFilters filter: filters)
            filters_out.add(filter);
        filters_out.add(headerFilter(HeaderID.AGE));
        filters_out.add(headerFilter(HeaderID.ALLOW));
        filters_out.add(headerFilter(HeaderID.CACHE_CONTROL));
        filters_out.add(headerFilter(HeaderID.CONNECTION));
        filters_out.add(headerFilter(HeaderID.CONTENT_DISPOSITION));
        filters_out.add(headerFilter(HeaderID.CONTENT_ENCODING));
        filters_out.add(headerFilter(HeaderID.CONTENT_LANGUAGE));
        filters_out.add(headerFilter(HeaderID.CONTENT_LENGTH));
        filters_out.add(headerFilter(HeaderID.CONTENT_LOCATION));
        filters_out.add(headerFilter(HeaderID.CONTENT_MD5));
        filters_out.add(headerFilter(HeaderID.CONTENT_RANGE));
        filters_out.add(headerFilter(HeaderID.CONTENT_TYPE));
        filters_out.add(headerFilter(HeaderID.DATE));
        filters_out.add(headerFilter(HeaderID.ETAG));
        filters_out.add(headerFilter(HeaderID.EXPECT));
        filters_out.add(headerFilter(HeaderID.KEEP_ALIVE));
        filters_out.add(headerFilter(HeaderID.LAST_MODIFIED));
        filters_out.add(headerFilter(HeaderID.LOCATION));
        filters_out.add(headerFilter(HeaderID.PRAGMA));
        filters_out.add(headerFilter(HeaderID.PROXY_AGENT));
        filters_out.add(headerFilter(HeaderID.PROXY_AUTHENTICATE));
        filters_out.add(headerFilter(HeaderID.PROXY_CONNECTION));
        filters_out.add(headerFilter(HeaderID.RETRY_AFTER));
        filters_out.add(headerFilter(HeaderID.SERVER));
        filters_out.add(headerFilter(HeaderID.SET_COOKIE));
        filters_out.add(headerFilter(HeaderID.TRANSFER_ENCODING));
        filters_out.add(headerFilter(HeaderID.UPGRADE));
        filters_out.add(headerFilter(HeaderID.VARY));
        filters_out.add(headerFilter(HeaderID.VIA));
        filters_out.add(headerFilter(HeaderID.WARNING));
        filters_out.add(headerFilter(HeaderID.WWW_AUTHENTICATE));
        return filters_out;
        }

    /**
     * Appends each non-null part's bytes, up to its data length, into a new buffer. With no
     * filters, or only null parts, the result is an empty buffer, never null.
     */
    public static ByteArrayBuffer capture(BaseMessage response, HttpMessageFilter... filters)
        {
        final ByteArrayBuffer data_out = new ByteArrayBuffer();
        for (HttpMessageFilter filter: filters)
            {
            ByteArrayBuffer filter_data = filter.capture(response);
            if (filter_data != null)
                data_out.addBytes(filter_data.peekByteArray(), 0, filter_data.getDataLength());
            }
        return data_out;
        }

    /**
     * Concatenates the text of each non-null part and returns an empty string when nothing is
     * captured.
     */
    public static String captureText(BaseMessage response, HttpMessageFilter... filters)
        {
        StringBuilder data_out = new StringBuilder();
        for (HttpMessageFilter filter: filters)
            {
            String filter_data = filter.captureText(response);
            if (filter_data != null)
                data_out.append(filter_data);
            }
        return data_out.toString();
        }
    }
