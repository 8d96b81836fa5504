package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.model.locators.BaseLocator;
import com.dalvinia.realbrowsers.recording.events.Element;

public class NthTagTextXPathBuilder extends RawXPathBuilder {

	public WeightedXPath getXPath(Element e) {
		// A count of 1 or less is left to other builders.
		if (e.text != null && e.text_count_same_tag > 1) {
			// Text is quoted so that quote characters in it still give a valid XPath.
			String xpath = "(//" + e.getTagName() + "[text()=" + BaseLocator.xpathLiteral(e.text) + "])[" + e.text_count_same_tag + "]";
			return new WeightedXPath(0, xpath);
		} else {
			return null;
		}
	}

}
