/*
 * Transforms a field's value bytes by running them through the given URL encoder. Two instances
 * are equal only when field, class and encoder all match, and the hash mixes all three.
 */
package com.aldelix.param;

import com.aldelix.util.URLEncoder;

class UrlEncodeTransformation extends ValueTransformation
{
    final URLEncoder _encoder;

    public UrlEncodeTransformation(String field, URLEncoder encoder)
    {
        super(field);
        if (encoder == null) throw new NullPointerException("encoder");
        _encoder = encoder;
    }

    public byte[] transform(byte[] buffer) { return _encoder.toEncodedForm(buffer); }

    public boolean equals(Object obj)
    {
        // super.equals has already checked that obj has this exact class, so the cast cannot fail
        // here.
        return super.equals(obj) && _encoder.equals(((UrlEncodeTransformation)obj)._encoder);
    }

    public int hashCode() { return super.hashCode() ^ _encoder.hashCode(); }
}
