package com.dalvinia.util;

import com.aldelix.util.Debug;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps a caller-supplied collection and notifies the registered CollectionListeners each time add
 * succeeds. Listeners are kept in a copy-on-write list, so adding or removing one during a
 * notification does not disturb the loop in progress. The wrapped collection is held by reference,
 * so changes made to it directly reach no listener.
 */
public class ManagedCollection<E> implements ListenerManager<CollectionListener<E>>
{
    public ManagedCollection(Collection<E> read_source)
    {
        _elements = read_source;
    }

    public boolean add(E e)
    {
        boolean success = _elements.add(e);

        // Listeners hear only about elements the collection actually accepted; a set that rejects
        // a duplicate produces no event.
        if (success)
        {
	        for (CollectionListener<E> listener : _listeners)
	        {
                // A listener's RuntimeException is logged and swallowed, so the remaining
                // listeners are still notified and add still returns its result.
                try
                {
		            listener.elementAdded(e);
                }
                catch (RuntimeException ex)
                {
                    Debug.log.out("ManagedCollection.add - exception from listener: ", ex);
                }
	        }
        }

        return success;
    }

    public Collection<E> getElements()
    {
        // Callers get a read-only view, which still reflects later changes to the wrapped
        // collection.
        return Collections.unmodifiableCollection(_elements);
    }

    // **************************************************************************************
    // **                                                                                  **
    // **    ListenerManager<CollectionListener<E>>                                        **
    // **                                                                                  **
    // **                                                                                  **
    // **************************************************************************************
    public void addListener(CollectionListener<E> listener)
    {
        // Null listeners are rejected at registration rather than failing on each later add.
        if (listener == null)
        {
            throw new NullPointerException("listener");
        }
        else
        {
            _listeners.add(listener);
        }
    }

    public void removeListener(CollectionListener<E> listener)
    {
        _listeners.remove(listener);
    }

    private final Collection<E> _elements;
    private final CopyOnWriteArrayList<CollectionListener<E>> _listeners = new CopyOnWriteArrayList<CollectionListener<E>>();
}
