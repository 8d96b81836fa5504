/*
 * Replaces a form field's value with the bytes of a file. mapFilter targets the value span of the
 * field at a fixed, non-negative index. resolveFilter takes the filename from the dataset
 * parameter when one is set and otherwise from the user variable, then fetches that file through
 * the user state's file content provider. If no content comes back, it throws an out-of-data error
 * that names the source of the filename. The result is never URL-encoded.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.MissingVariableError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.FileUploadDataSource;

/**
 * Replaces a form field's value with the contents of a file, named by a dataset
 * parameter or a user variable.
 */
public class FormFileUploadFilter
extends BaseFilter
implements FormFilter
{
	public FormFileUploadFilter(ParamID fileNamer, int fieldIndex)
	{	this._file_namer=fileNamer;
		// Negative indexes are rejected because this filter has no name lookup to fall back on.
		if(fieldIndex<0)
			throw new IllegalArgumentException();
		this._field_index=fieldIndex;
	}
	public FormFileUploadFilter(String userVarName, int fieldIndex)
	{	this._user_var_name=userVarName;
		if(fieldIndex<0)
			throw new IllegalArgumentException();
		this._field_index=fieldIndex;
	}
	
	/**
	 * Finds the value of the field being replaced.
	 */
	@Override
	public FilterTarget mapFilter(HttpMessage message)
	{	final FilterTarget result=new FilterTarget();
		// Only the field's value span is targeted, so the field name stays as it was.
		final Field field=BodyFieldMap.getMap(message).getFieldByIndex(_field_index);
		result._filter=this;
		result._offset=field.getFieldValueStart();
		result._length=field.getFieldValueLength();
		return result;
	}

	/**
	 * @throws OutOfDataError
	 * @see com.dalvinia.net.http.filter.Filter#resolveFilter(HttpMessage, UserState, NetworkContext, FilterMap, FilterDataBuffer, FilterTarget)
	 */
	@Override
	public byte[] resolveFilter(HttpMessage message, UserState state, NetworkContext client,
			FilterMap availableFilters, FilterDataBuffer available_data, FilterTarget target)
	throws OutOfDataError
	{	
		// get the filename
		String filename;
		// The parameter takes precedence over the variable. The variable's bytes become a filename
		// through the platform default charset.
		if(_file_namer!=null)
		{	filename=state.getParameterProvider().getValue(_file_namer);
		}
		else
		{	filename=new String(state.getVariable(_user_var_name));
		}
		// get the file
		byte[] contents=state.getFileContentProvider().getContent(filename);
		// bail if needed
		if(null==contents)
		{	if(_file_namer!=null)
			{	throw new DatasetExhaustedError(_file_namer);
			}
			else
			{	throw new MissingVariableError(_user_var_name);
			}
		}
		// OK, return its contents
		return contents;
	}

	/**
	 * @see com.dalvinia.net.http.filter.Filter#getDescription()
	 */
	@Override
	public CharSequence getDescription()
	{
		return TextFactory.getText("FormFileUploadFilter.description",
			new Object[]{
				_field_index,
				BaseVUDataSource.suggestDataFieldDescriptionFor(this, false)
			});
	}

	public ParamID getParamID()
	{	return this._file_namer;
	}
	public void setParamID(ParamID id)
	{	this._file_namer=id;
	}
	
	public String getVariableName()
	{	return this._user_var_name;
	}
	public void setVariableName(String variableName)
	{	this._user_var_name=variableName;
	}

	public int getFieldIndex()
	{	return this._field_index;
	}
	
	public void setFieldIndex(int fieldIndex)
	{	this._field_index=fieldIndex;
	}

	/**
	 * The priority is fixed at 50 and cannot be set through a constructor.
	 */
	@Override
	public int getPriority()
	{	return 50;
	}

	/** FORM = 2 */
	@Override
	public int getMessageSegment()
	{
		return SEGMENT_BODY;
	}

	protected ParamID _file_namer=null;
	protected String _user_var_name=null;
	private int _field_index;

	@Override
	public boolean isResultUrlEncoded()
	{
		// File contents are inserted as raw bytes with no form encoding.
		return false;
	}
	
	@Override
	public DataSource convertToDataSource(byte[] variableContent, int off, int len)
	{
		// we assume the replacement was from a VU data source
		VUStateDataSource pointer=BaseVUDataSource.suggestDataFieldFor(this);
		// The byte arguments are not used; the data source is built from this filter's own
		// settings through the suggested VU data-source pointer.
		return new FileUploadDataSource(DataSourceInitializer.upgradeTag(this), pointer);
	}
	private static final long serialVersionUID=-899271245773207654L;
}
