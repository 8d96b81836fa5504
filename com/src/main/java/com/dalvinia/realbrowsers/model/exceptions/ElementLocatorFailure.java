/*
 * Reports that an element could not be located. The given description is placed into a localized
 * message, with the cause kept.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;

public class ElementLocatorFailure extends TestcaseFailure
{
	public ElementLocatorFailure(String description, Throwable cause)
	{
		super(TextFactory.getText("ElementLocatorFailure.message", new Object[]{description}), cause);
	}
	
	/**
	 * The message argument is a text key, not literal text; the description is its only argument.
	 */
	public ElementLocatorFailure(String message, String description, Throwable cause)
	{
		super(TextFactory.getText(message, new Object[]{description}), cause);
	}
	
	private static final long serialVersionUID = 7008843807390223412L;
}
