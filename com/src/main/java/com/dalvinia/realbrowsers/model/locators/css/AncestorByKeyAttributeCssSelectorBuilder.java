package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * Simple builder that navigates up the DOM until it finds an ancestor containing
 * a key attribute (usually the ID). It then prefixes the selector with a selector
 * to locate that ancestor and adds a child (>) selector for the path to the 
 * target of the locator.
 * 
 *
 */
public class AncestorByKeyAttributeCssSelectorBuilder
	extends CssSelectorPathBuilder 
{
	private String _key_attribute_name;
	
	public AncestorByKeyAttributeCssSelectorBuilder(
		String key_attribute_name)
	{
		_key_attribute_name = key_attribute_name;
	}

	public WeightedCssSelector getCssSelector(Element starting_element) 
	{
		if (null != starting_element.parentElement)
		{
			// The search starts at the parent with distance 0, so the target itself is never used
			// as the keyed ancestor.
			WeightedCssSelector path = getCssSelectorPathForNode(starting_element.parentElement, 0);
			if (null != path)
			{
			// The +1 counts the hop from the parent to the target, e.g. a keyed parent gives
			// distance 1.
			return new WeightedCssSelector(path.getDistance() + 1, 
				path.getCssSelector() + " > " + 
				buildNodePath(starting_element, starting_element.parentElement.children));
			}
		}
		return null;
	}
	
	protected WeightedCssSelector getCssSelectorPathForNode(Element node, int distance)
	{
		String key_attribute_value = node.getAttribute(_key_attribute_name);
		if (null != key_attribute_value)
		{
			// The attribute value is quoted but not escaped, so values with double quotes produce
			// a bad selector.
			return new WeightedCssSelector(distance, node.getTagName() + "[" + _key_attribute_name + "=\"" + key_attribute_value + "\"]");
		}
		else if (null == node.parentElement)
		{
			// The top of the DOM was reached with no key attribute, so this builder offers no
			// selector.
			return null; 
		}
		else
		{
			// Delegates to the base walk, which calls back into this override for each parent and
			// stops at the first keyed ancestor.
			return super.getCssSelectorPathForNode(node, distance);
		}
	}
}
