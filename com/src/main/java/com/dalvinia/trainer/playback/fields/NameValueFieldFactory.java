/*
 * Builds a BaseNameValueFieldData during parsing. setName and setValue each cut a leaf from the
 * enclosing value and tag it as Name or Value, and generateField combines them with the node
 * encoding and any types registered through addType.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.List;

public class NameValueFieldFactory extends FieldFactory {
	public NameValueFieldFactory(ListFieldFactory parent, int offset, int length) {
		super(parent, offset, length);
	}
	
	public NameValueFieldFactory(BinaryValueFieldData parent, int offset, int length) {
		super(parent, offset, length);
	}
	
	public NameValueFieldFactory(ComponentFieldFactory parent, int offset, int length, String name) {
		super(parent, offset, length, name);
	}

	/**
	 * A second call replaces the earlier name; if this is never called, generateField passes a
	 * null name.
	 */
	public void setName(int offset, int length) {
		_name = createLeaf(validateConstraints(getValue(), offset, length), offset);
		_name.addType(FieldType.Name);
	}
	
	public void setValue(int offset, int length) {
		_value = createLeaf(validateConstraints(getValue(), offset, length), offset);
		_value.addType(FieldType.Value);
	}	

	protected ParsedBinaryFieldData generateField() {
		// The registered types are applied to the combined field, not to its name or value leaves.
		ParsedBinaryFieldData na = new BaseNameValueFieldData(getValue(), _offset, _name, _value, _node_encoding);
		
		for (FieldType type: _types) {
			na.addType(type);
		}
		
		return na;
	}
	
	public void addType(FieldType type) {
		_types.add(type);
	}
	
	private ParsedBinaryFieldData _name;
	private ParsedBinaryFieldData _value;
	private final List<FieldType> _types = new ArrayList<FieldType>();
}
