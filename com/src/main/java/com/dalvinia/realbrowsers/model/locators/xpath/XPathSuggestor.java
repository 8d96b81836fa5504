/*
 * Runs a fixed, shared list of XPath builders over an element, drops the null results, sorts the
 * rest by distance and returns only the XPath strings.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XPathSuggestor {

	/**
	 * Order matters on ties: Collections.sort is stable, so equal distances keep this order, e.g.
	 * the tag-specific nth text path ahead of the generic one.
	 */
	private static List<XPathBuilder> BUILDERS = new ArrayList<XPathBuilder>();
	
	static {
		BUILDERS.add(new AncestorByKeyAttributeXPathBuilder(AttributeName.ID.toString()));
		BUILDERS.add(new AncestorByKeyAttributeXPathBuilder(AttributeName.NAME.toString()));
		BUILDERS.add(new NthTagTextXPathBuilder());
		BUILDERS.add(new NthTextXPathBuilder());
		BUILDERS.add(new RawXPathBuilder());
		BUILDERS.add(new NearestSiblingByKeyAttributeXPathBuilder(AttributeName.ID.toString()));
		BUILDERS.add(new NearestSiblingByKeyAttributeXPathBuilder(AttributeName.NAME.toString()));
	}
	
	public static List<String> suggestXPaths(Element element) {
		List<WeightedXPath> weighted_xpaths = new ArrayList<WeightedXPath>();

		for (XPathBuilder xpb : BUILDERS) {
			WeightedXPath xp = xpb.getXPath(element);
			if (xp != null) {
				weighted_xpaths.add(xp);
			}
		}
		
		Collections.sort(weighted_xpaths);
		
		List<String> xpaths = new ArrayList<String>();
		for (WeightedXPath xp : weighted_xpaths) {
			xpaths.add(xp.getXPath());
		}
		return xpaths;
	}
	
}
