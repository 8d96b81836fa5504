package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

import java.io.Serializable;

/**
 * Replaces an entire form-encoded field value with data from a VU state.
 */
public class FormFieldFilter
extends BaseFilter
implements FormFilter, Serializable
{
// CONSTRUCTION
	private FormFieldFilter(final int field, final String fieldName, final int priority)
	{
		_field=field;
		_field_name=fieldName;
		_priority=priority;
	}
	/** Constructs a filter for replace a field value from a user variable. 
	 *		Either <i>field</i> or <i>fieldName</i> should be positive
	 */
	public FormFieldFilter(
		final int field, 		// may be zero; will override fieldName if positive
		final String fieldName, 	// may be null; ignored if field is positive
		final String variableName,
		final int priority)
	{
		this(field, fieldName, priority);
		_variable_name=variableName;
	}
	/** Constructs a filter for replacing a field value from a dataset parameter. 
	 *		Either <i>field</i> or <i>fieldName</i> should be positive.
	 */
	public FormFieldFilter(
		final int field, 		// may be zero; will override fieldName if positive
		final String fieldName, 	// may be null; ignored if field is positive
		final ParamID id,
		final int priority)
	{
		this(field, fieldName, priority);
		_param_id=id;
	}
	/**
	 * Constructs a filter for replacing a field value from a VU data source.
	 */
	public FormFieldFilter(
		final int field, // ok if negative
		final String fieldName,
		VUStateDataSource source,
		final int priority
	)
	{
		this(field, fieldName, priority);
		_source=source;
	}

//FilterFactory FACE
	@Override
	public FilterTarget mapFilter(final HttpMessage message)
	{
		FilterTarget result=new FilterTarget();
		result._filter=this;

		// The map is rebuilt from the message on every call, so field positions always describe
		// this message's current body.
		final BodyFieldMap map=BodyFieldMap.getMap(message);
		final int field_num;
		// A non-negative index wins over the name; with a negative index the name is looked up
		// instead.
		if(_field>=0)
		{	field_num=_field;
		}
		else
		{	field_num=map.findField(_field_name);
		}
		// check for requested field
		if(field_num>=map.getNumberFields())
			return null;
		// check that the field was found
		if(field_num<0)
			return null;
		{
			// valid form field
			if(map.isFieldNameValuePair(field_num))
			{	result._offset=map.getFieldValueStart(field_num);
				// Only the value is replaced, so for "a=1" the name "a" and the "=" stay and only
				// "1" is rewritten.
				result._length=map.getFieldValueLength(field_num);
			}
			else
			{	// buggy field, replace the whole thing
				// Without a name/value pair there is no separate value, so the whole field span is
				// the target.
				result._offset=map.getFieldStart(field_num);
				result._length=map.getFieldLength(field_num);
			}
		}
		// Remembered per instance for resolveFilter, so mapFilter must run on a message before
		// resolveFilter is called for it.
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
		// The sources are checked in this order: user variable, dataset parameter, then data
		// source.
		if(_variable_name!=null)
		{	if(_encoding_required)
			{	replacement=state.getEncodedVariable(_variable_name);
			}
			else
			{	replacement=state.getVariable(_variable_name);
			}
		}
		else if(_param_id!=null)
		{	if(_encoding_required)
			{	replacement=state.getParameterProvider().getEncodedValue(_param_id);
			}
			else
			{	replacement=state.getParameterProvider().getByteValue(_param_id);
			}
		}
		else
		{	if(_encoding_required)
			{	replacement=_source.getUrlEncodedValue(new ContextualUserStateFacade(state));
			}
			else
			{	replacement=_source.getDecodedValue(new ContextualUserStateFacade(state));
			}
		}
		// SHOW IT
		if(_debug_show_filtration)
		{	final String parmName;
			if(_variable_name!=null)
			{	parmName=_variable_name;
			}
			else if(_param_id!=null)
			{	parmName=_param_id.toString();
			}
			else
			{	parmName=String.valueOf(_source);
			}
			// The log names the field by index and name when the index is set, or by name alone
			// otherwise.
			if(_field>=0)
			{	Debug.log.out("FormFieldFilter.resolveFilter(): form field #"
					+_field+"("+_field_name+") with "
					+ new String(replacement)
					+" from "+parmName
					+"\n  in: "+thisMessage.getStartLine()
					);
			}
			else
			{	Debug.log.out("FormFieldFilter.resolveFilter(): form field "
					+_field_name+" with "
					+ new String(replacement)
					+" from "+parmName
					+"\n  in: "+thisMessage.getStartLine()
					);
			}
		}
		return replacement;
	}

//DESCRIBING METHODS
	/* (non-Javadoc)
	 * @see com.dalvinia.net.http.filter.Filter#getDescription()
	 */
	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("FormFieldFilter.description",
			new Object[]{
				_field_name,
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, _encoding_required)
			});
	}
	public String getFieldName()
	{	return _field_name;
	}
	public int getFieldIndex()
	{	return _field;
	}
	
	public void setFieldIndex(int field)
	{	_field=field;
	}
	@Override
	public String getVariableName()
	{	String name=_variable_name;
		// A data source that reads a user variable reports that variable, so callers see one name
		// either way.
		if(name==null && _source instanceof UserStateSource)
			name=((UserStateSource)_source).getVariableName();
		return name;
	}
	public void setVariableName(String variableName)
	{	_variable_name=variableName;
		// The sources are kept mutually exclusive; setting a variable clears the parameter and the
		// data source.
		if(variableName!=null)
		{	_param_id=null;
			_source=null;
		}
	}

	public ParamID getParamID()
	{	ParamID id=_param_id;
		// A data source that reads a dataset parameter reports its ID, so callers see one ID
		// either way.
		if(id==null && _source instanceof DatasetParameterSource)
			id=((DatasetParameterSource)_source).getParamID();
		return id;
	}
	public void setParamID(ParamID id)
	{	_param_id=id;
		// Setting a parameter clears the variable and the data source, keeping a single source
		// active.
		if(id!=null)
		{	_variable_name=null;
			_source=null;
		}
	}

	public VUStateDataSource getSource()
	{
		return _source;
	}

	
//MEMBERS
	private int _field=-1;
	private String _field_name=null;
	private String _variable_name=null;
	private ParamID _param_id=null;
	private VUStateDataSource _source=null;
	private int _priority=0;
	/**
	 * Set by mapFilter from the targeted field, not by the constructors.
	 */
	private boolean _encoding_required;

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
	{	return "FormFieldFilter"+getSuperString();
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
	@Override
	public String getSuperString()
	{	StringBuilder b=new StringBuilder();
		b.append(", replace form field ");
		if(_field>=0)
		{	b.append("#")
				.append(_field)
				.append("(")
				.append(_field_name)
				.append(") from ");
		}
		else
		{	b.append(_field_name)
				.append(" from ");
		}
		// Anything without a variable name is shown as a dataset parameter, and a data source
		// shows as a null parameter.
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
	
	static final long serialVersionUID=8071414213374870561L;
}
