/*
 * Collects the children of a delimited list while it is parsed, then builds a ParsedListFieldData
 * from them with the list delimiter. Field types registered through addType are stamped on each
 * child as it is added, so types should be registered before the children. startNameValuePair and
 * startFileUpload open child factories that use this one as their parent.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.playback.datasource2.transforms.AdaptableTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ListFieldFactory extends FieldFactory {
	public ListFieldFactory(BinaryValueFieldData parent, int offset, int length, String delimiter) {
		super(parent, offset, length);
		_list_delimiter = delimiter;
	}
	
	public ListFieldFactory(byte[] source, int offset, String delimiter) {
		super(source, offset);
		_list_delimiter = delimiter;
	}
	
	public ListFieldFactory(BinaryValueFieldData source, String delimiter) {
		super(source);
		_list_delimiter = delimiter;
	}
	
	public ListFieldFactory(ComponentFieldFactory parent, int offset, int length, String delimiter, String name) {
		super(parent, offset, length, name);
		_list_delimiter = delimiter;
	}
	
	/**
	 * Only types registered before this call are applied to the field.
	 */
	public void addField(ParsedBinaryFieldData field) {
		for (FieldType type: _types) {
			field.addType(type);
		}
		_children.add(field);
	}
	
	public ByteBuffer getValue(int offset, int length) {
		return validateConstraints(getValue(), offset, length);
	}
	
	/**
	 * Takes the child's bytes after validateConstraints checks the span against the list's value,
	 * then wraps them as a leaf at the same offset.
	 */
	public void addField(int offset, int length) {
		addField(createLeaf(getValue(offset, length), offset));
	}	
	
	public NameValueFieldFactory startNameValuePair(int offset, int length) {
		return new NameValueFieldFactory(this, offset, length);
	}

	public FileUploadFieldFactory startFileUpload(int offset, int length) {
		return new FileUploadFieldFactory(this, offset, length);
	}

	protected ParsedBinaryFieldData generateField() {
		SanitizingTransform field_encoding = _node_encoding;

		// An adaptable encoding is first tailored to this list's value; if that throws, the list
		// is still built, with a null encoding.
		if (field_encoding instanceof AdaptableTransform) {
			try {
				field_encoding = (SanitizingTransform) (((AdaptableTransform) field_encoding).adaptToOutput(getValue()));
			}
			catch (Exception ex) {
				// the encoding could not be adapted, so the field is created without one
				Debug.log.out("ListFieldFactory.generateField - " +
					"unable to adapt sanitizer, illegal field encoding? Field will be created without encoding.", ex);
				field_encoding = null;
			}
		}

		return new ParsedListFieldData<ParsedBinaryFieldData>(_buffer, _offset, _children, field_encoding, _list_delimiter);
	}

	public void addType(FieldType type) {
		_types.add(type);
	}
	
	private final String _list_delimiter;
	private final List<ParsedBinaryFieldData> _children = new ArrayList<ParsedBinaryFieldData>();
	private final List<FieldType> _types = new ArrayList<FieldType>();
}
