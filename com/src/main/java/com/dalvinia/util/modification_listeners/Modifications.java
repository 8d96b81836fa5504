package com.dalvinia.util.modification_listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Ready-made modifications: the identity, composition, and edits of lists (append, insert, delete).
 * The list edits change and return the list they are given.
 */
public final class Modifications
{
	private Modifications()
	{
	}
	
	/**
	 * Applies the modification to the target and returns the result.
	 */
	public static <E> E modify(Modification<E> modification, E target)
	{
		// The result may be target itself or a new value, depending on the modification.
		return modification.modify(target);
	}
	
	/**
	 * The modification that changes nothing.
	 */
	public static <E> Modification<E> identity()
	{
		return new Modification<E>()
		{
			@Override
			public E modify(E target)
			{
				return target;
			}
		};
	}
	
	/**
	 * The modification that applies first, then second to the result.
	 */
	public static <E> Modification<E> merge(final Modification<E> first, final Modification<E> second)
	{
		return new Modification<E>()
		{
			@Override
			public E modify(E target)
			{
				// The order matters: second sees first's result, not the original target.
				return second.modify(first.modify(target));
			}
		};
	}
	
	/**
	 * Adds the elements at the end of the list.
	 */
	public static <E> Modification<List<E>> append(List<? extends E> elements)
	{
		// The elements are copied when the modification is made, so later changes to the caller's
		// list do not affect it. It also adds the same elements each time it is applied.
		final List<E> copy = new ArrayList<E>(elements);
		return new Modification<List<E>>()
		{
			@Override
			public List<E> modify(List<E> list)
			{
				list.addAll(copy);
				return list;
			}
		};
	}
	
	/**
	 * Removes the elements equal to the given one from the list.
	 */
	public static <E> Modification<List<E>> delete(final E element)
	{
		return new Modification<List<E>>()
		{
			@Override
			public List<E> modify(List<E> list)
			{
				// remove(Object) takes out one match per call, so the loop runs until none are
				// left. A list without the element is returned unchanged.
				while (list.remove(element))
				{
				}
				return list;
			}
		};
	}
	
	/**
	 * Inserts the elements just before the element equal to target.
	 * @throws NoSuchElementException when applied to a list without the target
	 */
	public static <E> Modification<List<E>> insertBefore(final E target, List<? extends E> elements)
	{
		return insertAt(target, 0, elements);
	}
	
	/**
	 * Inserts the elements just after the element equal to target.
	 * @throws NoSuchElementException when applied to a list without the target
	 */
	public static <E> Modification<List<E>> insertAfter(final E target, List<? extends E> elements)
	{
		return insertAt(target, 1, elements);
	}
	
	private static <E> Modification<List<E>> insertAt(final E target, final int offset, List<? extends E> elements)
	{
		final List<E> copy = new ArrayList<E>(elements);
		return new Modification<List<E>>()
		{
			@Override
			public List<E> modify(List<E> list)
			{
				// Only the first element equal to target counts. An offset of 0 inserts before it
				// and 1 inserts after it.
				int index = list.indexOf(target);
				if (index < 0)
					throw new NoSuchElementException("not in the list: " + target);
				// When target is the last element, index + 1 equals the size, which addAll accepts
				// as the end of the list.
				list.addAll(index + offset, copy);
				return list;
			}
		};
	}
}
