/*
 * One XPath strategy: a weighted path for an element, or null.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public interface XPathBuilder {

	WeightedXPath getXPath(Element e);
	
}
