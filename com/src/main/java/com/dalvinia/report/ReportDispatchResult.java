package com.dalvinia.report;

import java.io.OutputStream;

/**
 * What the ReportManager answers a report request with: content of a type, written to a stream.
 */
public abstract class ReportDispatchResult
{
    /** A name for the content (informational). */
    public abstract String getName();

    /** The MIME type of the content, without parameters. */
    public abstract String getMimeType();

    /** The value of the Content-Type header; the MIME type unless the content names a charset. */
    public String getContentType()
    {
        // No charset by default. A subclass whose text has a known encoding overrides this, e.g.
        // to return "text/html; charset=UTF-8".
        return getMimeType();
    }

    /** Writes the content; the stream is left open. */
    public abstract void writeContent(OutputStream os) throws Exception;
}
