package com.aldelix.model;

import java.util.EventObject;
import java.util.Vector;

/*
    Goals:
        It has to be small enough to be used in
        user-interface context meant to be responsive.
        
        It needs a well defined type of event and
        data associated with event.
        
        it needs access to iElement that caused the
        event.
    
    Solutions:
        This is not really weak mode event, instead
        it is a bit specialized composite generated event.
        Don't create this element all the time. Reuse it.
        
        Alternatives: The additional containee can be
        implemented as composite. In this case you must
        implement some sort of iConnectable interface.
*/

public class CompositeEvent
// The iElement passed around is too big and too flexible
// for a UI library module. It render too much
	extends		EventObject
{

	/**
	 * Event type codes; these match the values in SetEvent.
	 */
	public static final int	cElementChanged 		= 0;
	public static final int	cElementAdded   		= 1;
	public static final int	cElementRemoved 		= 2;
	public static final int cAllElementsRemoved 	= 3;
	public static final int	cAllElementsAdded		= 4;

	private iComposite	_element;
	private int			_type = CompositeEvent.cElementChanged;
	private Object 		_args = null;
	
	public CompositeEvent(iComposite composite, iComposite element, int eventType)
	{
		super(composite);
		_element	= element;
		_type		= eventType;
	}
	
	public CompositeEvent(iComposite composite, iComposite element, int eventType,Object args)
	{
		this(composite,element,eventType);
		_args		= args;
	}
	
	public int getEventType()
	{
		return _type;
	}
	
	public iComposite getTarget()
	{
		return _element;
	}
	
	public Object getSource()
	{
		// Always the composite that raised the event, as passed to the constructor.
		return (iComposite)super.getSource();
	}
	
	public void notify(Vector listeners)
	{
		Object		listener;

		// Walks from the end, so listeners that remove themselves while being notified do not
		// cause later ones to be skipped.
		for (int i = listeners.size() - 1; i >= 0; i--)
		{
			listener = listeners.elementAt(i);
			
			// Entries that are not composite listeners are skipped silently.
			if (listener instanceof iCompositeListener)
				((iCompositeListener)listener).compositeEventOccurred(this);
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
