package com.aldelix.model;

import java.io.Serializable;

public class UniqueSet extends Set implements Serializable
// special type of set where no 2 elements can be equals as
// defined by the equils method.
{
	/**
	 * Same value as Set's serialVersionUID.
	 */
	static final long serialVersionUID = -1715394454403274707L;
	
	public UniqueSet()
	{
		super();
	}
	
	public void addElement(Object ob)
	{
		// Uniqueness uses contains, that is equals, and costs a linear scan per add.
		if (contains(ob))
			throw new ArrayStoreException("Set member is not unique.");
		else
			super.addElement(ob);
	}
	
	public void addElement(Object ob,int index)
	{
		// Duplicates are rejected before insertion, so the set and its listeners are left
		// unchanged.
		if (contains(ob))
			throw new ArrayStoreException("Set member is not unique.");
		else
			super.addElement(ob,index);
	}
	
}
