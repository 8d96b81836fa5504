/*
 * Targets the query parameter at a fixed index of the redirect Location URL, like
 * RedirectAssignment. The difference is that its extractor has value-only extraction switched off.
 * Equality adds an explicit type check and the index on top of the base class comparison.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectQueryParameterExtractor;

class RedirectNamelessQueryParameterAssignment extends SingleExtractorAssignment
{
    RedirectNamelessQueryParameterAssignment(AssignmentSource source,int param_index)
    {
        super(source);
        this._param_index = param_index;
    }

    protected HttpExtractor createExtractor(String variable_name)
    {
        RedirectQueryParameterExtractor rqpe = new RedirectQueryParameterExtractor(this._param_index, variable_name);
        // With value-only extraction off, the extractor can take more than the part after "=".
        rqpe.setExtractValueOnly(false);
        return rqpe;
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(!super.equals(o))
            return false;
        // Rejects other types before the cast below, even if the base comparison passed.
        if(!(o instanceof RedirectNamelessQueryParameterAssignment))
            return false;
        RedirectNamelessQueryParameterAssignment rhs = (RedirectNamelessQueryParameterAssignment)o;
        return this._param_index == rhs._param_index;
    }

    public int hashCode()
    {
        // Index added to the base hash, matching the extra index check in equals.
        return super.hashCode() + _param_index;
    }

    private final int _param_index;
}
