package com.aldelix.model;

import com.aldelix.util.FastVector;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Enumeration;

public class Set
// this is a set of objects. A set identifies elements that
// can by access by a user or system defined interface.
// Groups of elements are specific sets. Also, guirks
// are usually associated with some sets.It can access
//	elements from any number of threads.
	implements	iSet, Serializable
{

	/**
	 * @serial	The vector holding all managed
	 * 			elements.
	 */
	private	FastVector	_vec;
	
	/**
	 * @serial	This vector holds all the managed
	 * 			listeners. This field is tansient
	 * 			since this must be reconstructed
	 * 			on the server when this is used as
	 * 			a forward element.
	 */
	private transient FastVector	_vecListeners;

	static final long serialVersionUID = -1715394454403274707L;
	
	public Set()
	{
		_vec			= new FastVector();
		// Listeners are transient and rebuilt in readObject.
		_vecListeners	= new FastVector();
	}
	
	public Enumeration elements()
	{
		return _vec.elements();
	}

	public int size()
	{
		return _vec.size();
	}

	public void addSetListener(iSetListener l)
	{
		// A null list is handled here as well as in readObject.
		if (_vecListeners == null)
			this._vecListeners = new FastVector();
	
		_vecListeners.addElement(l);
		// A new listener receives cAllElementsAdded with a null element at once, so it can load
		// the current contents.
		l.setEventOccurred(new SetEvent(this,null,SetEvent.cAllElementsAdded));
	}

	public void removeSetListener(iSetListener l)
	{
		if (_vecListeners == null)
			this._vecListeners = new FastVector();
	
		// Does nothing if the listener was never added.
		_vecListeners.removeElement(l);
	}

	public Object elementAt(int i)
	{
		return _vec.elementAt(i);
	}
	
	public int indexOf(Object ob)
	{
		return _vec.indexOf(ob);
	}
	
	public boolean contains(Object ob)
	{
		return _vec.contains(ob);
	}

	public void addElement(Object ob)
	{
		_vec.addElement(ob);
		notifyListeners(ob,SetEvent.cElementAdded);
	}
	
	public void addElement(Object ob,int index)
	{
		_vec.insertElementAt(ob,index);
		notifyListeners(ob,SetEvent.cElementAdded);
	}
	
	public void removeElement(Object ob)
	{
		_vec.removeElement(ob);
		// Notifies even when the object was not in the set.
		notifyListeners(ob,SetEvent.cElementRemoved);
	}
	
	public void removeAll()
	{
		_vec.removeAllElements();
		notifyListeners(null,SetEvent.cAllElementsRemoved);
	}
	
	public void notifyListeners(Object o,int eventType)
	{
		if (_vecListeners == null)
			return;
	
		Enumeration		e	= _vecListeners.elements();
		
		while (e.hasMoreElements())
			((iSetListener)e.nextElement()).setEventOccurred(new SetEvent(this,o,eventType));
	}
	
	public void setElement(Object ob,int i)
	{
		_vec.setElementAt(ob,i);
		notifyListeners(ob,SetEvent.cElementChanged);
	}
	
	public Enumeration getListeners()
	{
		// Listeners are rebuilt after deserialization, so the list exists here in any instance
		// built by the shown constructor or readObject.
		return _vecListeners.elements();
	}

	private void readObject(ObjectInputStream aStream) throws IOException, ClassNotFoundException
	{		
		aStream.defaultReadObject();
		// Listeners are not serialized, so a deserialized set starts with none.
		_vecListeners = new FastVector();
	}

}
