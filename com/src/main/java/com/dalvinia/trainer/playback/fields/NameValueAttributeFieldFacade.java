/*
 * Exposes a name/value/attributes field as wrapped child facades for the name and, when present,
 * the value and the attributes. The natural value prefers the value, then the attributes, then
 * this facade itself. The natural children combine the children of whichever of value and
 * attributes exist.
 */
package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.ArrayList;
import java.util.Collection;

public class NameValueAttributeFieldFacade extends ComponentBinaryFieldFacade implements NameValueFieldFacade {
	public NameValueAttributeFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, String path,
	NameValueAttributeFieldData<?> field) {
		super(parent, uid, path, field);
	}		
	
	public BaseBinaryFieldFacade getName() {
		return wrapChild(new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_NAME),
			NameValueFieldFacade.NAME_OF_NAME, (ParsedBinaryFieldData) this.getNameValueAttributeField().getNameField());
	}
	
	public BaseBinaryFieldFacade getValue() {
		// Returns null when the field has no value, instead of wrapping a missing field.
		if (this.getNameValueAttributeField().getValueField() == null) return null;
		return wrapChild(new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_VALUE),
			NameValueFieldFacade.NAME_OF_VALUE, (ParsedBinaryFieldData) this.getNameValueAttributeField().getValueField());
	}
	
	public BaseBinaryFieldFacade getAttributes() {
		if (this.getNameValueAttributeField().getAttributeField() == null) return null;
		return wrapChild(new FieldFacadeRelativeUID(NameValueFieldFacade.NAME_OF_ATTRIBUTES),
			NameValueFieldFacade.NAME_OF_ATTRIBUTES, (ParsedBinaryFieldData) 
			this.getNameValueAttributeField().getAttributeField());
	}	
	
	private NameValueAttributeFieldData<?> getNameValueAttributeField() {
		return (NameValueAttributeFieldData<?>) this.getField();
	}	
	
	public BaseBinaryFieldFacade getNaturalValue() {
		if (getValue() != null) return getValue();
		if (getAttributes() != null) return getAttributes();
		// With neither value nor attributes, this facade itself stands in as the natural value.
		return this;
	}
	
	public Collection<? extends FieldFacade> getNaturalChildren() {
		ArrayList<FieldFacade> children = new ArrayList<FieldFacade>();
		// Value children come first, then attribute children; the result is empty when both parts
		// are absent.
		if (getValue() != null) children.addAll(getValue().getChildren());
		if (getAttributes() != null) children.addAll(getAttributes().getChildren());
		return children;
	}	
	
	protected String translateComponentId(String locale_less_name) {
		return TextFactory.getText(locale_less_name);
	}
}
