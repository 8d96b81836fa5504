/*
 * Splits an HTTP request line into method, URI and version tokens by scanning its bytes for runs
 * of whitespace. It records each token's start offset and length in a RequestLineMap, along with
 * the parsed method and version. parseRequestLine drives the scan and passes the method token to
 * parseMethod, which maps it to a known HttpRequestMethod constant or wraps it as a custom method.
 * Each "end" value is a length counted from its begin offset, not an index, and stays -1 when its
 * token is absent.
 */
package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.RequestLineMap;

public class RequestLineParser {
    public static RequestLineMap parseRequestLine(RequestLine requestLine, RequestLineMap map) {
        short method_begin = -1, method_end = -1, uri_begin = -1, uri_end = -1, version_begin = -1, version_end = -1;

        // parse method (first token of message), URI (second), and HTTP version (last)
        // allow a run of whitespace to bound each token
        final byte[] bytes = requestLine.peekBytes();
        // Offsets are held in shorts, so the scan is capped at Short.MAX_VALUE bytes and bytes
        // past that are never examined.
        final short msg_len = (short) Math.min(requestLine.getLengthWithLineTerminators(), Short.MAX_VALUE);
        short i = 0; // index by location in bytes[]
        method_begin = i;
        // skip leading whitespace
        while (i < msg_len && ByteUtils.isWhitespace(bytes[i]))
            method_begin = ++i;
        // find end of method
        while (i < msg_len && !ByteUtils.isWhitespace(bytes[i])) {
            // This is the length so far, not an index: for "GET /a HTTP/1.1" it ends at 3, with
            // method_begin at 0.
            method_end = (short) (i - method_begin + 1);
            i++;
        }
        uri_begin = i;
        // skip whitespace sequence
        while (i < msg_len && ByteUtils.isWhitespace(bytes[i]))
            uri_begin = ++i;
        while (i < msg_len && !ByteUtils.isWhitespace(bytes[i])) {
            // Continuing that example, uri_begin is 4 and uri_end ends at 2.
            uri_end = (short) (i - uri_begin + 1);
            i++;
        }
        version_begin = i;
        while (i < msg_len && ByteUtils.isWhitespace(bytes[i]))
            version_begin = ++i;
        // The version's end is not scanned for. A fixed length of 8 is recorded only when at least
        // 8 bytes remain from version_begin (7 in the example); otherwise version_end stays -1.
        if (bytes.length - version_begin >= 8) {
            // "HTTP/#.#" is exactly 8 characters
            version_end = 8;
        }
        HttpRequestMethod method = parseMethod(bytes, method_begin, method_end);

        // The caller's map is reused when one is given, so it can be refilled; otherwise a new one
        // is allocated.
        RequestLineMap map_final = null;
        if (map == null)
            map_final = new RequestLineMap();
        else {
            map_final = map;
        }
        map_final.setMapping(method_begin, method_end, method, uri_begin, uri_end, version_begin, version_end,
                HttpVersionParser.parseVersion(bytes, version_begin, version_end));
        return map_final;
    }

    /**
     * begin is an offset into data, and end is the token length computed by parseRequestLine.
     */
    public static HttpRequestMethod parseMethod(byte[] data, int begin, int end) {
        if (begin < 0) { // no method: invalid HTTP message
            return HttpRequestMethod.newCustomMethod(new byte[0]);
        }
        // match the known request methods by their first letter
        switch (data[begin]) {
            case 'C':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.CONNECT.getBytes()))
                    return HttpRequestMethod.CONNECT;
                break;
            case 'D':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.DELETE.getBytes()))
                    return HttpRequestMethod.DELETE;
                break;
            case 'G':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.GET.getBytes()))
                    return HttpRequestMethod.GET;
                break;
            case 'H':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.HEAD.getBytes()))
                    return HttpRequestMethod.HEAD;
                break;
            case 'O':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.OPTIONS.getBytes()))
                    return HttpRequestMethod.OPTIONS;
                break;
            // POST and PUT share the first letter 'P', so POST is tried first and PUT second.
            case 'P':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.POST.getBytes()))
                    return HttpRequestMethod.POST;
                else if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.PUT.getBytes()))
                    return HttpRequestMethod.PUT;
                break;
            case 'T':
                if (ByteArrayUtils.equalsSubarray(data, begin, end, HttpRequestMethod.TRACE.getBytes()))
                    return HttpRequestMethod.TRACE;
                break;
        }
        // This is either a custom HTTP method or otherwise invalid. In either eventuality, just take it as is.
        byte[] custom_method = ByteArrayUtils.copy(data, begin, end);
        // A token that matches no known method falls through the switch and is returned as a
        // custom method built from its bytes.
        return HttpRequestMethod.newCustomMethod(custom_method);
    }
}
