package com.dalvinia.trainer.playback.fields;

import com.aldelix.util.TextFactory;

import java.util.Collection;

public interface NameValueFieldFacade extends ComponentFieldFacade {
	/**
	 * These labels are translated once, when the interface is initialized, and are shared as
	 * component identifiers.
	 */
	public final static String NAME_OF_NAME = TextFactory.getText(NameValueFieldData.COMPONENT_NAME);
	public final static String NAME_OF_VALUE = TextFactory.getText(NameValueFieldData.COMPONENT_VALUE);
	public final static String NAME_OF_ATTRIBUTES = TextFactory.getText(NameValueAttributeFieldData.COMPONENT_ATTRIBUTES);
	
	public FieldFacade getName();
	/**
	 * May return null.
	 * @return The value associated with this name.
	 */
	public FieldFacade getValue();
	
	/**
	 * If there is a value associated with this name, that value is returned.  If
	 * there value is not present, maybe there are attributes?  Anyway, if there
	 * is an natural expression of this object in the form of a value, then that
	 * is what is this natural value.  If there's no value, the attributes are the
	 * natural value.
	 */
	public FieldFacade getNaturalValue();
	
	/**
	 * Convenience method that gathers the children of the value and of the
	 * attributes, where present.
	 * @return an collection potentially made up of several collections.
	 */
	public Collection<? extends FieldFacade> getNaturalChildren();
}
