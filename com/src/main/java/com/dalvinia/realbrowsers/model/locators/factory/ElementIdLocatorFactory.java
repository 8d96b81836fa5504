/*
 * Makes one element id locator from getId, or an empty list when it is null; an empty id still
 * produces a locator, since only null is checked.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class ElementIdLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element e) {
		List<ElementLocator> list = new ArrayList<ElementLocator>();
		if (e.getId() != null) {
			list.add(new ElementIdLocator(new FixedValueSource<>(e.getId().getBytes())));
		}
		return list;
	}

}
