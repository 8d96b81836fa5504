/*
 * Reports that a located element is not visible. Its message puts the element's locator
 * description into a localized template.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;

public class ElementNotVisibleFailure extends TestcaseFailure
{
	public ElementNotVisibleFailure(
		DOMElement element)
	{
		super(TextFactory.getText("ElementNotVisibleFailure.message", new Object[]{element.getLocatorDescription()}));
	}
	
	private static final long serialVersionUID = -2620279782972336092L;
}
