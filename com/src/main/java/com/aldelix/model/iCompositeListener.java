package com.aldelix.model;

import java.util.EventListener;

/**
 * Told about changes to the children of an {@link iComposite}.
 */
public interface iCompositeListener extends EventListener
{
    /**
     * Called for each change to the children of a composite this listener is registered with.
     */
    public void compositeEventOccurred(CompositeEvent event);
}
