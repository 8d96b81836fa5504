/*
 * Wraps a parsed list of name/value entries with binary parts as child facades, one per element.
 * Each child gets a UID and a name built from its index and this facade's display name, and is
 * wrapped by the inherited wrapChild.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class BinaryNameValueListFieldFacade extends ListBinaryFieldFacade implements ListFieldFacade
{
	public BinaryNameValueListFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID id,
			String displayName, ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> field)
	{
		super(parent, id, displayName, field);
	}
	
	/**
	 * The cast narrows getField back to the list type that the constructor accepted.
	 */
	private ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> getListField()
	{
		return (ParsedListFieldData<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>>) getField();
	}
	
	@Override
	public List<NameValueBinaryFieldFacade> getChildren()
	{
		List<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> fields = getListField().getChildren();
		List<NameValueBinaryFieldFacade> facades = new ArrayList<NameValueBinaryFieldFacade>(fields.size());
		for (ListIterator<? extends BaseNameValueFieldData<? extends ParsedBinaryFieldData>> i = fields.listIterator();  i.hasNext();  )
		{
			// nextIndex is read before next, so the UID and the name use the position of the
			// element about to be wrapped; the first element is index 0.
			int childIndex = i.nextIndex();
			FieldFacadeRelativeUID uid = new FieldFacadeRelativeUID(childIndex);
			facades.add(wrapChild(uid, getName(getDisplayName(), childIndex), (BinaryNameValueFieldData) i.next()));
		}
		return facades;
	}
}
