/*
 * Reports that a wait ran out. Its localized message holds the elapsed milliseconds formatted by
 * DateUtil as a duration.
 */
package com.dalvinia.realbrowsers.model.exceptions;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;

public class WaitTimeoutFailure extends TestcaseFailure
{
	public WaitTimeoutFailure(long milliseconds)
	{
		super(TextFactory.getText("WaitTimeoutFailure.message", new Object[]{DateUtil.toDurationString(milliseconds,2)}));
	}
	
	private static final long serialVersionUID = -1117010580781155165L;
}
