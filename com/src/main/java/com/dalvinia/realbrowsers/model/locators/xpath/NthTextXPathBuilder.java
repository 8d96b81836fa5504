/*
 * When text_count exceeds 1, selects the text_count-th element in document order that has a text
 * node equal to the element's text, at weight 0; otherwise returns null.
 */
package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.model.locators.BaseLocator;
import com.dalvinia.realbrowsers.recording.events.Element;

public class NthTextXPathBuilder extends RawXPathBuilder {

	public WeightedXPath getXPath(Element e) {
		if (e.text != null && e.text_count > 1) {
			String xpath = "(//*[text()=" + BaseLocator.xpathLiteral(e.text) + "])[" + e.text_count + "]";
			return new WeightedXPath(0, xpath);
		} else {
			return null;
		}
	}

}
