package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

/**
 * Told by an {@link ObservableList} about each change, after it has been applied to the list.
 */
public interface ListObserver {
    /**
     * @param list the list changed.
     * @param index index of the first element added.
     * @param count number of elements added.
     */
    public void elementsAdded(List list, int index, int count);

    /**
     * @param element the element removed.
     * @param index the index it had.
     */
    public void elementRemoved(List list, Object element, int index);

    /**
     * All elements were removed.
     */
    public void elementsRemoved(List list);

    /**
     * @param removed the elements asked to be removed.
     */
    public void elementsRemoved(List list, Collection removed);

    /**
     * @param retained the elements asked to be kept; all others were removed.
     */
    public void elementsRetained(List list, Collection retained);

    /**
     * @param index index of the element replaced.
     */
    public void elementReplaced(List list, int index);

    /**
     * Reports an error raised for the list.
     */
    public void error(List list, String message, int error_type);
}
