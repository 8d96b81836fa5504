/*
 * Produces CSS selector paths for an element by asking each builder in a fixed list for one
 * selector. Builders that return null are dropped. The results are sorted by ascending distance
 * and only the selector strings are returned.
 */
package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CssSelectorPathSuggestor
{
	/**
	 * The builder list is static and shared by all calls; the ID builder is added before the NAME
	 * builder.
	 */
	private static List<CssSelectorPathBuilder> BUILDERS = new ArrayList<CssSelectorPathBuilder>();
	static {
		BUILDERS.add(new AncestorByKeyAttributeCssSelectorBuilder(AttributeName.ID.toString()));
		BUILDERS.add(new AncestorByKeyAttributeCssSelectorBuilder(AttributeName.NAME.toString()));
	}

	/**
	 * The result may be empty when no builder can produce a selector.
	 */
	public static List<String> suggestCssSelectorPaths(Element starting_element)
	{
		List<WeightedCssSelector> selectors = new ArrayList<WeightedCssSelector>();
		for (CssSelectorPathBuilder builder : BUILDERS)
		{
			WeightedCssSelector selector = builder.getCssSelector(starting_element);
			if (null != selector)
			{
				selectors.add(selector);
			}
		}
		// Collections.sort is stable, so on equal distance the ID-based selector stays ahead of
		// the NAME-based one. For example, an ID selector at distance 3 and a NAME selector at
		// distance 1 come out NAME first.
		Collections.sort(selectors);
		List<String> css_selectors = new ArrayList<String>();
		for (WeightedCssSelector selector : selectors)
		{
			css_selectors.add(selector.getCssSelector());
		}
		return css_selectors;
	}
}
