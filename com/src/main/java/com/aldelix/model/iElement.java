package com.aldelix.model;

/**
 * An element of the model that tells registered listeners when it changes.
 */
public interface iElement
{
    /**
     * Registers a listener to be told of each change to this element.
     */
    public void addElementListener(iElementListener listener);

    /**
     * Nothing happens if the listener was not registered.
     */
    public void removeElementListener(iElementListener listener);
}
