package com.aldelix.model;

import java.util.List;

/**
 * A composite some of whose children can be hidden by a filter. The indexes of
 * {@link iComposite} count the visible children only; the methods here work on the unfiltered
 * children.
 */
public interface iFilteredComposite extends iComposite
{
    /**
     * @param exclude_filtered true for the visible children only, false for all of them.
     * @return the children, read-only.
     */
    public List<?> getAllElements(boolean exclude_filtered);

    /**
     * Inserts a child at an index of the unfiltered children.
     */
    public void storeElement(int index, iComposite element);

    /**
     * Removes the child at an index of the unfiltered children.
     *
     * @return the child removed.
     */
    public iComposite unstoreElement(int index);

    /**
     * Removes the given child, visible or not.
     *
     * @return false if it was not a child.
     */
    public boolean unstoreElement(iComposite element);
}
