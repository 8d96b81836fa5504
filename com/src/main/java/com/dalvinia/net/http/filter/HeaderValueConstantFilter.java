/*
 * Forces one header, identified by its HeaderID rather than by position, to a fixed byte value.
 * mapFilter targets that header's value span, or yields null when the message lacks the header.
 * resolveFilter ignores the message and user state and returns the stored bytes. The same bytes
 * back the description and the data source conversion.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DataSet;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.io.Serializable;

public class HeaderValueConstantFilter extends BaseFilter implements Serializable
	{
  	public HeaderValueConstantFilter (HeaderID hdr_id, String val, int priority)
  		{
  		_header_id = hdr_id;
  		// getBytes() uses the platform default charset, and getDescription decodes with that same
  		// default, so the text round-trips. A null value throws NullPointerException here.
  		_value = val.getBytes ();
  		_priority = priority;
  		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FilterTarget mapFilter(HttpMessage httpMsg)
		{
		HeaderSetMap hdrMap = httpMsg.getHeaders().getMap();
		FilterTarget headerFilterTarget = new FilterTarget();
		int hdr_idx = hdrMap.findHeaderIndex (_header_id);
		// A result of -1 means the header is absent, and a null target tells the caller this
		// message has nothing to replace.
		if (hdr_idx == -1)
			return null;
		headerFilterTarget._offset = hdrMap.getHeaderValueIndex(hdr_idx);
		headerFilterTarget._length = hdrMap.getHeaderValueLength(hdr_idx);
		headerFilterTarget._filter = this;
		return headerFilterTarget;
		}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] resolveFilter(HttpMessage origMsg, UserState currState,
				NetworkContext networkContext, FilterMap filterMap,
				FilterDataBuffer tgtData, FilterTarget target)
		{
		// The stored array itself is returned on every call, so a caller that changes it alters
		// the filter's value.
		return _value;
		}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public CharSequence getDescription()
		{
		return TextFactory.getText("HeaderValueConstantFilter.description",
				_header_id, new String (_value));
		}

	/**
	 * {@inheritDoc}
	 */
    @Override
	public int getPriority()
		{
		return _priority;
		}

    /**
	 * {@inheritDoc}
     */
    @Override
	public int getMessageSegment()
    	{
    	return HttpFilter.SEGMENT_HEADER;
    	}

    @Override
    public boolean isUsing(DataSet dataset)
    	{
    	// This filter draws on no data set, because its value is fixed at construction or by
    	// setValue.
    	return false;
    	}

	public HeaderID getHeaderID ()
		{
		return _header_id;
		}


	public byte[] getValue()
		{
		return _value;
		}


	public void setValue(byte[] value)
		{
		_value = value;
		}

/*
 *
 * Data members
 */
	/** the ID of the header to which this filter applies. */
	private HeaderID _header_id;

	/** the value which this filter imposes on that header. */
	private byte[] _value;

	private int _priority;

    /**{@inheritDoc}
     *
     * <br/>Provides a {@link FixedValueSource}.
     */
    @Override
	public DataSource convertToDataSource(byte[] curr_srv_msg, int pos_in_srv_msg, int length_in_srv_msg)
		{
		// The server message arguments are ignored because the value does not depend on any reply.
		return FixedValueSource.createFromPreEncodedHttpHeaderValue(_value);
		}

	/** serial version */
	static final long serialVersionUID = -3063717810252634318L;
	}
