package com.aldelix.model;

import java.util.EventListener;

/**
 * Told about changes to the contents of an {@link iSet}.
 */
public interface iSetListener extends EventListener
{
    /**
     * Called for each change to the contents of a set this listener is registered with.
     */
    public void setEventOccurred(SetEvent event);
}
