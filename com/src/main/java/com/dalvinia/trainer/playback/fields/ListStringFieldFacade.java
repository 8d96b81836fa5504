/*
 * Presents a parsed string list as child facades named by their position, and rejects every
 * insertion and deletion.
 */
package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class ListStringFieldFacade extends CompositeStringFieldFacade implements ListFieldFacade {
	public ListStringFieldFacade(BaseFieldFacade parent, FieldFacadeRelativeUID uid, String path,
	ParsedListStringFieldData<?> field) {
		super(parent, uid, path, field);
	}

	private ParsedListStringFieldData<?> getListField() {
		return (ParsedListStringFieldData<?>) this.getField();
	}
	
	/**
	 * Provides access to the child fields of this composite field.
	 */
	@Override
	public List<? extends StringFieldFacade> getChildren() {
		List<? extends StringValueFieldData> children = this.getListField().getChildren();
		List<StringFieldFacade> facades = new ArrayList<StringFieldFacade>(children.size());
		// Each child's uid and name come from its list index, so the third child gets index 2 and
		// the name [2].
		for (ListIterator<? extends StringValueFieldData> iter = children.listIterator(); iter.hasNext();) {
			int index = iter.nextIndex();
			StringValueFieldData field = iter.next();
			facades.add(wrapChild(new FieldFacadeRelativeUID(index),
				getName(index), field));
		}
		
		return facades;
	}
	
	/**
	 * Names a child by its index in brackets.
	 * @param index index of child field within parent
	 * @return a name for the child
	 */
	protected static String getName(int index) {
		// The shared MessageFormat is not thread-safe, so formatting is done under its lock.
		synchronized (INDEXED_NAME) {
			return INDEXED_NAME.format(new Object [] { Integer.valueOf(index) });
		}
	}
	private final static MessageFormat INDEXED_NAME = new MessageFormat("[{0,number,integer}]");
	
	/**
	 * Always throws UnsupportedOperationException, whatever the index or source.
	 */
	public void insertChild(int index, DataSource source) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Always throws UnsupportedOperationException, whatever the index.
	 */
	public void deleteChild(int index) {
		throw new UnsupportedOperationException();
	}
}
