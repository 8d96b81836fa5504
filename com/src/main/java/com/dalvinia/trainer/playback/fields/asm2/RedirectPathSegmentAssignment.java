package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RedirectPathSegmentExtractor;

/**
 * Assignment identified by the segment index of the redirect path, so equal indexes from the same
 * source are equal.
 */
class RedirectPathSegmentAssignment extends SingleExtractorAssignment
{

    /**
     * This assignment handles redirects with path segment redirects.
     * The only thing it cares about is the location and the variable name, and it will map the location field value
     * to it's replace segment.
     * @param source -   Where we are redirecting from
     * @param segment_index - The segment to replace with the variable
     */
    RedirectPathSegmentAssignment(AssignmentSource source, int segment_index)
    {
        super(source);
        this._segment_index = segment_index;
    }

    protected HttpExtractor createExtractor(String variable_name)
    {
        return new RedirectPathSegmentExtractor(this._segment_index, variable_name);
    }

    public boolean equals(Object obj)
    {
        if(this == obj)
            return true;
        if(!super.equals(obj))
            return false;
        // The cast relies on super.equals having already rejected objects of other classes;
        // without that, a foreign type would throw ClassCastException.
        RedirectPathSegmentAssignment rhs = (RedirectPathSegmentAssignment)obj;
        return _segment_index == rhs._segment_index;
    }

    public int hashCode()
    {
        // The hash sums the parent hash and the index, which agrees with equals since both compare
        // the index.
        return super.hashCode() + _segment_index;
    }
    
    private final int _segment_index;   
}
