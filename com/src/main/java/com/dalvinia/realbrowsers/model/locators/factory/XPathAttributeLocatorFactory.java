/*
 * Builds one XPath locator for each attribute that has a non-empty value and is not on the ignore
 * list, each of the form //tag[@name='value'].
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.ElementXPathLocator;
import com.dalvinia.realbrowsers.recording.events.AttributeName;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XPathAttributeLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element e) {
		List<ElementLocator> list = new ArrayList<ElementLocator>();
		
		// Names are collected into a HashSet, so the order of the returned locators is not fixed.
		Set<String> attributeNames = new HashSet<String>();
		
		for (String attrib : e.attributes.keySet()) {
			if (ArrayUtils.indexOf(IGNORED_ATTRIBUTES, new AttributeName(attrib)) < 0)
				attributeNames.add(attrib);
		}
		
		for (String key : attributeNames) {
			String value = e.attributes.get(key);
			if (value.length() > 0) {
				// For input type="text" placeholder="Email" only placeholder survives, giving
				// "//input[@placeholder='Email']".
				String xpath = "//" + e.getTagName() + "[@" + key + "='" + value + "']";
				list.add(new ElementXPathLocator(new FixedValueSource<>(xpath.getBytes())));
			}
		}
		
		return list;
	}

	/**
	 * Longer than the CSS factory's list: besides id, class and name it also skips type, size,
	 * rows, cols and style.
	 */
	public static AttributeName[] IGNORED_ATTRIBUTES = {
		AttributeName.ID,
		AttributeName.CLASS,
		AttributeName.NAME,
		AttributeName.TYPE,
		AttributeName.SIZE,
		AttributeName.ROWS,
		AttributeName.COLS,
		AttributeName.STYLE
	};
	
}
