/*
 * Like the content variant, but the extractor takes the URL from the header named by a HeaderID,
 * then finds the path part by the byte prefix and stores it under the variable name. Equality and
 * hash combine the superclass result with the prefix bytes and the header id.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.extractor.HeaderUrlPartialPathExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.Arrays;

/**
 * {@link Assignment} that reads a variable value from the url of the generating.
 * request of a page containing {@link FieldFacade#getParent() fields}
 * 
 * 
 */

class UrlPathVariableRedirectAssignment
        extends SingleExtractorAssignment
{
    public UrlPathVariableRedirectAssignment(AssignmentSource source, HeaderID header_id, byte[] pattern)
    {
        super(source);
        this._prefix = pattern;
        this._header_id = header_id;
    }

    @Override
    protected HttpExtractor createExtractor(String varname)
    {
        return new HeaderUrlPartialPathExtractor(_header_id, this._prefix, varname);
    }

    @Override
    public boolean equals(Object oth)
    {
        if (this == oth)
        {
            return true;
        }
        if (!super.equals(oth))
        {
            return false;
        }
        if (!(oth instanceof UrlPathVariableRedirectAssignment))
        {
            return false;
        }
        UrlPathVariableRedirectAssignment other = (UrlPathVariableRedirectAssignment) oth;

        // Prefix bytes compare by content and the header id by its own equals; header_id is
        // dereferenced here and in hashCode, so it must not be null.
        return Arrays.equals(this._prefix, other._prefix) && this._header_id.equals(other._header_id);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ _header_id.hashCode() ^ Arrays.hashCode(_prefix);
    }

    private final HeaderID _header_id;
    private final byte[] _prefix;
}
