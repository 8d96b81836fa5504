/*
 * Selects a single header, named by a HeaderID, from an HTTP message. captureText returns that
 * header's canonical value, and capture wraps the same text as bytes, or returns null when the
 * text is null. Equality and hashing depend only on the header ID and the exact class.
 */
package com.dalvinia.net.http.extractor;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.Serializable;

public class HttpHeaderMessageFilter implements HttpMessageFilter, Serializable
{
    public HttpHeaderMessageFilter(HeaderID id)
        {
        _id = id;
        }

    public boolean equals(Object other)
        {
        if (other == null)
            return false;
        // Comparing exact classes means an instance of a subclass is never equal to an instance of
        // this class.
        if (other.getClass() != this.getClass())
            return false;
        HttpHeaderMessageFilter typed_other = (HttpHeaderMessageFilter)other;
        return _id.equals(typed_other._id);
        }

    public int hashCode()
        {
        // Mixing in the class hash keeps hashCode consistent with the class check in equals.
        return _id.hashCode() ^ this.getClass().hashCode();
        }

    public String toString()
        {
        return TextFactory.getText("X_Header", new Object[]{_id.getName()});
        }

    public String uniqueIdentifier()
        {
        // HttpMessageFilters.findFilter matches this string case-insensitively.
        return "Header(" + _id.getName() + ")";
        }

    public boolean requiresContent()
        {
        return false;
        }

    public String captureText(BaseMessage message)
        {
        return message.getHeaders().getCanonicalHeaderValueByID(_id);
        }

    public ByteArrayBuffer capture(BaseMessage message)
        {
        String text = captureText(message);
        if (text == null)
            return null;
        else
            {
            // getBytes with no argument encodes with the platform default charset.
            byte[] byte_data = text.getBytes();
            return new ByteArrayBuffer(byte_data, byte_data.length);
            }
        }

    private final HeaderID _id;
    private static final long serialVersionUID = -7644726465709009686L;
    }
