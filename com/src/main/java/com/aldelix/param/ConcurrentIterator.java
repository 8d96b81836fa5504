package com.aldelix.param;

import java.io.Serializable;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**A thread safe iterator. Operations on this iterator are synchronized such
 * that it can be called from multiple threads.
 *
 **/
public class ConcurrentIterator implements ListIterator, Serializable,
    Cloneable
{
  /**
   * Construct an iterator positioned at the beginning of the specified list.
   *
   * @param listRef The collection to be iterated.
   */
  ConcurrentIterator(List listRef)
  {
    _list = listRef;
  }
  /**
   * Return <tt>true</tt> if there are more elements to the left.
   *
   * @return <tt>true</tt> if there are more elements to the left.
   */
  public synchronized boolean hasPrevious()
  {
    return _cursor != 0;
  }
  /**
   * Return the element to the left of this position. At the beginning of the
   * list, throws <tt>NoSuchElementException</tt>.
   *
   * @return The element to the left of this position.
   */
  public synchronized Object previous()
  {
    Object rctValue = null;
    try
    {
      // The cursor is decremented before get, so a failed call at position 0 leaves the cursor at
      // -1.
      rctValue = _list.get(--_cursor);
      checkForComodification();
      _lastRet = _cursor;
    }
    catch (IndexOutOfBoundsException anIO)
    {
      checkForComodification();
      throw new NoSuchElementException();
    }
    return rctValue;
  }
  /**
   * Return the "numerical position" of the cursor. This method will always be
   * consistent with <tt>hasNext</tt>.
   *
   * @return The "numerical position" of the cursor.
   */
  public synchronized int nextIndex()
  {
    return _cursor;
  }
  /**
   * Return the "numerical position" of the cursor. This method will always be
   * consistent with <tt>hasPrevious</tt>.
   *
   * @return The "numerical position" of the cursor.
   */
  public synchronized int previousIndex()
  {
    return _cursor - 1;
  }
  /**
   * Replace the element at the last cursor position with the specified object.
   *
   * @param objArg The new element.
   */
  public synchronized void set(Object objArg)
  {
    if (_lastRet == -1)
    {
      throw new IllegalStateException();
    }
    try
    {
      _list.set(_lastRet, objArg);
    }
    catch (IndexOutOfBoundsException anIO)
    {
      throw new ConcurrentModificationException();
    }
  }
  /**
   * Insert the specified object at the current position. This will be directly to the left of the cursor.
   *
   * @param objArg The object which is to be inserted.
   */
  public synchronized void add(Object objArg)
  {
    try
    {
      // The new element goes to the left of the cursor, so the following next() returns the
      // element that came after the insert point.
      _list.add(_cursor++, objArg);
      // After add, set and remove are not allowed until next() or previous() is called again.
      _lastRet = -1;
    }
    catch (IndexOutOfBoundsException anIO)
    {
      throw new ConcurrentModificationException();
    }
  }
  /**
   * Return <tt>true</tt> if there are more elements to the right.
   *
   * @return <tt>true</tt> if there are more elements to the right.
   */
  public synchronized boolean hasNext()
  {
    return _cursor != _list.size();
  }
  /** Return the element one to the right of the cursor.  If this is called repetitively, it will <i>never</i> run
   * out of elements, rather looping through the list.
   */
  public synchronized Object next()
  {
    Object rctValue = null;
    try
    {
      // Unlike a normal ListIterator, next() wraps the cursor to 0 at the end, so hasNext() is
      // false only when the list is empty.
      rctValue = _list.get(_cursor);
      _lastRet = _cursor++;
      if (_cursor == _list.size())
      {
        // After a wrap, previous() and hasPrevious() see cursor 0, so for a list of 3, next()
        // three times leaves hasPrevious() false.
        _cursor = 0;
      }
    }
    catch (IndexOutOfBoundsException anIO)
    {
      throw new NoSuchElementException();
    }
    return rctValue;
  }
  /** Delete the element last returned by next() or previous() from the list.   Failure to perform next() or previous() prior to calling this method will throw an exception.
   */
  public synchronized void remove()
  {
    if (_lastRet == -1)
    {
      throw new IllegalStateException();
    }
    try
    {
      _list.remove(_lastRet);
      // Removing an element to the left of the cursor shifts the later elements down, so the
      // cursor moves back one to stay on the same next element.
      if (_lastRet < _cursor)
      {
        _cursor--;
      }
      _lastRet = -1;
    }
    catch (IndexOutOfBoundsException anIO)
    {
      throw new ConcurrentModificationException();
    }
  }
  final synchronized void checkForComodification()
  {
  }
  public Object clone() throws CloneNotSupportedException
  {
    final ConcurrentIterator copy = (ConcurrentIterator) super.clone();
    // The copy shares the same list, but its cursor moves on its own.
    copy._list = _list;
    copy._cursor = _cursor;
    copy._lastRet = _lastRet;
    return copy;
  }
  /**
   * re-inialize the cursor properties
   */
  public synchronized void init()
  {
    // Only the cursor is reset, so set or remove straight after init still acts on the last
    // returned index.
    _cursor = 0;
  }
  protected List _list;
  private int _cursor = 0;
  private int _lastRet = -1;
  static final long serialVersionUID = 8654433500024901790L;
}
