package com.aldelix.model;

import java.util.EventObject;
import java.util.Vector;

/*
	Goals:
		It has to be smale enough to be used in
		user interface context meant to be responsive.
		
		It needs a well defined type of event and
		data associated with event.
		
		it needs access to the object that caused the
		event.
		
	Solutions:
		This is not really week mode event, istedtt
		is a bit spsesilezed composite generated event.
		Don not create this element all the time. Reuse it.
		
		Alternatives: The additional containee can be
		implemented as composite. In this case you must
		implement some sort of iConnectable interface.
*/

public class SetEvent
// nameing convention based on java.awt.event
	extends		EventObject
{
	public static final int	cElementChanged 		= 0;
	public static final int	cElementAdded   		= 1;
	public static final int	cElementRemoved 		= 2;
	public static final int cAllElementsRemoved 	= 3;
	public static final int	cAllElementsAdded		= 4;

	private Object		_element;
	private int			_type = SetEvent.cElementChanged;
	private Object 		_args = null;
	
	public SetEvent(iSet set,Object element,int eventType)
	{
		super(set);
		_element	= element;
		_type		= eventType;
	}
	
	public SetEvent(iSet set,Object element,int eventType,Object args)
	{
		this(set,element,eventType);
		_args		= args;
	}
	
	public int getEventType()
	{
		return _type;
	}
	
	public Object getElement()
	{
		return _element;
	}
	
	public iSet getSet()
	{
		return (iSet)super.getSource();
	}
	
	public void notify(Vector listeners)
	{
		Object		listener;

		// Walks from the end, so listeners that remove themselves while being notified do not
		// cause later ones to be skipped.
		for (int i = listeners.size() - 1; i >= 0; i--)
		{
			listener = listeners.elementAt(i);
			
			if (listener instanceof iSetListener)
				((iSetListener)listener).setEventOccurred(this);
		}
	}
	
	public void setArgs(Object newArgs)
	{
		this._args = newArgs;
	}
	
	public Object getArgs()
	{
		return _args;
	}
	
}
