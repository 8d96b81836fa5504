/*
 * Assignment whose extractor reads a variable from part of a URL path, located by a byte prefix
 * stored at construction and passed with the variable name to ContentUrlPartialPathExtractor.
 * Equality adds the prefix bytes to the superclass test.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.ContentUrlPartialPathExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;

import java.util.Arrays;

/**
 * {@link Assignment} that reads a variable value from the url of the generating.
 * request of a page containing {@link FieldFacade#getParent() fields}
 * 
 * 
 */

class UrlPathVariableContentAssignment
        extends SingleExtractorAssignment
{
    public UrlPathVariableContentAssignment(AssignmentSource source, byte[] pattern)
    {
        super(source);
        this._prefix = pattern;
    }

    @Override
    protected HttpExtractor createExtractor(String varname)
    {
        return new ContentUrlPartialPathExtractor(this._prefix, varname);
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
        if (!(oth instanceof UrlPathVariableContentAssignment))
        {
            return false;
        }
        UrlPathVariableContentAssignment other = (UrlPathVariableContentAssignment) oth;

        // Content comparison, so distinct arrays with the same bytes are equal, in step with
        // Arrays.hashCode in hashCode.
        return Arrays.equals(this._prefix, other._prefix);
    }

    @Override
    public int hashCode()
    {
        return super.hashCode() ^ Arrays.hashCode(_prefix);
    }

    private final byte[] _prefix;
}
