package com.dalvinia.realbrowsers.model.locators.xpath;

import com.dalvinia.realbrowsers.recording.events.Element;

public class NthTagTextXPathBuilder extends RawXPathBuilder {

	public WeightedXPath getXPath(Element e) {
		// A count of 1 or less is left to other builders.
		if (e.text != null && e.text_count_same_tag > 1) {
			// Text is quoted as is; a text with a single quote gives an invalid XPath.
			String xpath = "(//" + e.getTagName() + "[text()='" + e.text + "'])[" + e.text_count_same_tag + "]";
			return new WeightedXPath(0, xpath);
		} else {
			return null;
		}
	}

}
