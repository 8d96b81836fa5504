/*
 * Wraps each XPath string from XPathSuggestor in an XPath locator, keeping its order so
 * lower-distance paths come first; if every builder returns null the list is empty.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.model.locators.xpath.XPathSuggestor;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class XPathLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element e) {
		List<ElementLocator> list = new ArrayList<ElementLocator>();
		List<String> xpaths = XPathSuggestor.suggestXPaths(e);
		for (String xpath : xpaths) {
			list.add(new ElementXPathLocator(new FixedValueSource<>(xpath.getBytes())));
		}	
		return list;
	}
	
}
