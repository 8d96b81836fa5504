/*
 * Static navigation and search over facade trees. It climbs parent links to a root or to the
 * enclosing request, finds name/value pairs by name, and groups value fields by the name of their
 * pair. Name lookups rely on a value field being displayed under NAME_OF_VALUE inside a
 * NameValueFieldFacade parent.
 */
package com.dalvinia.trainer.playback.fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

public class FieldFacades
{
	public static FieldFacade getRoot(FieldFacade field)
	{
		FieldFacade parent;
		while ((parent = field.getParent()) != null)
			field = parent;

		return field;
	}

	/**
	 * Fields whose name cannot be found are skipped. The TreeMap orders groups by name and each
	 * group keeps the input order, so values a1, b, a2 give {a: [a1, a2], b: [b]}.
	 */
	public static<F extends FieldFacade> SortedMap<String, Collection<F>> groupFieldsByName(Collection<? extends F> field_hierarchy)
	{
		SortedMap<String, Collection<F>> sorted_by_name = new TreeMap<String, Collection<F>>();
		for (F field_facade : field_hierarchy)
		{
			String field_name = lookupName(field_facade);
			if (field_name == null)
				continue;

			Collection<F> grouped_by_name = sorted_by_name.get(field_name);
			if (grouped_by_name == null)
			{
				grouped_by_name = new LinkedList<F>();
				sorted_by_name.put(field_name, grouped_by_name);
			}

			grouped_by_name.add(field_facade);
		}

		return sorted_by_name;			
	}

	public static FieldFacade lookupNameField(FieldFacade named_value_field)
	{
		if (NameValueFieldFacade.NAME_OF_VALUE.equals(named_value_field.getDisplayName()) == false)
			return null;

		FieldFacade pair = named_value_field.getParent();
		if (pair instanceof NameValueFieldFacade == false)
			return null;

		NameValueFieldFacade named_value_pair = (NameValueFieldFacade)pair;
		return named_value_pair.getName();
	}

	public static String lookupName(FieldFacade value_field)
	{
		FieldFacade name_field = lookupNameField(value_field);
		if (name_field == null)
			return null;

		return name_field.getStringValue();
	}

	/**
	 * Checks only the collection's own entries, without descending into children, and returns the
	 * value of the first pair in iteration order whose name matches.
	 */
	public static FieldFacade selectFirstValueByName(Collection<? extends FieldFacade> field_patterns, String name)
	{
		for (FieldFacade field_facade : field_patterns)
		{
			if (field_facade instanceof NameValueFieldFacade == false)
				continue;

			NameValueFieldFacade pair = (NameValueFieldFacade)field_facade;
			if (name.equals(pair.getName().getStringValue()) == false)
				continue;

			return pair.getValue();
		}

		return null;
	}
	
	public static NameValueFieldFacade findFieldByName(FieldFacade root, String name)
	{
		// Depth-first preorder search. A matching node is returned before its children are
		// visited, so the first match in child order wins.
		if (root instanceof NameValueFieldFacade)
		{
			NameValueFieldFacade named = (NameValueFieldFacade)root;
			if (name.equals(named.getName().getStringValue()))
				return named;
		}
		
		Collection<? extends FieldFacade> children = root.getChildren();
		if (children != null)
		{
			for (FieldFacade child : children)
			{
				NameValueFieldFacade named = findFieldByName(child, name);
				if (named != null)
					return named;
			}
		}
		
		return null;
	}
	
	public static Collection<NameValueFieldFacade> findFieldsByName(FieldFacade root, String name)
	{
		// A matching node is returned alone and its subtree is not searched further. The result is
		// a singleton, an empty list, or a list built lazily from child matches.
		if (root instanceof NameValueFieldFacade)
		{
			NameValueFieldFacade named = (NameValueFieldFacade)root;
			if (name.equals(named.getName().getStringValue()))
				return Collections.singleton(named);
		}
		
		Collection<NameValueFieldFacade> matches = null;
		Collection<? extends FieldFacade> children = root.getChildren();
		if (children != null)
		{
			for (FieldFacade child : children)
			{
				Collection<NameValueFieldFacade> child_matches = findFieldsByName(child, name);
				if (child_matches.isEmpty())
					continue;
				
				if (matches == null)
					matches = new ArrayList<NameValueFieldFacade>(child_matches);
				else
					matches.addAll(child_matches);
			}
		}
		
		if (matches == null)
			return Collections.emptyList();
		else
			return matches;
	}

	public static HttpRequestFieldFacade getRequest(FieldFacade parent)
	{
		FieldFacade container = parent;
		// The walk starts at the given facade itself and returns null once the parent chain ends
		// without a request.
		while (container instanceof HttpRequestFieldFacade == false)
		{
			container = container.getParent();
			if (container == null)
				return null;
		}

		return (HttpRequestFieldFacade)container;
	}
	
	public static boolean isReachable(FieldFacade field)
	{
		String absolute_identity = field.getAbsoluteIdentity();
		FieldFacade parent = field.getParent();
		if (parent == null)
			return true;
		
		boolean reachable = false;
		// A field stays reachable only while its parent still lists a child with the same absolute
		// identity and that parent is reachable in turn, up to a parentless root. The last
		// matching sibling sets the result.
		for (FieldFacade sibling : parent.getChildren())
		{
			if (sibling.getAbsoluteIdentity().equals(absolute_identity))
				reachable = isReachable(parent);
		}
		
		return reachable;
	}
}
