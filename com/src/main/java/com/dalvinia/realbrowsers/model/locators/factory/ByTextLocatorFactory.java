/*
 * Builds text-based locators for a recorded element: one from its non-empty text and, for INPUT
 * elements, another from a non-empty value, each stored as bytes in a fixed value source.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ByTextLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.realbrowsers.recording.events.ElementTag;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class ByTextLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element e) {
		List<ElementLocator> list = new ArrayList<ElementLocator>();
		
		String text = e.text;
		if (text != null && text.length() > 0) {
			list.add(new ByTextLocator(new FixedValueSource<>(text.getBytes())));
		}
		
		// Input elements also get a locator based on their value
		if (e.getTagName().equals(ElementTag.INPUT) && e.value != null && e.value.length() > 0) {
			// The two checks run independently, so an input whose text and value match yields two
			// equal locators; getBytes encodes with the platform default charset.
			list.add(new ByTextLocator(new FixedValueSource<>(e.value.getBytes())));
		}
		return list;
	}

}
