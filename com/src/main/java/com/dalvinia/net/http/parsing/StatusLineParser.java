package com.dalvinia.net.http.parsing;

import com.aldelix.util.ByteUtils;
import com.dalvinia.net.http.StatusLine;
import com.dalvinia.net.http.StatusLineMap;

public class StatusLineParser {
    /**
     * Splits a status line into version, status code and reason, writing into the given map or a
     * new one when null.
     */
    public static StatusLineMap parseStatusLine(StatusLine statusLine, StatusLineMap map) {
        short method_begin = -1, method_end = -1, uri_begin = -1, uri_end = -1, version_begin = -1, version_end = -1;

        // parse version of message (first token of message), status code (second token), and reason (rest of line)
        final byte[] bytes = statusLine.peekBytes();
        short i = 0;
        final int msg_len = statusLine.getLengthWithLineTerminators();


        method_begin = i;
        // skip whitespace
        while (i < msg_len && ByteUtils.isWhitespace(bytes[i]))
            method_begin = ++i;
        // find end of method
        while (i < msg_len && !ByteUtils.isWhitespace(bytes[i])) {
            // As in the request parser, the *_end values are lengths counted from each *_begin,
            // and they stay -1 when a token is missing.
            method_end = (short) (i - method_begin + 1);
            i++;
        }

        uri_begin = i;
        // skip whitespace sequence
        while (i < msg_len && ByteUtils.isWhitespace(bytes[i]))
            uri_begin = ++i;

        while (i < msg_len && !ByteUtils.isWhitespace(bytes[i])) {
            uri_end = (short) (i - uri_begin + 1);
            i++;
        }

        version_begin = i;
        while (i < msg_len && ByteUtils.isWhitespace(bytes[i]))
            version_begin = ++i;

        // The reason runs up to the first line terminator, not the next whitespace, so it may hold
        // spaces: "Not Found" gives length 9.
        while (i < msg_len && !ByteUtils.isLineTerminator(bytes[i])) {
            version_end = (short) (i - version_begin + 1);
            i++;
        }

        StatusLineMap map_final = null;
        if (map == null)
            map_final = new StatusLineMap();
        else {
            map_final = map;
        }
        // In an HTTP response, the status code is in the second token, and the reason ("OK", etc.) follows.
        // Fit it into our naming scheme with "method_*" (for version), "uri_*" (for status code), and
        // "version_*" (for reason).
        map_final.setMapping(method_begin, method_end, HttpVersionParser.parseVersion(bytes, method_begin, method_end),
                uri_begin, uri_end, version_begin, version_end);

        return map_final;
    }
}
