package com.aldelix.util;

import java.util.Vector;

/**
 * The vector the model classes keep their children and listeners in (and save with them).
 * It is a {@link Vector}, so it can be handed to the event classes' <code>notify(Vector)</code>.
 */
public class FastVector<E> extends Vector<E>
{
    public FastVector()
    {
        super();
    }

    /**
     * @param initial_capacity number of elements it can hold before it grows.
     */
    public FastVector(int initial_capacity)
    {
        super(initial_capacity);
    }

    @Override
    @SuppressWarnings("unchecked")
    public FastVector<E> clone()
    {
        // Vector.clone copies the element array but not the elements themselves. The cast holds
        // because clone keeps the runtime class.
        return (FastVector<E>)super.clone();
    }

    /**
     * Changing this value makes vectors that were saved earlier unreadable.
     */
    static final long serialVersionUID = 4381205935094453118L;
}
