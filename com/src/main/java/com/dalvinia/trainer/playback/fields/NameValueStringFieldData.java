/*
 * Holds a parsed string field of the form name=value, with both parts required.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NameValueStringFieldData<F extends ParsedStringFieldData> extends BaseParsedStringFieldData implements NameValueFieldData<F>, ComponentStringFieldData<F> {
	public NameValueStringFieldData(String data, int offset, F name, F value) {
        super(data, offset);
        // Both parts are mandatory; a null one fails construction with a NullPointerException
        // naming the missing argument.
        if (name == null) throw new NullPointerException("name");
        _name = name;
        if (value == null) throw new NullPointerException("value");
        _value = value;
	}
	
	public F getNameField() {
		return _name;
	}
	
	public F getValueField() {
		return _value;
	}
    
	public Collection<F> getChildren() {
        // A fixed-size list of two entries, name first.
        return Arrays.asList(_name, _value);
    }	
    
	public Map<String, F> getComponents() {
        Map<String, F> children = new HashMap<String, F>(3);
        
        children.put(COMPONENT_NAME, _name);
        children.put(COMPONENT_VALUE, _value);
        
        return children;
    }	
	
	/**
	 * All fields held by this object must have content equal to those of the
	 * other object to be considered equal.
	 */
	public boolean isContentEqual(FieldData other) {
		if (!super.isContentEqual(other)) return false;
		// The cast requires other to be a NameValueStringFieldData once the inherited check has
		// passed.
		NameValueStringFieldData this_delegate = (NameValueStringFieldData) other;
		
		if (!_name.isContentEqual(this_delegate._name)) return false;
		if (!_value.isContentEqual(this_delegate._value)) return false;
		
		return true;
	}
	
	private final F _name;
	private final F _value;
    
    /**
     * Joins the two children's own string forms with an equals sign.
     */
    public String toString() {
    	return _name + "=" + _value;
    }
}
