package com.aldelix.model;

import java.util.EventObject;
import java.util.Vector;

/*
    Goals:
        It has to be small enough to be used in user-interface context meant to be responsive.   
        It needs a well defined type of event and data associated with event.       
        it needs access to iElement that caused the event.
    
    Solutions:
        This is not really weak mode event, instead it is a bit specialized composite generated event.
        Don't create this element all the time. Reuse it.
        
        Alternatives: The additional containee can be implemented as composite.
                      In this case you must implement some sort of iConnectable interface.
*/

public class ElementEvent
// The iElement passed around is too big and too flexible
// for a UI library module. It renders too much
	extends		EventObject
{
    /**
     * Element changed event
     */
	public final static int	cElementChanged 		= 0;

	private int			_type = cElementChanged;
	private Object      _data = null;
	
    /**
     * Create a "element changed" event.
     * @param element  element that generated the event.
     */
	public ElementEvent(iElement element)
	{
		super(element);
	}

    /**
     * Create an element changed event of the given type.
     * @param element  element that generated the event
     * @param eventType type of event
     */
	public ElementEvent(iElement element, int eventType)
	{
		// Chains to the element-only constructor, which sets the source, then replaces the default
		// type.
		this(element);
		_type = eventType;
	}

    /**
     * Create an element changed event with supporting data.
     * @param element  element that generated the event
     * @param eventType type of event
     * @param data data to associate with this event
     */	
	public ElementEvent(iElement element, int eventType, Object data)
	{
		this(element, eventType);
		_data = data;
	}
	
    /**
     * Get the event type
     * @return  event type
     */
	public int getType()
	{
		return _type;
	}
	
    /**
     * Get the element that created this event.
     * @return element
     */
	public iElement getElement()
	{
		// The source is always an iElement, since every constructor passes one.
		return (iElement)super.getSource();
	}
	
    /**
     * Get data associated with this object.
     * @return data passed with this object/
     */
	public Object getData()
	{
		return _data;
	}
	
    /**
     * Notify all listeners in the list that this event has occured. This
     * method will skip any element in the list that are not iElementListeners
     */
	public void notify(Vector listeners)
	{
        Object      listener;

        // Walks from the end, so listeners removed during notification are tolerated.
        for (int i = listeners.size() - 1; i >= 0; i--)
        {
            try
            {
                listener = listeners.elementAt(i);

                if (listener instanceof iElementListener)
                    ((iElementListener)listener).elementEventOccurred(this);
            }
            catch (ArrayIndexOutOfBoundsException ai)
            {
                // Just fail silently
            }
        }
    }
}
