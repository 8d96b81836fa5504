package com.dalvinia.realbrowsers.model.locators.css;

import com.dalvinia.realbrowsers.recording.events.Element;

/**
 * Interface for building CSS selectors from element definitions.
 * 
 *
 */
public interface CssSelectorBuilder
{
	/**
	 * Returns null when no selector can be built for the element.
	 */
	public WeightedCssSelector getCssSelector(Element starting_element);
}
