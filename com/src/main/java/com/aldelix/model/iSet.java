package com.aldelix.model;

import java.util.Enumeration;

/**
 * An ordered collection of objects that tells registered listeners about each change, with a
 * {@link SetEvent}.
 */
public interface iSet
{
    /**
     * Enumerates the elements in index order, from 0 to size() - 1.
     */
    public Enumeration elements();

    public int size();

    public Object elementAt(int index);

    public int indexOf(Object element);

    public boolean contains(Object element);

    /**
     * Adds at the end.
     */
    public void addElement(Object element);

    /**
     * Adds at the given index.
     */
    public void addElement(Object element, int index);

    public void removeElement(Object element);

    public void removeAll();

    /**
     * Replaces the element at the given index.
     */
    public void setElement(Object element, int index);

    /**
     * Each registered listener gets a SetEvent for every change made through the methods above.
     */
    public void addSetListener(iSetListener listener);
}
