package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

import java.io.Serializable;

/**
 * Replaces a subrange of a form-encoded field value with data from a VU state.
 */
public class FormFieldPartialValueFilter
extends BaseFilter
implements Serializable, FormFilter
{
// CONSTRUCTION
	/** 
	 * Construct a filter to replace the part of a form field's value that matches
	 * <i>replace_content</i> with the content of a user variable.
	 */
	public FormFieldPartialValueFilter(
		final int field, 
		final String variableName,
		final byte[] replace_content,
		final int priority)
	{
		// The field is located only by index, and the dynamic segment is matched by its bytes.
		_field=field;
		_variable_name=variableName;
		_replace_content=replace_content;
		_priority=priority;
	}
	
//FilterFactory FACE
	@Override
	public FilterTarget mapFilter(final HttpMessage message)
	{
		FilterTarget result=new FilterTarget();
		result._filter=this;

		final BodyFieldMap map=BodyFieldMap.getMap(message);
		// Only the upper bound is checked against the number of fields.
		if(_field>=map.getNumberFields())
			return null; // index bounds-check
		result._offset=map.getFieldValueStart(_field);
		result._length=map.getFieldValueLength(_field);
		// find the subrange to replace
		final int start_replace=ByteArrayUtils.findSubarray(message.getContent().peekByteArray(),result._offset, result._length, _replace_content);
		
		// Returns null, so no replacement happens, when the recorded segment no longer appears in
		// the value.
		if(start_replace<0)
			return null; // can't find the subrange inside the field
		// only replace subrange inside the field
		result._length=Math.min(
			_replace_content.length, 						// desired length
			(result._offset+result._length)-start_replace);	// available length
		result._offset=start_replace;
		
		// Stored for resolveFilter, which reads it to decide whether to fetch the encoded
		// variable.
		_encoding_required=map.requiresUrlEncoding(_field);
		return result;
	}


	@Override
	public byte[] resolveFilter(
		final HttpMessage thisMessage,
		final UserState state,
		final NetworkContext client,
		final FilterMap availableFilters,
		final FilterDataBuffer available_data,
		final FilterTarget target)
	throws OutOfDataError
	{
		// LOOK IT UP
		final byte[] replacement;
		// The encoded form is used when the field needs URL encoding, so the inserted bytes match
		// the field's format.
		if(_encoding_required)
		{	replacement=state.getEncodedVariable(_variable_name);
		}
		else
		{	replacement=state.getVariable(_variable_name);
		}
		// SHOW IT
		if(_debug_show_filtration)
		{
			// The log prefix names FormFieldFilter, not this class.
			Debug.log.out("FormFieldFilter.resolveFilter(): form field #"+_field+
				" with "+new String(replacement)
				+" from "+_variable_name
				+"\n  in: "+thisMessage.getStartLine()
				);
		}
		return replacement;
	}

//DESCRIBING METHODS
	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("FormFieldPartialValueFilter.description",
			new Object[]{
				new String(_replace_content),
				_field,
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, _encoding_required)
			});
	}

	public int getFieldIndex()
	{	return _field;
	}
	public void setFieldIndex(int field)
	{	_field=field;
	}
	
	public String getVariableName()
	{	return _variable_name;
	}

//INTERNALS
	private int _field;
	private final String _variable_name;
	private final int _priority;
	private final byte[] _replace_content; // substring to be replaced with dynamic data
	private boolean _encoding_required;
	private static final long serialVersionUID=-7597382882416874751L;

//FILTER HANDLING
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.filter.MessageFilter#getPriority()
	 */
	@Override
	public int getPriority()
	{
		return _priority;
	}
	
	/** FORM = 2 */
	@Override
	public int getMessageSegment()
	{
		return SEGMENT_BODY;
	}
	@Override
	public String toString()
	{	return "FormFieldPartialValueFilter, "+getSuperString();
	}
	@Override
	public String getSuperString()
	{	StringBuilder b=new StringBuilder(80);
		b.append("replace form field ");
		b.append("#")
			.append(_field);
		b.append(" dynamic segment= ").append(new String(_replace_content));
		b.append(" from user variable ")
			.append(_variable_name);
		b.append(super.getSuperString());
		return b.toString();
	}

	@Override
	public boolean isResultUrlEncoded()
	{
		return _encoding_required;
	}

	@Override
	protected URLEncoder getResultUrlEncoding()
	{
		if(isResultUrlEncoded())
		{	return URLEncoder.FORM_URL_ENCODER;
		}
		else
		{	return null;
		}
	}
}
