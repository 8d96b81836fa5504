package com.dalvinia.agent.server;

import java.io.IOException;

/**
 * Exception indicating some problem parsing an input file.
 */
public class LogFileFormatException extends IOException
{
	/**
	 * Extending IOException lets format failures pass through the same throws clauses as read
	 * errors.
	 */
	public LogFileFormatException()
	{
		super();
	}
	
	public LogFileFormatException(String msg)
	{
		super(msg);
	}
	
	public LogFileFormatException(String msg, Throwable cause)
	{
		super(msg);
		// super(msg) leaves the cause unset, so initCause can set it here once.
		initCause(cause);
	}
	
	/** Tracking id for newer versions of Java Serialization */
	private static final long serialVersionUID = -1420201095799459372L;
}
