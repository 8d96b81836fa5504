package com.aldelix.util;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A view of a list that shows only the elements its filter finds visible. Indexes are those of
 * the visible elements. Visibility is asked of the filter each time the view is used, and changes
 * made through the view go to the underlying list: an element added at a visible index goes just
 * before the visible element that had that index (at the end when there is none), and removing or
 * replacing works on the underlying element found at that index.
 */
public class FilteredList<E> extends AbstractList<E>
{
    /**
     * Decides which elements of a {@link FilteredList} are shown.
     */
    public interface Filter
    {
        /**
         * @return true if the element is to be shown.
         */
        public boolean getVisibility(Object value_from_list);
    }

    /**
     * @param list the underlying list.
     * @param filter decides which of its elements are shown.
     */
    public FilteredList(List<E> list, Filter filter)
    {
        if (list == null)
            throw new NullPointerException("list");
        if (filter == null)
            throw new NullPointerException("filter");
        _list = list;
        _filter = filter;
    }

    @Override
    public E get(int index)
    {
        return _list.get(toUnfilteredIndex(index));
    }

    @Override
    public int size()
    {
        int count = 0;
        for (E e : _list)
            if (_filter.getVisibility(e))
                count++;
        return count;
    }

    @Override
    public boolean isEmpty()
    {
        for (E e : _list)
            if (_filter.getVisibility(e))
                return false;
        return true;
    }

    @Override
    public E set(int index, E element)
    {
        return _list.set(toUnfilteredIndex(index), element);
    }

    @Override
    public void add(int index, E element)
    {
        if (index < 0)
            throw new IndexOutOfBoundsException("Index: " + index);
        // the underlying index of the visible element now at index, or the end of the list
        int visible = 0;
        int i = 0;
        for (; i < _list.size(); i++)
        {
            if (_filter.getVisibility(_list.get(i)))
            {
                if (visible == index)
                    break;
                visible++;
            }
        }
        // Only an index past the visible size fails; an index equal to it was allowed by leaving
        // the loop at the end.
        if (i == _list.size() && visible < index)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + visible);
        _list.add(i, element);
        modCount++;
    }

    @Override
    public boolean add(E element)
    {
        // This adds at the end whatever the filter says, so a hidden element leaves size()
        // unchanged.
        _list.add(element);
        modCount++;
        return true;
    }

    @Override
    public E remove(int index)
    {
        // Counting modifications lets AbstractList's list iterators and sublists detect the
        // change.
        modCount++;
        return _list.remove(toUnfilteredIndex(index));
    }

    /**
     * Removes the first visible element equal to <code>o</code> from the underlying list.
     */
    @Override
    public boolean remove(Object o)
    {
        for (int i = 0; i < _list.size(); i++)
        {
            E e = _list.get(i);
            // Equality is tested first, and hidden equal elements are skipped, not removed.
            if ((o == null ? e == null : o.equals(e)) && _filter.getVisibility(e))
            {
                _list.remove(i);
                modCount++;
                return true;
            }
        }
        return false;
    }

    @Override
    public int indexOf(Object o)
    {
        int visible = 0;
        for (E e : _list)
        {
            if (_filter.getVisibility(e))
            {
                if (o == null ? e == null : o.equals(e))
                    return visible;
                visible++;
            }
        }
        return -1;
    }

    /**
     * Walks the visible elements in one pass over the underlying list.
     */
    @Override
    public Iterator<E> iterator()
    {
        return new Iterator<E>()
        {
            public boolean hasNext()
            {
                // Visibility is asked again on each call, so the filter's current answer decides.
                // This iterator makes no concurrent-modification check.
                while (_next < _list.size() && !_filter.getVisibility(_list.get(_next)))
                    _next++;
                return _next < _list.size();
            }

            public E next()
            {
                if (!hasNext())
                    throw new NoSuchElementException();
                _last = _next++;
                return _list.get(_last);
            }

            public void remove()
            {
                if (_last < 0)
                    throw new IllegalStateException();
                _list.remove(_last);
                // Removing shifts the following element into _last, so _next steps back to it.
                _next = _last;
                _last = -1;
            }

            private int _next = 0;
            private int _last = -1;
        };
    }

    /**
     * @return an enumeration of the visible elements.
     */
    public Enumeration<E> elements()
    {
        // Collections.enumeration walks this view's own iterator, so only visible elements are
        // returned.
        return Collections.enumeration(this);
    }

    /**
     * This scans the underlying list from the start on every call, so get, set and remove take
     * linear time, and a loop over get(i) takes quadratic time.
     */
    private int toUnfilteredIndex(int index)
    {
        if (index >= 0)
        {
            int visible = 0;
            for (int i = 0; i < _list.size(); i++)
            {
                if (_filter.getVisibility(_list.get(i)))
                {
                    if (visible == index)
                        return i;
                    visible++;
                }
            }
        }
        // A negative index, or one at or past the visible size, ends here.
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    private final List<E> _list;
    private final Filter _filter;
}
