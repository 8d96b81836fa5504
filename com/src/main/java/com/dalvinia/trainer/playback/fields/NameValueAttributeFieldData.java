/*
 * Holds the parsed name, an optional value and an optional attribute part of a single field, along
 * with the full set of name fields and an encoding for the whole field. getChildren lists only the
 * parts present, in name, value, attributes order. getComponents keys all three by component name
 * and may map value or attributes to null. Content equality compares the primary name and the
 * optional parts pairwise.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.transforms.SanitizingTransform;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Field of the form
 * X=Y; attributes
 * where XML name="X" value="Y" attributes="attributes"
 */
public class NameValueAttributeFieldData<F extends ParsedBinaryFieldData> extends BaseParsedFieldData implements ParsedComponentFieldData<F> { 
	/**
	 * The name collection must be non-empty: its first element becomes the primary name, and a
	 * copy of the whole collection backs getNameFields.
	 */
	protected NameValueAttributeFieldData(ByteBuffer buffer, int offset, Collection<F> name, F value, F attributes, SanitizingTransform whole_field_encoding) {
        super(buffer, offset);
        _name = name.iterator().next();
        _names = new ArrayList<F>(name);
        _value = value;
        _attribute = attributes;
        _whole_field_encoding = whole_field_encoding;
	}
    
	public Collection<F> getChildren() {
        Collection<F> children = new ArrayList<F>(3);
        
        // The name is always added, value and attributes only when present, so the result has one
        // to three entries.
        children.add(getNameField());
        if (null != getValueField()) {
        	children.add(getValueField());
        }
        if (null != getAttributeField()) {
        	children.add(getAttributeField());
        }
        
        return children;
    }	
	
	public Map<String, F> getComponents() {
        Map<String, F> children = new HashMap<String, F>(3);
        
        children.put(NameValueFieldData.COMPONENT_NAME, getNameField());
        children.put(NameValueFieldData.COMPONENT_VALUE, getValueField());
        // HashMap accepts null values, so absent parts still appear under their keys.
        children.put(COMPONENT_ATTRIBUTES, _attribute);
        
        return children;
    }
	
	/**
	 * Gets the collection of name fields associated with this object.
	 */
	public Collection<F> getNameFields() {
		// Read-only view of the internal copy, so callers cannot change the names through it.
		return Collections.unmodifiableCollection(_names);
	}
	
	public F getNameField() {
		return _name;
	}
	
	public F getValueField() {
		return _value;
	}	
	
	public F getAttributeField() {
		return _attribute;
	}
	
	/**
	 * All fields held by this object must have content equal to those of the
	 * other object to be considered equal.
	 */
	public boolean isContentEqual(FieldData other) {
		if (!super.isContentEqual(other)) return false;
		// The cast requires other to be a NameValueAttributeFieldData once the inherited check has
		// passed.
		NameValueAttributeFieldData this_delegate = (NameValueAttributeFieldData) other;
		
		// Only the primary name is compared; the other entries of the name collection are not.
		if (!_name.isContentEqual(this_delegate._name)) return false;
		if (!isOptionalContentEqual(_value, this_delegate._value)) return false;
		if (!isOptionalContentEqual(_attribute, this_delegate._attribute)) return false;
		
		return true;
	}
	
	// value and attributes may be absent; two absent fields are equal
	private static boolean isOptionalContentEqual(ParsedBinaryFieldData mine, ParsedBinaryFieldData theirs) {
		if (mine == null) return theirs == null;
		if (theirs == null) return false;
		return mine.isContentEqual(theirs);
	}
	
	public SanitizingTransform getWholeFieldEncoding() {
		return _whole_field_encoding;
	}
	
	private final F _name;
	private final Collection<F> _names;
	private final F _value;
	private final F _attribute;
	private final SanitizingTransform _whole_field_encoding;
	
	// additional component names
	public final static String COMPONENT_ATTRIBUTES = "Attributes";
}
