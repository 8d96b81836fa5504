/*
 * Marks a failure to talk to the browser. BrowserStepError skips fetching a browser instance for
 * this type.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class BrowserCommunicationFailure extends TestcaseFailure
{
	public BrowserCommunicationFailure(String message,
		Throwable cause)
	{
		super(message, cause);
	}
	
	private static final long serialVersionUID = 8132325153976286511L;
}
