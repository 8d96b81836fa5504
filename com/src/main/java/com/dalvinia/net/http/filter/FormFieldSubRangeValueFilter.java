package com.dalvinia.net.http.filter;

import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.util.Coordinates1D;

/**
 * Replaces a subrange of a parsed <code>form-urlencoded</code> variable.  If the requested subrange
 * does not fit in the available range, causes no replacement.
 */
public class FormFieldSubRangeValueFilter
extends FormFieldFilter
{
//CONSTRUCTOR
	public FormFieldSubRangeValueFilter(
		int field, String fieldName, String variableName, int priority, int offset, int length)
	{	super(field, fieldName, variableName, priority);
		// constrain ranges to positive values
		if((offset|length)<0)
			throw new IllegalArgumentException();
		_offset=offset;
		_length=length;
	}
	public FormFieldSubRangeValueFilter(
		int field, String fieldName, ParamID id, int priority, int offset, int length)
	{	super(field, fieldName, id, priority);
		// constrain ranges to positive values
		if((offset|length)<0)
			throw new IllegalArgumentException();
		_offset=offset;
		_length=length;
	}
	public FormFieldSubRangeValueFilter(
		int field, String fieldName, VUStateDataSource source, int priority, int offset, int length
	)
	{	super(field, fieldName, source, priority);
		// constrain ranges to positive values
		if((offset|length)<0)
			throw new IllegalArgumentException();
		_offset=offset;
		_length=length;
	}

//FILTER FACE
	@Override
	public FilterTarget mapFilter(HttpMessage message)
	{	FilterTarget result=super.mapFilter(message);
		// No target from the parent means the field was missing, so there is no subrange to
		// narrow.
		if(result==null)
			return result;
		// apply, check requested range to existing range
		int req_start=result._offset+_offset, req_span=_length;
		// A range that overruns the field causes no replacement instead of writing past the value.
		if(!Coordinates1D.canRangeContainRange(result._offset, result._length, req_start, req_span))
		{	Debug.log.out("FormFieldSubRangeValueFilter - attempted to filter subrange "
				+ "off="+_offset+", len="+_length+" "
				+ "into field of dimensions "
				+ "off="+result._offset+", "
				+ "len="+result._length);
			return null;
		}
		// REPLACE ONLY THAT SPECIFIED RANGE
		result._offset=req_start;
		result._length=req_span;
		return result;
	}

//ACCESSORS
	public int getOffsetFromField()
	{ return _offset;
	}
	public int getLengthOfFilter()
	{ return _length;
	}

	
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.filter.Filter#getDescription()
	 */
	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("FormFieldSubRangeValueFilter.description",
			new Object[]{
				getFieldName(),
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, isResultUrlEncoded()),
				_offset,
				_length
			});
	}
	
//MEMBERS
	protected final int _offset;
	protected final int _length;
	private static final long serialVersionUID=325302101286976894L;
}
