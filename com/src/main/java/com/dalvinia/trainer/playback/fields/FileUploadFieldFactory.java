/*
 * Builds a file upload field from name, value and filename ranges that callers set before
 * createField. Each range becomes a leaf carrying the factory's leaf encoding.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;

import java.nio.ByteBuffer;

public class FileUploadFieldFactory extends FieldFactory
{
	private ParsedBinaryFieldData _name;
	private ParsedBinaryFieldData _value;
	private ParsedBinaryFieldData _filename;
	
	public FileUploadFieldFactory(ListFieldFactory parent, int offset, int length)
	{
		super(parent, offset, length);
	}
	
	public FileUploadFieldFactory(BinaryValueFieldData parent, int offset, int length)
	{
		super(parent, offset, length);
	}
	
	public FileUploadFieldFactory(ComponentFieldFactory parent, int offset, int length, String component_name)
	{
		super(parent, offset, length, component_name);
	}

	public void setName(int offset, int length)
	{
		// Offsets are relative to this factory's buffer. getValue hands out a duplicate, so
		// carving the view leaves the factory's own position and limit untouched.
		ByteBuffer name_view = validateConstraints(getValue(), offset, length);
		_name = createLeaf(name_view, offset);
	}
	
	public void setValue(int offset, int length)
	{
		ByteBuffer value_view = validateConstraints(getValue(), offset, length);
		_value = createLeaf(value_view, offset);
		// The value leaf is the only leaf tagged FileUpload; generateField also tags the whole
		// field.
		_value.addType(FieldType.FileUpload);
	}
	
	public void setFilename(int offset, int length)
	{
		ByteBuffer filename_view = validateConstraints(getValue(), offset, length);
		_filename = createLeaf(filename_view, offset);
	}

	@Override
	protected ParsedBinaryFieldData generateField()
	{
		if (_node_encoding != null)
			Debug.log.out("FileUploadFieldFactory - creating field with both a file upload and parent encoding is not supported - encoding will be ignored");
		
		// All three leaves must be set before this runs, because the FileUploadFieldData
		// constructor reads the filename's source range.
		FileUploadFieldData<?> file_field = new FileUploadFieldData<ParsedBinaryFieldData>(getValue(), _offset, _name, _value, _filename, _node_encoding);
		file_field.addType(FieldType.FileUpload);
		
		return file_field;
	}
}
