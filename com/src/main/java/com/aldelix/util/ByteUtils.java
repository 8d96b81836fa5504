package com.aldelix.util;

/**
 * Tests on single bytes of protocol text (ASCII), and the byte constants that go with them.
 */
public class ByteUtils
{
    /** Carriage return and line feed, the line terminator of HTTP. */
    public static final byte[] CRLF = { '\r', '\n' };

    /**
     * Space, tab, line feed, vertical tab, form feed or carriage return: the ASCII characters
     * that {@link Character#isWhitespace(char)} accepts.
     */
    public static boolean isWhitespace(byte b)
    {
        // 0x0B is the vertical tab, which has no Java escape.
        return b == ' ' || b == '\t' || b == '\n' || b == 0x0B || b == '\f' || b == '\r';
    }

    /**
     * Space or tab, the whitespace allowed inside a header line (LWS without the line fold).
     */
    public static boolean isLinearWhitespace(byte b)
    {
        // Line terminators are excluded; isLineTerminator tests for those.
        return b == ' ' || b == '\t';
    }

    /**
     * Carriage return or line feed.
     */
    public static boolean isLineTerminator(byte b)
    {
        // Either byte alone counts, so a bare LF is found as well as CRLF.
        return b == '\r' || b == '\n';
    }

    /**
     * A double or a single quote.
     */
    public static boolean isQuote(byte b)
    {
        return b == '"' || b == '\'';
    }
}
