/*
 * Contract for the locator factories: turn one recorded element into zero or more candidate
 * locators.
 */
package com.dalvinia.realbrowsers.model.locators.factory;

import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.recording.events.Element;

import java.util.List;

public interface LocatorFactory {

	List<ElementLocator> createLocators(Element e);
	
}
