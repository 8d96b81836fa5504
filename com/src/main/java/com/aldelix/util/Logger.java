package com.aldelix.util;

import java.io.File;
import java.text.DateFormat;
import java.util.TimeZone;

/**
 * A destination for diagnostic messages. Debug.log holds the one the program writes to; other
 * parts (such as CloudAccounts) keep their own.
 */
public interface Logger
{
	/**
	 * Writes one message followed by a line terminator.
	 */
	public void out(String message);

	/**
	 * Writes the string form of the object (such as an Error) followed by a line terminator.
	 */
	public void out(Object message);

	/**
	 * Writes the message followed by the throwable and its stack trace.
	 */
	public void out(String message, Throwable t);

	/**
	 * Writes the text as it is, without a time stamp or line terminator.
	 */
	public void outNoLF(String text);

	/**
	 * Writes one message to the log only; it is never echoed to the console.
	 */
	public void writeToLog(String message);

	/**
	 * Copies the contents of a text file into the log, framed by a header and a footer line.
	 */
	public void importTextFile(File file);

	/**
	 * Logs the current thread and the given object, with the stack of the current thread.
	 */
	public void identifyThread(Object object);

	/**
	 * Whether messages are also written to the console.
	 */
	public void setEchoToConsole(boolean echo);

	/**
	 * Whether each message starts with the time it was logged.
	 */
	public void setShowTime(boolean show_time);

	/**
	 * The format of the time stamp written before each message.
	 */
	public void setTimeFormat(DateFormat format);

	/**
	 * The time zone of the time stamps; null keeps the zone of the time format.
	 */
	public void setTimeZone(TimeZone zone);
}
