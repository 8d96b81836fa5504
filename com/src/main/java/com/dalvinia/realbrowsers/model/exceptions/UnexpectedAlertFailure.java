/*
 * Reports an unexpected browser alert. Its localized message includes the alert text when one is
 * given.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;

public class UnexpectedAlertFailure extends TestcaseFailure
{
	public UnexpectedAlertFailure(String alert_text)
	{
		// A null text picks the key without a text argument; an empty string still uses the key
		// with text.
		super(alert_text == null? TextFactory.getText("UnexpectedAlertFailure.message") : TextFactory.getText("UnexpectedAlertFailure.message_with_text", new Object[]{alert_text}));
	}
	
	private static final long serialVersionUID = 3963981969940774889L;
}
