/*
 * Marks a failure to prepare the browser, keeping a message and its cause.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class BrowserSetupFailure extends TestcaseFailure
{
	public BrowserSetupFailure(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	private static final long serialVersionUID = -3386232860514111154L;
}
