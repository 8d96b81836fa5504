package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;

import java.util.List;

public interface ListFieldFacade extends CompositeFieldFacade {
	/**
	 * Provides access to the child field facades.
	 */
	List<? extends FieldFacade> getChildren();
	
	/**
	 * Adds a new field facade into this container at the specified index.  This
	 * method will cause the page this field is part of to be modified.  No
	 * additional work is needed by the caller.
	 */
    void insertChild(int index, DataSource source);
    
	/**
	 * Removes a field facade from this container at the specified index.  This
	 * method will cause the page this field is part of to be modified.  No
	 * additional work is needed by the caller.
	 */
    void deleteChild(int index);
}
