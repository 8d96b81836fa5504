/*
 * Reports that the browser does not support a command, using a fixed localized message.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.TextFactory;

public class UnsupportedCommandFailure extends TestcaseFailure
{
	public UnsupportedCommandFailure()
	{
		super(TextFactory.getText("UnsupportedCommandFailure.message"));
	}
	
	private static final long serialVersionUID = 3963981969940774889L;
}
