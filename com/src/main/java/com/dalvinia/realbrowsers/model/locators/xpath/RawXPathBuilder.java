/*
 * Builds an absolute XPath of tag steps from the root down, adding a position index where earlier
 * siblings share the tag, and counts each step below the root as one unit of distance.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.recording.events.Element;

public class RawXPathBuilder implements XPathBuilder 
{
	public WeightedXPath getXPath (final Element e) 
	{
		return getXPathForNode (e, 0);
	}

	protected WeightedXPath getXPathForNode (final Element e, final int distance) 
	{
		// A node with no parent or no sibling array starts the path, e.g. "/html" at the distance
		// passed in.
		if ( e.parentElement == null || e.parentElement.children == null ) return new WeightedXPath (distance, "/" + e.getTagName().toString ());
		
		String xpath = buildNodePath (e, e.parentElement.children);
		if (xpath == null) {
			Debug.log.out ("RawXPathBuilder.getXPath() - unable to generate raw XPath. This implies the DOM snippet is invalid!");
			return null;
		}
		final WeightedXPath parentPath = getXPathForNode (e.parentElement, distance);
		// For html > body > the second div, this gives "/html/body/div[2]" at distance 2; a null
		// from any ancestor passes straight through.
		return (parentPath == null) ? null : new WeightedXPath (parentPath.getDistance () + 1, parentPath.getXPath () + "/" + xpath);
	}
	
	protected String buildNodePath (final Element thisElement, final Element [] allElements)
	{		
		// Counts same-tag siblings that come before the element; returns null if the element is
		// not in the array.
		int sameTypeCount = 1;
		for ( int i = 0; i < allElements.length; i++ )
		{
			if ( allElements [i] == thisElement )
			{
				String path = thisElement.getTagName().toString ();
				if (sameTypeCount > 1) {
					path += "[" + sameTypeCount + "]";
				}
				
				return path;
			}
			else if ( allElements [i].getTagName().equals (thisElement.getTagName()) )
			{
				sameTypeCount ++;				
			}
		}
		
		return null;
	}
}
