/*
 * Keeps a model set in step with an observable list in both directions. List callbacks are applied
 * to the set, and the set's add and remove events are sent back to the list. In-progress flags
 * stop changes this adapter made itself from echoing back. Only the two-argument constructor
 * registers on the set and keeps a list.
 */
package com.dalvinia.repository;

import com.aldelix.model.Set;
import com.aldelix.model.SetEvent;
import com.aldelix.model.iSetListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.apache.commons.collections.ObservableList;

public class ObservableToSetAdapter implements ListObserver, iSetListener
{
 public ObservableToSetAdapter( Set set) { _set = set; }
 public ObservableToSetAdapter( Set set, ObservableList list)
 	{ 
	 _set = set; 
	 _set.addSetListener(this);
	 _list = list;
 	}

 	public void elementsAdded(List list, int firstElement, int endElement) 
 	{ 
 		// Copies endElement elements starting at firstElement, so first 2 and end 3 copies indexes
 		// 2, 3 and 4.
 		for (int ii = 0; ii < endElement; ii++)
 		{
 			// This flag makes setEventOccurred ignore the set's resulting add event.
 			addInProgress = true;
		 _set.addElement(list.get(firstElement + ii));
		 addInProgress = false;
 		}
 	}

	public void elementRemoved(List list, Object element, int index)
	{
		removeInProgress = true;
		_set.removeElement(element);
		removeInProgress = false;
	}

 	public void elementsRemoved(List list)
 	{
 		// A bulk removal with no collection empties the whole set.
 		_set.removeAll();
 	}

	public void elementsRemoved(List list,Collection removed) 	
	{ 
		for (Iterator i = removed.iterator(); i.hasNext();)
			_set.removeElement(i.next());
	}
	/**
	 * Rebuilds the set from the given collection, which is taken as the elements to keep.
	 */
	public void elementsRetained(List list,Collection removed)
	{
		_set.removeAll();
		for (Iterator i = removed.iterator(); i.hasNext();)
			_set.addElement(i.next());
	}
	public void elementReplaced(List list,int index) 
	{
		_set.setElement(list.get(index), index);
	}
	 public void error(List list, String message, int errorType)
	 {
		 if (_list != null)
			 _list.notifyError(message, errorType);
	 }
	
 	/** Called when set event occurs. */
	public void setEventOccurred(SetEvent event)
	{
		// Type 1 is handled as an add and type 2 as a removal; any other type is ignored.
		if (event.getEventType() == 1)
		{
			if (!addInProgress)
				_list.addSetElement(event.getElement(),this);
		}
		else
		if (event.getEventType() == 2)
		{
			if (!removeInProgress)
				_list.removeSetElement(event.getElement(),this);
		}
	}

	private boolean removeInProgress = false;
	private boolean addInProgress = false;
	private Set _set;
	private ObservableList _list;
}
