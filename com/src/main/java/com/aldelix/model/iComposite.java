package com.aldelix.model;

import java.util.Enumeration;

/**
 * A node of a tree of elements (e.g. test case, page, transaction) that keeps its children in
 * order and tells registered listeners about changes to them.
 */
public interface iComposite
{
    /**
     * @return the children in order, or null if the composite has none to list.
     */
    public Enumeration getChildren();

    /**
     * @return the child at the given index.
     */
    public iComposite childAt(int index);

    /**
     * @return the index of the given child.
     */
    public int indexOf(iComposite child);

    /**
     * Adds a child at the end.
     */
    public void add(iComposite element);

    /**
     * Adds a child at the given index.
     */
    public void add(iComposite element, int index);

    /**
     * Removes the given child.
     */
    public void remove(iComposite element);

    /**
     * @return the number of children.
     */
    public int getCompositeSize();

    /**
     * Registers a listener told about every change to the children.
     */
    public void addCompositeListener(iCompositeListener listener);

    /**
     * Removes a listener; nothing happens if it was not registered.
     */
    public void removeCompositeListener(iCompositeListener listener);
}
