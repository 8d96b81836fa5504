/*
 * Replays a mouse click on a page element. ElementAction locates and stores the element during
 * preparation, and this class's performAction then clicks the element's underlying Selenium
 * WebElement.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.aldelix.util.TranslatableTemplate;
import com.dalvinia.realbrowsers.model.elements.DOMElement;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.locators.ElementIdLocator;
import com.dalvinia.realbrowsers.model.locators.ElementLocator;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.util.StringUtils;

public class ClickElementAction extends ElementAction {

	public ClickElementAction() {
		// The no-argument constructor starts from an example id locator, which gives a usable
		// placeholder step to edit.
		this(ElementIdLocator.createExampleLocator());
	}

	public ClickElementAction(ElementLocator inLocator) {
		super(inLocator);
	}

	@Override
	protected void performAction(DOMElement inElement, SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure {
		inElement.getWebElement().click();
	}

	@Override
	public String toString() { 
		// The locator text is cut to 80 characters by StringUtils.limit before it fills the CLICK
		// template.
		return TranslatableTemplate.format(
			StepDescriptor.CLICK.getTranslatableTemplate(),
			StringUtils.limit(getLocator().toString(), 80)
		);
	}

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = -4135938731476522205L;

}
