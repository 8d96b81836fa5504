/*
 * A string facade that is already composite, so both the composite view and the conversion return
 * this object. Both methods are final, so subclasses keep that behavior.
 */
package com.dalvinia.trainer.playback.fields;

public abstract class CompositeStringFieldFacade extends StringFieldFacade implements CompositeFieldFacade
{
	public CompositeStringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID id,
			String displayName, StringValueFieldData field)
	{
		super(parent, id, displayName, field);
	}
	
	@Override
	protected final CompositeFieldFacade asCompositeField()
	{
		return this;
	}
	
	@Override
	protected final CompositeFieldFacade convertToComposite()
	{
		return this;
	}
}
