/*
 * Makes one field name locator from getName, or an empty list when it is null; an empty name still
 * produces a locator, since only null is checked.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.locators.FieldNameLocator;
import com.dalvinia.realbrowsers.recording.events.Element;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.ArrayList;
import java.util.List;

public class FieldNameLocatorFactory implements LocatorFactory {

	public List<ElementLocator> createLocators(Element e) {
		List<ElementLocator> list = new ArrayList<ElementLocator>();
		if (e.getName() != null) {
			list.add(new FieldNameLocator(new FixedValueSource<>(e.getName().getBytes())));
		}
		return list;
	}

}
