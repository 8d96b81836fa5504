package com.dalvinia.trainer.playback.fields;

/**
 * Interface for fields of the form
 * X=Y, where XML name="X" value="Y"
 */
public interface NameValueFieldData<F extends FieldData> extends ComponentFieldData<F> { 
	public F getNameField();
	/**
	 * @return the value field, may be null
	 */
	public F getValueField();
	
	// component names
	public final static String COMPONENT_NAME = "Name";
	public final static String COMPONENT_VALUE = "Value";
}
