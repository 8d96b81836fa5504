/*
 * Removes one header from outgoing requests by mapping a target over the whole header and
 * resolving it to an empty byte array. If the message lacks the header, mapFilter returns null and
 * nothing is changed. The filter draws on no data set, and its data source is a null source.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/**
* Filter which removes a specific header from all outgoing requests.
*/
public class RemoveHeaderFilter
    extends BaseFilter
    implements Serializable
{
    public RemoveHeaderFilter( HeaderID header_id, int priority )
    {
        _header_id = header_id;
        _priority = priority;
    }

    @Override
    public FilterTarget mapFilter( HttpMessage source_http_message )
    {
        HeaderSetMap headers = source_http_message.getHeaders().getMap();
        // A result of -1 means the header is absent; no target is produced then.
        int header_idx = headers.findHeaderIndex(_header_id);
        if ( header_idx == -1 )
        {
            return null;
        }
        FilterTarget target = new FilterTarget();
        // The span is the header's full start and length rather than just its value, so resolving
        // to empty bytes drops the header line itself.
        target._offset = headers.getHeaderStartIndex(header_idx);
        target._length = headers.getHeaderLength(header_idx);
        target._filter = this;
        return target;
    }

    @Override
    public byte[] resolveFilter( HttpMessage source_http_message,
                                 UserState user_state,
                                 NetworkContext network_context,
                                 FilterMap filter_map,
                                 FilterDataBuffer filter_data_buffer,
                                 FilterTarget target )
    {
        // The same empty result for every message, user and context; no data is consumed.
        return ByteArrayUtils.EMPTY_DATA;
    }

    @Override
    public CharSequence getDescription()
    {
        return TextFactory.getText("RemoveHeaderFilter.description",
                                   new Object[]{_header_id});
    }

    @Override
    public boolean isUsing( DataSet data_set )
    {
        // Always false, since removal needs no parameter data.
        return false;
    }

    @Override
    public int getPriority()
    {
        return _priority;
    }

    @Override
    public int getMessageSegment()
    {
        return SEGMENT_HEADER;  // headers
    }

    public HeaderID getHeaderID()
    {
        return _header_id;
    }

    //=====================================================================
    private final HeaderID _header_id;
    /**
     * Fixed at construction; getPriority returns it unchanged.
     */
    private int _priority;
    @Override
    public DataSource convertToDataSource(byte[] data, int offset, int length)
    {
        // The arguments are ignored; a removed header has no value to convert.
        return FixedValueSource.createNullSource();
    }

    private static final long serialVersionUID = -6084178254087824694L;
}
