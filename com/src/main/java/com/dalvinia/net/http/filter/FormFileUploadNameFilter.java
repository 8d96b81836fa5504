/*
 * Replaces the file name of a file-upload field in a form body. mapFilter looks up the field by
 * its index in the body field map and targets the span of the field's file name. resolveFilter
 * then supplies the new bytes from a named user variable or from a parameter. Each setter clears
 * the other source, so after a setter runs only one of the two is set.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParamID;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.BodyFieldMap;
import com.dalvinia.net.http.HttpMessage;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.parsing.Field;
import com.dalvinia.net.http.parsing.FileUploadField;
import com.dalvinia.trainer.playback.datasource.BaseVUDataSource;

public class FormFileUploadNameFilter extends BaseFilter {
	public FormFileUploadNameFilter(ParamID paramID, int field_index) {
		_paramId = paramID;
		_field_index = field_index;
	}

	public FormFileUploadNameFilter(String fileName, int field_index) {
		_fileName = fileName;
		_field_index = field_index;
	}

	@Override
	public FilterTarget mapFilter(HttpMessage httpMsg) {
		FilterTarget filterTarget = new FilterTarget();

		BodyFieldMap fieldMap = BodyFieldMap.getMap(httpMsg);
		Field field = fieldMap.getFieldByIndex(_field_index);
		// The filter is attached before the type check, but that does not matter on failure
		// because the whole target is dropped. Since instanceof is false for null, a null field
		// also takes the failure path.
		filterTarget._filter = this;
		if (!(field instanceof FileUploadField)) {
			Debug.log.out("FormFileUploadNameFilter.mapFilter() - bad field");
			return null;
		}
		FileUploadField fileUploadField = (FileUploadField) field;
		filterTarget._offset = fileUploadField.getFilenameStart();
		filterTarget._length = fileUploadField.getFilenameLength();
		return filterTarget;
	}

	@Override
	public byte[] resolveFilter(HttpMessage httpMsg, UserState userState,
			NetworkContext networkContext, FilterMap filterMap,
			FilterDataBuffer tgtData, FilterTarget filterTarget)
			throws OutOfDataError {
		// The variable name wins whenever it is set; the parameter is consulted only when
		// _fileName is null.
		if (_fileName != null)
			return userState.getVariable(_fileName);
		else
			return userState.getParameterProvider().getByteValue(_paramId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CharSequence getDescription() {
		return TextFactory.getText("FormFileUploadNameFilter.description",
				_field_index, BaseVUDataSource
						.suggestDataFieldDescriptionFor(this, false));
	}

	@Override
	public ParamID getParamID() {
		return _paramId;
	}

	public void setParamID(ParamID paramID) {
		_paramId = paramID;
		// Clearing the variable name is what makes resolveFilter switch to the parameter, since it
		// checks _fileName first.
		_fileName = null;
	}

	@Override
	public String getVariableName() {
		return _fileName;
	}

	public void setVariableName(String variableName) {
		_fileName = variableName;
		// Clearing the parameter ID keeps getParamID consistent with the variable now being the
		// only source.
		_paramId = null;
	}

	public int getFieldIndex() {
		return _field_index;
	}

	public void setFieldIndex(int field_index) {
		_field_index = field_index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPriority() {
		// The priority is fixed at PRIORITY_AUTOMATIC (50) whichever constructor was used.
		return HttpFilter.PRIORITY_AUTOMATIC;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMessageSegment() {
		return SEGMENT_BODY;
	}

	protected ParamID _paramId = null;

	protected String _fileName = null;

	protected int _field_index;

	private static final long serialVersionUID = 6889268098481789018L;
}
