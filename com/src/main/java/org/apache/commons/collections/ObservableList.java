/*
 * Wraps a list and, after each change made through it, tells the registered observers what changed
 * by index, count or affected collection. The observer list is shared by reference with the
 * notifier, so observers added or removed take effect on the next event. The set-element methods
 * report to every observer except the one that caused the change.
 */
package org.apache.commons.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ObservableList extends ProxyList {
    /**
     * Synchronized wrapper, so single add, remove and get calls on it are each atomic.
     */
    List _observers =
            Collections.synchronizedList(new ArrayList(5));
    ObserverNotifier _notifier = new ObserverNotifier(_observers);

    public ObservableList(List list) {
        super(list);
    }

    @Override
    public boolean add(Object o) {
        boolean ret = _list.add(o);
        if (ret) {
            // The new element sits at the end, so its index is size - 1.
            _notifier.elementsAdded(this, _list.size() - 1, 1);
        }
        return (ret);
    }

    @Override
    public void add(int index, Object element) {
        _list.add(index, element);
        _notifier.elementsAdded(this, index, 1);
    }

    @Override
    public Object set(int index, Object element) {
        Object ret = super.set(index, element);
        _notifier.elementReplaced(this, index);
        return (ret);
    }

    @Override
    public boolean addAll(Collection c) {
        int size = _list.size();
        boolean ret = _list.addAll(c);
        // Starts at the old size and counts c.size() as given, whatever addAll returned.
        _notifier.elementsAdded(this, size, c.size());
        return (ret);
    }

    @Override
    public boolean addAll(int index, Collection c) {
        boolean ret = _list.addAll(index, c);
        _notifier.elementsAdded(this, index, c.size());
        return (ret);
    }

    @Override
    public boolean remove(Object o) {
        // Only the first equal element is removed, and its index is reported.
        int index = _list.indexOf(o);
        if (index == -1) {
            return (false);
        }

        _list.remove(index);
        _notifier.elementRemoved(this, o, index);
        return (true);
    }

    @Override
    public Object remove(int index) {
        Object ret = _list.remove(index);
        _notifier.elementRemoved(this, ret, index);
        return (ret);
    }

    @Override
    public boolean removeAll(Collection c) {
        boolean ret = _list.removeAll(c);
        if (ret) {
            // Observers get the argument collection rather than removed indices.
            _notifier.elementsRemoved(this, c);
        }
        return (ret);
    }

    @Override
    public boolean retainAll(Collection c) {
        boolean ret = _list.retainAll(c);
        if (ret) {
            _notifier.elementsRetained(this, c);
        }
        return (ret);
    }

    @Override
    public void clear() {
        // Clearing an empty list sends no event.
        if (_list.size() > 0) {
            _list.clear();
            _notifier.elementsRemoved(this);
        }
    }

    public void notifyError(String text, int code) {
        _notifier.error(this, text, code);
    }

    /**
     * Adds like add, but src is not told about its own change.
     */
    public void addSetElement(Object o, ListObserver src) {
        if (_list.add(o)) {
            _notifier.setElementsAdded(this, _list.size() - 1, 1, src);
        }
    }

    public void removeSetElement(Object o, ListObserver src) {
        int index = _list.indexOf(o);
        if (index == -1) {
            return;
        }
        _list.remove(index);
        _notifier.setElementsRemoved(this, o, index, src);
    }

    public void addObserver(ListObserver handler) {
        _observers.add(handler);
    }

    public void removeObserver(ListObserver handler) {
        _observers.remove(handler);
    }
}
