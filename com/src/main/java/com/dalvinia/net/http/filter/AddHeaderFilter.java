package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

/** Filter that adds a fixed header line ("name: value") to a message.
 */
public class AddHeaderFilter extends BaseFilter implements Serializable {
    static final long serialVersionUID = -6905227320287256838L;

    public AddHeaderFilter(HeaderID header_name, String header_value, int priority) {
        this(header_name.getName(), header_value, priority);
    }
    public AddHeaderFilter(String header_name, String header_value, int priority) {
        // The header line is stored with its trailing CRLF; getDescription strips the last two
        // bytes to show only "name: value".
        _header_bytes = (header_name + ": " + header_value + "\r\n").getBytes();
        _priority = priority;
    }
    /** Determine if this Filter should be applied.
     * This filter always targets an empty region at offset 0.
     * @param original_message the original message we're filtering
     * @return A FilterTarget
     */
    public FilterTarget mapFilter(HttpMessage original_message) {
        FilterTarget target = new FilterTarget();
        target._filter = this;
        target._offset = 0;
        target._length = 0;
        return target;
    }

    /**
     * Returns the complete header line to insert.
     */
    public byte[] resolveFilter(HttpMessage original_message, UserState user_state, NetworkContext net_context, FilterMap map, FilterDataBuffer workspace, FilterTarget target) {
        return _header_bytes;
    }
    /** Returns a chunk describing this type of filter. */
    public CharSequence getDescription() {
        return(TextFactory.getText("AddHeaderFilter.description",
                                   new Object[]{new String(_header_bytes, 0, _header_bytes.length-2)}));
    }
    public boolean isUsing(DataSet ds){
        return(false); // no inputs to mess up
    }
    public int getPriority() { return _priority; }
    /**
     * Segment 1 is the header; validateMessageSegment accepts segments 0 to 2.
     */
    public int getMessageSegment() { return SEGMENT_HEADER; } // base on segment 1 (the header)
    public DataSource convertToDataSource(byte[] original_message_bytes, int header_block_offset, int header_block_length) {
    	return FixedValueSource.createFromPreEncodedHttpHeaderValue(_header_bytes);
	}
    byte[] _header_bytes;
    int _priority;
}
