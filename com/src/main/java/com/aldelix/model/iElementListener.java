package com.aldelix.model;

import java.util.EventListener;

/**
 * Told about changes to an {@link iElement}.
 */
public interface iElementListener extends EventListener
{
    /**
     * Called with the event describing a change to the element.
     */
    public void elementEventOccurred(ElementEvent event);
}
