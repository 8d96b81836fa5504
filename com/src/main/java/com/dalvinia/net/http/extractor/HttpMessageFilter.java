/*
 * Selects part of an HTTP message as text or as bytes, names itself with an identifier, and
 * reports whether it needs the message body.
 */
package com.dalvinia.net.http.extractor;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.util.ByteArrayBuffer;

public interface HttpMessageFilter
{
    public String uniqueIdentifier();

    public String captureText(BaseMessage response);

    public ByteArrayBuffer capture(BaseMessage response);

    public boolean requiresContent();
}
