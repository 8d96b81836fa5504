/*
 * List that forwards every List call to a wrapped list, giving subclasses single methods to
 * override. It keeps no state of its own; equals and hashCode are not overridden, so they use
 * object identity rather than list contents.
 */
package org.apache.commons.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class ProxyList implements List {
    /**
     * Wrapped list; subclasses use it directly to change it without going through their own
     * overrides. A null list fails on first use.
     */
    protected List _list;

    /**
     * Keeps the given list, not a copy; later changes to it show through this wrapper.
     */
    public ProxyList(List list) {
        _list = list;
    }

    public int size() {
        return (_list.size());
    }

    public boolean isEmpty() {
        return (_list.isEmpty());
    }

    public boolean add(Object o) {
        return (_list.add(o));
    }

    public void add(int index, Object element) {
        _list.add(index, element);
    }

    public Object set(int index, Object element) {
        return (_list.set(index, element));
    }

    public boolean addAll(Collection c) {
        return (_list.addAll(c));
    }

    public boolean addAll(int index, Collection c) {
        return (_list.addAll(index, c));
    }

    /**
     * Removes only the first equal element, per the List contract.
     */
    public boolean remove(Object o) {
        return (_list.remove(o));
    }

    public Object remove(int index) {
        return (_list.remove(index));
    }

    public boolean removeAll(Collection c) {
        return (_list.removeAll(c));
    }

    public boolean retainAll(Collection c) {
        return (_list.retainAll(c));
    }

    public void clear() {
        _list.clear();
    }

    public int indexOf(Object o) {
        return (_list.indexOf(o));
    }

    public int lastIndexOf(Object o) {
        return (_list.lastIndexOf(o));
    }

    public Object get(int index) {
        return (_list.get(index));
    }

    public boolean contains(Object o) {
        return (_list.contains(o));
    }

    public boolean containsAll(Collection c) {
        return (_list.containsAll(c));
    }

    /**
     * Iterators and sublists come from the wrapped list, so changes made through them bypass
     * overrides in subclasses.
     */
    public Iterator iterator() {
        return (_list.iterator());
    }

    public ListIterator listIterator() {
        return (_list.listIterator());
    }

    public ListIterator listIterator(int index) {
        return (_list.listIterator(index));
    }

    public Object[] toArray() {
        return (_list.toArray());
    }

    public Object[] toArray(Object[] a) {
        return (_list.toArray(a));
    }

    public List subList(int fromIndex, int toIndex) {
        return (_list.subList(fromIndex, toIndex));
    }
}
