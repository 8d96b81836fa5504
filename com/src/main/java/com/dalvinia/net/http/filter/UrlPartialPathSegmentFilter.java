/*
 * Narrows a path-segment filter to a sub-range of that segment, shifting the inherited target by a
 * start offset and fixing its length. The value source is the named user-state variable passed to
 * the superclass.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

/**
* Designate a sub portion of a specific path segment to be filtered.
*/
public class UrlPartialPathSegmentFilter
    extends UrlPathSegmentFilter
{
    public UrlPartialPathSegmentFilter( int path_segment,
                                        String variable_name,
                                        int sub_segment_start_offset,
                                        int sub_segment_len,
                                        int priority)
    {
        super(path_segment,variable_name,priority);
        _sub_segment_start = sub_segment_start_offset;
        _sub_segment_length = sub_segment_len;
    }

    @Override
    public FilterTarget mapFilter( HttpMessage msg )
    {
        // The whole-segment target comes from the superclass; e.g. a segment at offset 5 with
        // start 3 and length 4 becomes offset 8, length 4.
        FilterTarget target = super.mapFilter(msg);
        target._offset += _sub_segment_start;
        // The length is replaced outright rather than clipped, so it is not checked against the
        // segment's own length.
        target._length = _sub_segment_length;
        return target;
    }

    @Override
    public CharSequence getDescription()
    {
        return TextFactory.getText("UrlPartialPathSegment.description",
                new Object[]{getPathSegment(),
                             _sub_segment_start,
                             _sub_segment_length,
                             BaseVUDataSource.suggestDataFieldDescriptionFor(this,true) });
    }

    public int getSegmentStartOffset()
    {
        return _sub_segment_start;
    }

    public int getSegmentLength()
    {
        return _sub_segment_length;
    }

    //=========================================================================
    protected final int _sub_segment_start;
    protected final int _sub_segment_length;
    static final long serialVersionUID = 4900694774274949951L;
}
