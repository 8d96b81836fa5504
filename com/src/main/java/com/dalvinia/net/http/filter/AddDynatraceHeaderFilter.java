package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.ByteUtils;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.io.Serializable;

@Deprecated
public class AddDynatraceHeaderFilter extends BaseFilter implements Serializable {
	static final long serialVersionUID = -6905227320287256838L;
	/**
	 * Builds the fixed part of the header value once. With a username source the prefix ends with
	 * ";VU=" and the encoded username follows; without one it ends with CRLF.
	 */
	public AddDynatraceHeaderFilter(String pc, String app, String na, VUStateDataSource username_src) {
		_username_source = username_src;
		StringBuffer buf = new StringBuffer();
        buf.append("PC=");
        buf.append(URLEncoder.encode(pc));
        // The " / " separator is URL encoded like the parts around it, so the finished value holds
        // no raw spaces.
        buf.append(URLEncoder.encode(" / "));
        buf.append(URLEncoder.encode(app));
        buf.append(";NA=");
        buf.append(URLEncoder.encode(na));
        if(_username_source != null) buf.append(";VU=");
        else buf.append(new String(ByteUtils.CRLF));
		_prefix_bytes = buf.toString().getBytes();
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

    /** Produce the replacement bytes for a Filter.
     * @param original_message the original message before it was filtered.
     * @param user_state the state of the virtual user supplying the username.
     * @param net_context the network context.
     * @param map the FilterMap instance containing synchronization data.
     * @param workspace a workspace FilterDataBuffer in which to resolve the replacement.
     * @param target the FilterTarget identifying where the replacement goes.
     * @return The bytes that replace existing bytes in the original message.
     * @throws OutOfDataError when there isn't enough data to resolve the replacement.
     */
	public byte[] resolveFilter(HttpMessage original_message, UserState user_state, NetworkContext net_context, FilterMap map, FilterDataBuffer workspace, FilterTarget target) throws OutOfDataError {
		// The no-username prefix gets the same header name and separator as the username path,
		// and already ends with CRLF.
		if(_username_source == null) {
			return ByteArrayUtils.join(new byte[][]{HeaderID.DYNATRACE.getName().getBytes(),
					HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES,
					_prefix_bytes});
		}
        return ByteArrayUtils.join(new byte[][]{HeaderID.DYNATRACE.getName().getBytes(),
        		HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES,
	            _prefix_bytes,
	            _username_source.getUrlEncodedValue(new ContextualUserStateFacade(user_state)),
	            ByteUtils.CRLF});
	}
	/** Returns a chunk describing this type of filter. */
    public CharSequence getDescription() {
    	return TextFactory.getText("AddDynatraceHeaderFilter.description");
    }
    public boolean isUsing(DataSet ds){
    	return false;	// because the username source is always vu data, there are never dataset references in this filter
    }
	public int getPriority() { return 50; }
	public int getMessageSegment() { return SEGMENT_HEADER; }
    public VUStateDataSource getUsernameSource(){
        return _username_source;
    }
	public DataSource convertToDataSource(byte[] original_message_bytes, int header_block_offset, int header_block_length) {
		if(_username_source == null) {
			return new ByteArrayDataSource<Http>(DataSourceInitializer.upgradeTag(this), ByteArrayUtils.join(new byte[][]{HeaderID.DYNATRACE.getName().getBytes(),
					HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES,
					_prefix_bytes}));
		}
	    // The placeholder only reserves a span whose offset is found and then swapped for the
	    // username source; it must not occur in the prefix, or findSubarray would return the
	    // earlier match.
	    byte[] temp_replace = "<username>".getBytes();
        byte[] header_line = ByteArrayUtils.join(new byte[][]{HeaderID.DYNATRACE.getName().getBytes(),
        		HttpConstants.HEADER_SEPARATOR_PREFERRED_BYTES,
	            _prefix_bytes,
	            temp_replace,
	            ByteUtils.CRLF});
		int temp_replace_offset = ByteArrayUtils.findSubarray(header_line, 0, header_line.length, temp_replace);
		
		return new ByteArrayDataSource<Http>(DataSourceInitializer.upgradeTag(this), header_line)
    		.replaceRegion(
    				temp_replace_offset,
    				temp_replace.length,
    				_username_source,
    				new DataSourceReplacementContext<Http>()
				);
	}
	private VUStateDataSource _username_source;
	byte[] _prefix_bytes;
}
