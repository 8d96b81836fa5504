/*
 * Forms the base of all testcase failures. When built with a cause whose message contains one
 * known browser error text, it swaps in a fixed hint as the message. Both getMessage and
 * getLocalizedMessage then return that hint.
 */
package com.dalvinia.realbrowsers.model.exceptions;

public class TestcaseFailure extends Exception
{
	public TestcaseFailure(String message)
	{
		super(message);
	}
	public TestcaseFailure(String message, Throwable cause)
	{
		super(message, cause);
		// Only the two-argument constructor checks the cause, and a null cause or null cause
		// message leaves no override.
		if (cause != null && cause.getMessage() != null)
		{
			if (cause.getMessage().contains("Cannot call method 'click' of null"))
			{
				_message_override = "Cannot interact with the browser. Are the Chrome Developer Tools open?";
			}
		}
	}
	
	@Override
	public String getMessage()
	{
		// The override, when set, replaces the message passed to the constructor.
		if (_message_override == null)
		{
			return super.getMessage();
		}
		else
		{
			return _message_override;
		}
	}
	
	@Override
	public String getLocalizedMessage()
	{
		if (_message_override == null)
		{
			return super.getLocalizedMessage();
		}
		else
		{
			return _message_override;
		}
	}
	
	private String _message_override = null;
	
	private static final long serialVersionUID = -8409202447120972963L;
}
