package com.dalvinia.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtils
{
	private CollectionUtils()
	{
	}
	
	/**
	 * The first element in iteration order.
	 * @throws NoSuchElementException if the collection is empty
	 */
	public static <T> T first(Collection<T> collection)
	{
		// An empty collection makes the iterator throw NoSuchElementException.
		return collection.iterator().next();
	}
	
	/**
	 * The last element of the list.
	 * @throws NoSuchElementException if the list is empty
	 */
	public static <T> T last(List<T> list)
	{
		// The explicit check gives NoSuchElementException instead of the IndexOutOfBoundsException
		// from get(-1).
		if (list.isEmpty())
			throw new NoSuchElementException();
		return list.get(list.size() - 1);
	}
	
	/**
	 * The first element of a that b also contains.
	 * @throws NoSuchElementException if they have no element in common
	 */
	public static <T> T firstCommonElement(Collection<T> a, Collection<?> b)
	{
		for (T element : a)
		{
			// The cost of contains depends on b; for a list it is a linear scan per element.
			if (b.contains(element))
				return element;
		}
		throw new NoSuchElementException();
	}
	
	/**
	 * A new set of the elements of both, those of a first.
	 */
	public static <T> Set<T> join(Set<? extends T> a, Set<? extends T> b)
	{
		// Insertion order is kept, and an element in both sets keeps its position from a.
		Set<T> result = new LinkedHashSet<T>(a);
		result.addAll(b);
		return result;
	}
	
	/**
	 * A new set of the elements, in their order.
	 */
	@SafeVarargs
	public static <T> Set<T> toSet(T... elements)
	{
		Set<T> result = new LinkedHashSet<T>(elements.length);
		Collections.addAll(result, elements);
		return result;
	}
}
