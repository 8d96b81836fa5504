/*
 * Pairs a Selenium WebElement with the locator that found it and a readable description of that
 * locator. The element-failure exceptions use the description for their messages.
 */
package com.dalvinia.realbrowsers.model.elements;

import com.dalvinia.realbrowsers.model.locators.ElementLocatorWithSingleDatasource;

import org.openqa.selenium.WebElement;

public class DOMElement
{
	public DOMElement(
		WebElement element,
		ElementLocatorWithSingleDatasource locator,
		String description)
	{
		_element = element;
		_locator = locator;
		_locator_description = description;
	}
	public WebElement getWebElement()
	{
		return _element;
	}
	public ElementLocatorWithSingleDatasource getLocator()
	{
		return _locator;
	}
	public String getLocatorDescription()
	{
		return _locator_description;
	}
	/**
	 * Asks the live browser through Selenium on each call, so the answer can change as the page
	 * changes.
	 */
	public boolean isVisible()
	{
		return _element.isDisplayed();
	}

	private WebElement _element;
	private ElementLocatorWithSingleDatasource _locator;
	private String _locator_description;
}
