/*
 * Gives a parsed name-value string field a name and value view. Each child is wrapped as a string
 * facade under a fixed relative ID, and the natural value and children come from the value side.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.Collection;

public class NameValueStringFieldFacade extends ComponentStringFieldFacade implements NameValueFieldFacade {

	/**
	 * Takes the name-value data as typed data, so getNameValueField can later cast the stored
	 * field back to it.
	 */
	public NameValueStringFieldFacade(BaseFieldFacade parent,
			FieldFacadeRelativeUID uid,
			String content,
			NameValueStringFieldData<?> field) {
		super(parent, uid, content, field);
	}

	private NameValueStringFieldData<?> getNameValueField() {
		return (NameValueStringFieldData<?>) getField();
	}

	/**
	 * Builds a new facade on each call. The child is keyed by a relative ID made from
	 * NAME_OF_NAME, and the name field is cast to StringValueFieldData.
	 */
	public StringFieldFacade getName() {
		return wrapChild(new FieldFacadeRelativeUID(NAME_OF_NAME), NAME_OF_NAME,
				(StringValueFieldData) getNameValueField().getNameField());
	}

	public StringFieldFacade getValue() {
		return wrapChild(new FieldFacadeRelativeUID(NAME_OF_VALUE), NAME_OF_VALUE,
				(StringValueFieldData) getNameValueField().getValueField());
	}

	/**
	 * The value part stands in as the natural value of the pair.
	 */
	public FieldFacade getNaturalValue() {
		return getValue();
	}

    public Collection<? extends FieldFacade> getNaturalChildren() {
        return getValue().getChildren();
    }

	/**
	 * Gives the pair as name=value, for example a=1, from the string values of both facades.
	 */
	public String toString() {
		return getName().getStringValue() + "=" + getValue().getStringValue();
	}
}
