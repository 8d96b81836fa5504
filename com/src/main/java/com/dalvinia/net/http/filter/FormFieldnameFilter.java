/*
 * Renames a form body field rather than changing its value. mapFilter finds the field in the
 * message's BodyFieldMap, by index when that is non-negative and otherwise by name. It returns a
 * target over either the whole field name or the first match of the dynamic part inside that name,
 * and stores whether the field needs URL encoding. resolveFilter then reads that flag to choose
 * the encoded or raw bytes from the user variable or, failing that, the dataset parameter.
 * mapFilter must therefore run before resolveFilter, and the flag is instance state that reflects
 * the field mapped last.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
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
 * This class renames a field.  It replaces the field name, or a part of it, with data
 * from a user variable or a dataset parameter.
 * It does not replace the field value.
 */
public class FormFieldnameFilter
extends BaseFilter
implements FormFilter, Serializable
{
//CONSTRUCTION
	/**
	 * @param fieldIndex index of the field to rename
	 * @param fieldName name of the field to rename
	 * @param paramId the parameter that contains replacement data
	 * @param priority filter priority
	 */
	public FormFieldnameFilter(int fieldIndex, String fieldName, ParamID paramId, int priority)
	{
		// No dynamic part is set here, so mapFilter targets the whole field name, and with no
		// variable name resolveFilter reads the dataset parameter.
		_field_index=fieldIndex;
		_field_name=fieldName;
		_param_id=paramId;
		_priority=priority;
	}
	public FormFieldnameFilter(int fieldIndex, String fieldName, String variableName, int priority)
	{
		_field_index=fieldIndex;
		_field_name=fieldName;
		_variable_name=variableName;
		_priority=priority;
	}
	public FormFieldnameFilter(int fieldIndex, String fieldName, String variableName, String dynamicPart, int priority)
	{
		_field_index=fieldIndex;
		_field_name=fieldName;
		_variable_name=variableName;
		// The dynamic part is literal text searched for inside the field name. For a name
		// "item_12_qty" with dynamic part "12", only the two bytes where "12" starts are replaced.
		this._dynamic_part=dynamicPart;
		_priority=priority;
	}
	public FormFieldnameFilter(int fieldIndex, String fieldName, ParamID paramId, String dynamicPart, int priority)
	{
		_field_index=fieldIndex;
		_field_name=fieldName;
		_param_id=paramId;
		this._dynamic_part=dynamicPart;
		_priority=priority;
	}

//FilterFactory FACE
	@Override
	public FilterTarget mapFilter(final HttpMessage message)
	{
		final BodyFieldMap map=BodyFieldMap.getMap(message);
		final int field_num;
		// A non-negative index takes precedence over the name, while the default of -1 falls back
		// to a lookup by name. An index past the last field, or a name lookup that returns a
		// negative result, makes the method return null below.
		if(this._field_index>=0)
		{	field_num=this._field_index;
		}
		else
		{	field_num=map.findField(this._field_name);
		}
		// check for requested field
		if(field_num>=map.getNumberFields())
			return null;
		// check that the field was found
		if(field_num<0)
			return null;
		// find the correct subrange
		final int replace_offset, replace_length;
		// valid form field
		final int nameOff=map.getFieldNameStart(field_num);
		// These are offsets into the body bytes, so they can be handed straight to the subarray
		// search and to the target.
		final int nameLen=map.getFieldNameLength(field_num);
		// check for use of existing subrange
		if(this._dynamic_part==null)
		{	// simple, the whole field
			replace_offset=nameOff;
			replace_length=nameLen;
		}
		// check for conformance of user subrange to existing data
		else
		{	int i=ByteArrayUtils.findSubarray(message.getBody().peekBytes(), nameOff, nameLen, this._dynamic_part.getBytes());
			// The search is given only the name span. A -1 result means the dynamic text does not
			// occur in this field's name, and the filter then maps nothing for this message.
			if(i==-1)
			{	return null; // user subrange not found in existing data
			}
			replace_offset=i;
			replace_length=this._dynamic_part.length();
		}
		
		FilterTarget result=new FilterTarget();
		result._filter=this;
		result._offset=replace_offset;
		result._length=replace_length;

		// This is a side effect read later by resolveFilter, isResultUrlEncoded and
		// getDescription.
		_encoding_required=map.requiresUrlEncoding(field_num);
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
		// A non-null variable name wins over the parameter. The encoded form is picked when the
		// mapped field needs URL encoding, so the inserted bytes fit the surrounding form body.
		if(_variable_name!=null)
		{	if(_encoding_required)
			{	replacement=state.getEncodedVariable(_variable_name);
			}
			else
			{	replacement=state.getVariable(_variable_name);
			}
		}
		else
		{	if(_encoding_required)
			{	replacement=state.getParameterProvider().getEncodedValue(_param_id);
			}
			else
			{	replacement=state.getParameterProvider().getByteValue(_param_id);
			}
		}
		// SHOW IT
		if(_debug_show_filtration)
		{	final String parmName;
			if(_variable_name!=null)
			{	parmName=_variable_name;
			}
			else
			{	parmName=_param_id.toString();
			}
			// The log line follows the same index-or-name choice as mapFilter and also names the
			// dynamic part when one is set.
			if(this._field_index>=0)
			{	if(this._dynamic_part==null)
					Debug.log.out("FormFieldnameFilter.resolveFilter(): form field replacing field name #"
						+this._field_index+"("+this._field_name+") with "
						+ new String(replacement)
						+" from "+parmName
						+"\n  in: "+thisMessage.getStartLine()
						);
				else
					Debug.log.out("FormFieldnameFilter.resolveFilter(): form field replacing "
						+this._dynamic_part+" in "
						+"#"+this._field_index+"("+this._field_name+") with "
						+ new String(replacement)
						+" from "+parmName
						+"\n  in: "+thisMessage.getStartLine()
						);
			}
			else
			{	if(this._dynamic_part==null)
				{	Debug.log.out("FormFieldnameFilter.resolveFilter(): form field replacing field name "
						+this._field_name+" with "
						+ new String(replacement)
						+" from "+parmName
						+"\n  in: "+thisMessage.getStartLine()
						);
				}
				else
				{	Debug.log.out("FormFieldnameFilter.resolveFilter(): form field replacing "+this._dynamic_part
						+" in "
						+this._field_name+" with "
						+ new String(replacement)
						+" from "+parmName
						+"\n  in: "+thisMessage.getStartLine()
						);
				}
			}
		}
		return replacement;
	}

//DESCRIBING METHODS
	@Override
	public CharSequence getDescription()
	{
		// Separate text keys are used so a partial rename can also show which substring is
		// replaced.
		if(_dynamic_part==null)
		{
			return TextFactory.getText("FormFieldnameFilter.description.full",
				new Object[]{
					_field_name,
					BaseVUDataSource.suggestDataFieldDescriptionFor(this, _encoding_required)
				});
		}
		else
		{
			return TextFactory.getText("FormFieldnameFilter.description.partial",
				new Object[]{
					_field_name,
					_dynamic_part,
					BaseVUDataSource.suggestDataFieldDescriptionFor(this, _encoding_required)
				});
		}
	}
	public String getFieldName()
	{	return _field_name;
	}
	public int getFieldIndex()
	{	return this._field_index;
	}
	
	public void setFieldIndex(int fieldIndex)
	{	this._field_index=fieldIndex;
	}
	@Override
	public String getVariableName()
	{	return _variable_name;
	}
	public void setVariableName(String variableName)
	{	_variable_name=variableName;
		// Each setter clears the other source so that a single source drives resolveFilter and
		// getSuperString.
		_param_id=null;
	}

	public ParamID getParamID()
	{	return _param_id;
	}
	public void setParamID(ParamID id)
	{	_param_id=id;
		_variable_name=null;
	}

//MEMBERS
	private int _field_index=-1;
	private String _field_name=null;
	private String _variable_name=null;
	private ParamID _param_id=null;
	private String _dynamic_part=null;
	private int _priority=0;
	private boolean _encoding_required;

//FILTER HANDLING
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.filter.MessageFilter#getPriority()
	 */
	public int getPriority()
	{
		return _priority;
	}
	
	/** FORM = 2 */
	public int getMessageSegment()
	{
		return SEGMENT_BODY;
	}
	@Override
	public String toString()
	{	return "FormFieldnameFilter"+getSuperString();
	}
	@Override
	public String getSuperString()
	{	StringBuilder b=new StringBuilder();
		b.append(", replace form field ");
		if(this._field_index>=0)
		{	b.append("#")
				.append(this._field_index)
				.append("(")
				.append(this._field_name)
				.append(") from ");
		}
		else
		{	b.append(this._field_name)
				.append(" from ");
		}
		// The label follows the same variable-first precedence as resolveFilter.
		if(_variable_name!=null)
		{	b.append("user variable ")
				.append(_variable_name);
		}
		else
		{	b.append("dataset parameter ")
				.append(_param_id);
		}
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
		// A form URL encoder is returned only when the last mapped field required encoding, and
		// null otherwise.
		if(isResultUrlEncoded())
		{	return URLEncoder.FORM_URL_ENCODER;
		}
		else
		{	return null;
		}
	}

	static final long serialVersionUID=8071414213374870561L;
}
