/*
 * An ArrayList whose set can write past the current end, padding the gap with nulls, and whose
 * hasElementAt tells present entries from gaps.
 */
package com.dalvinia.util;

import java.util.ArrayList;

/**
 * A sparse array (an array that may contain null values) implemented over ArrayList.
 */
public class SparseArrayList<E> extends ArrayList<E>
{
	public SparseArrayList(int initialCapacity)
	{
		super(initialCapacity);
	}
	public SparseArrayList()
	{
		super();
	}
	public E set(int index, E element)
	{
		E old_element = null;
		// Setting at size() appends. Beyond it, nulls fill the gap first, so set(5, x) on a
		// 3-element list adds nulls at 3 and 4 and then x at 5. Only in-range sets return a
		// previous element.
		if (index == size())
		{
			this.add(element);
		}
		else if (index < size())
		{
			old_element = super.set(index, element);
		}
		else
		{
			ensureCapacity(index+1);
			while (this.size() < index)
			{
				this.add(null);
			}
			this.add(element);
		}
		return old_element;
	}
	public boolean hasElementAt(int index)
	{
		boolean has_element;
		// Out-of-range indexes, negative ones included, report false instead of throwing.
		if ((index < 0) || (index >= this.size()))
		{
			has_element = false;
		}
		else if (super.get(index) == null)
		{
			has_element = false;
		}
		else
		{
			has_element = true;
		}
		
		return has_element;
	}
    public E get(int index)
    {
        return super.get(index);
    }
    private static final long serialVersionUID = -4426785231292816802L;
}
