/*
 * Exposes a binary name=value field as two wrapped child facades, and uses the name's display
 * value as its own display name.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.Collection;

public class NameValueBinaryFieldFacade extends ComponentBinaryFieldFacade implements NameValueFieldFacade {	
	public NameValueBinaryFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, String path,
	BinaryNameValueFieldData<?> field) {
		super(parent, uid, path, field);
	}
	
	public String getDisplayName() {
		return getName().getDisplayValue();
	}
	
	@Override
	protected String translateComponentId(String locale_less_name) {
		return TextFactory.getText(locale_less_name);
	}	
	
	private BinaryNameValueFieldData<?> getNameValueField() {
		return (BinaryNameValueFieldData<?>) this.getField();
	}	
	
	public BaseBinaryFieldFacade getName() {
		return wrapChild(new FieldFacadeRelativeUID(NAME_OF_NAME),
			NAME_OF_NAME, (ParsedBinaryFieldData) this.getNameValueField().getNameField());
	}
	
	/**
	 * The value field is wrapped as it is, with no null check before wrapChild.
	 */
	public BaseBinaryFieldFacade getValue() {
		return wrapChild(new FieldFacadeRelativeUID(NAME_OF_VALUE),
			NAME_OF_VALUE, (ParsedBinaryFieldData) this.getNameValueField().getValueField());
	}
	
	public FieldFacade getNaturalValue() {
		return getValue();
	}
	
	public Collection<? extends FieldFacade> getNaturalChildren() {
		// we get the children of the value()
		return getValue().getChildren();
	}
	
	@Override
	public String toString() {
		// Renders name=value from the string values of the two wrapped children: a name id and a
		// value 7 give id=7.
		return getName().getStringValue() + "=" + getValue().getStringValue();
	}
}
