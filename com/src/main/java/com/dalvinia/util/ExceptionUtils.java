package com.dalvinia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions.
 */
public final class ExceptionUtils
{
	private ExceptionUtils()
	{
	}
	
	/**
	 * The exception's localized message, or the simple name of its class when it has none.
	 */
	public static String getMessageForUser(Throwable t)
	{
		String message = t.getLocalizedMessage();
		// An empty message is treated the same as a missing one.
		if (message == null || message.length() == 0)
			return t.getClass().getSimpleName();
		return message;
	}
	
	/**
	 * The stack trace as printed by printStackTrace, causes included.
	 */
	public static String getStackTrace(Throwable t)
	{
		StringWriter result = new StringWriter(1024);
		PrintWriter out = new PrintWriter(result);
		t.printStackTrace(out);
		// Flushed so that all of the trace reaches the StringWriter before it is read.
		out.flush();
		return result.toString();
	}
}
