package com.dalvinia.util;

import com.aldelix.util.iNamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Names that do not clash with names already in use, of the form "name [n]".
 */
public final class NameUtils
{
	private NameUtils()
	{
	}
	
	/**
	 * The start of a numbered name, e.g. "Copy of Test [" for "Copy of Test"; the number and "]"
	 * follow it.
	 */
	public static String genStartExp(String base_name)
	{
		// No trimming: "Test" gives "Test [", and callers append the number and "]".
		return base_name + " [";
	}
	
	/**
	 * The desired name if no current name equals it, otherwise the name numbered one above the
	 * highest number in use for it (see NameManager.synthesizeName).
	 */
	public static String getNewItemName(String desired_name, List<String> current_names)
	{
		// Returns the desired_name instance itself when the name is free.
		return NameManager.synthesizeName(desired_name, current_names);
	}
	
	/**
	 * Same as getNewItemName.
	 */
	public static String getItemName(String desired_name, List<String> current_names)
	{
		// Kept as an alias; both names give identical results.
		return getNewItemName(desired_name, current_names);
	}
	
	/**
	 * The names of the items, in order.
	 */
	public static List<String> getNames(List<? extends iNamed> items)
	{
		List<String> result = new ArrayList<String>(items.size());
		for (iNamed item : items)
			result.add(item.getName());
		return result;
	}
}
