/*
 * Ties a field to the query parameter at a fixed index of a redirect's Location URL.
 * createExtractor hands that index to a RedirectQueryParameterExtractor, and equals and hashCode
 * add the index to what the base class compares.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectQueryParameterExtractor;

class RedirectAssignment extends SingleExtractorAssignment
{
    public RedirectAssignment(AssignmentSource source, int param_index)
    {
        super(source);
        this._param_index = param_index;
    }

    protected HttpExtractor createExtractor(String variable_name)
    {
        return new RedirectQueryParameterExtractor(this._param_index, variable_name);
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!super.equals(obj))
            return false;
        RedirectAssignment rhs = (RedirectAssignment)obj;
        return _param_index == rhs._param_index;
    }

    public int hashCode()
    {
        // Adding the index keeps hashes equal for equal objects, since equals also requires the
        // same index.
        return super.hashCode() + _param_index;
    }
    
    private final int _param_index;   
}
