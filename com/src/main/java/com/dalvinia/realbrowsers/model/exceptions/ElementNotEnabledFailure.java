/*
 * Reports that a located element is not enabled. Its message puts the element's locator
 * description into a localized template.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.elements.DOMElement;

public class ElementNotEnabledFailure extends TestcaseFailure
{
    public ElementNotEnabledFailure(DOMElement element)
    {
        super(TextFactory.getText("ElementNotEnabledFailure.message", new Object[]{element.getLocatorDescription()}));
    }

    private static final long serialVersionUID = 8018269126618229857L;
}
