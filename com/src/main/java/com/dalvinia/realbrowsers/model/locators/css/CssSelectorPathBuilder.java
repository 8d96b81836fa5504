package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * Builds a base potential CSS selector by just simply following the path from
 * the top of the DOM to the specified element and concatenating those elements
 * with '>' characters.
 * 
 *
 */
public class CssSelectorPathBuilder 
	implements CssSelectorBuilder 
{

	public WeightedCssSelector getCssSelector(Element starting_element) 
	{
		return getCssSelectorPathForNode(starting_element, 0);
	}
	
	protected WeightedCssSelector getCssSelectorPathForNode(Element node, int distance)
	{
		if ((null == node.parentElement)||
				(null == node.parentElement.children))
		{
			// The root, or a node whose parent lists no children, ends the path with its bare tag
			// and the distance it was given.
			return new WeightedCssSelector(distance, node.getTagName().toString());
		}
		else
		{
			String node_path = buildNodePath(node, node.parentElement.children);
			// A node not found among its parent's children means the tree is inconsistent, so the
			// whole path is abandoned.
			if (null == node_path)
			{
				return null;
			}
			WeightedCssSelector parent_path = getCssSelectorPathForNode(node.parentElement, distance);
			if (null == parent_path)
			{
				return null;
			}
			else
			{
				// Each level adds one to the distance, so a three-level path from the root has
				// distance 2.
				return new WeightedCssSelector(parent_path.getDistance() + 1, parent_path.getCssSelector() + " > " + node_path);
			}
		}
	}

	/**
	 * Returns the tag name of the element if it is one of the given children, otherwise null.
	 */
	protected String buildNodePath(Element starting_element, Element[] children) 
	{
		for (int x=0;x<children.length;x++)
		{
			// Comparison is by identity, not equals. The tag alone is returned with no position
			// index, so siblings with the same tag are not told apart.
			if (children[x] == starting_element)
			{
				return starting_element.getTagName().toString();
			}
		}
		return null;
	}

}
