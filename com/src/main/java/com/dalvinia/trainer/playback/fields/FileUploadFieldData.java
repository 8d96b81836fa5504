/*
 * Name/value field data with a third, filename component, exposed through the children, the
 * component map and content comparison.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;
import com.dalvinia.util.Coordinates1D;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FileUploadFieldData<F extends ParsedBinaryFieldData> extends BaseNameValueFieldData<F>
{
	private final F _filename;
	
	public static final String COMPONENT_FILENAME = "Filename";

	public FileUploadFieldData(ByteBuffer content, int offset, F name, F value, F filename, SanitizingTransform whole_field_encoding)
	{
		super(content, offset, name, value, whole_field_encoding);
		// Rejects a filename whose source offset and length do not fit within the range from 0 to
		// content.remaining().
		Coordinates1D.validateRangeContainsRange(0, content.remaining(), filename.getSourceOffset(), filename.getSourceLength());
		_filename = filename;
	}

	@Override
	public Collection<F> getChildren()
	{
		return Arrays.asList(getNameField(), getValueField(), _filename);
	}

	@Override
	public Map<String, F> getComponents()
	{
		// Builds a new map on each call, keyed Name, Value and COMPONENT_FILENAME to match the
		// component ids the facade translates.
		Map<String, F> map = new HashMap<String, F>(3);
		map.put("Name", getNameField());
		map.put("Value", getValueField());
		map.put(COMPONENT_FILENAME, _filename);

		return map;
	}

	public F getFilenameField()
	{
		return _filename;
	}

	@Override
	public boolean isContentEqual(FieldData that_field)
	{
		if (super.isContentEqual(that_field) == false)
			return false;
		
		// Runs only after the inherited name/value comparison succeeds. The cast expects
		// that_field to be a FileUploadFieldData.
		FileUploadFieldData<?> that = (FileUploadFieldData<?>)that_field;
		return this._filename.isContentEqual(that._filename);
	}
}
