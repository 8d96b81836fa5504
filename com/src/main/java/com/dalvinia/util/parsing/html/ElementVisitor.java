package com.dalvinia.util.parsing.html;

/**
 * Called for each element found by a search (see ElementType.visitElementsIn); the search stops at
 * the first element for which the visitor returns a result other than null.
 *
 * @param <T> the result type
 */
public interface ElementVisitor<T>
{
	/**
	 * @return a result to end the search with, or null to go on to the next element
	 */
	public T visit(Element element);
}
