package com.aldelix.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The common part of the loggers: builds each entry (time stamp, message, stack trace) and hands
 * it to write(). While a thread has a ThreadLocalLogger (see Debug.createThreadLocalLogger), the
 * entries that thread writes to Debug.log are also collected by that logger, and reach this
 * logger only if the thread-local logger echoes them.
 */
public abstract class BaseLogger implements Logger
{
	protected BaseLogger()
	{
	}

	/**
	 * Writes one entry to the destination of this logger.
	 * @param entry the complete text, line terminator included
	 * @param echo true if the entry should also go to the console
	 */
	protected abstract void write(String entry, boolean echo);

	public void out(String message)
	{
		log(stamp() + message + LINE_SEPARATOR, true);
	}

	public void out(Object message)
	{
		out(String.valueOf(message));
	}

	public void out(String message, Throwable t)
	{
		StringWriter buffer = new StringWriter();
		PrintWriter writer = new PrintWriter(buffer);
		writer.print(stamp());
		writer.print(message);
		writer.print(LINE_SEPARATOR);
		if (t != null)
			t.printStackTrace(writer);
		writer.flush();
		log(buffer.toString(), true);
	}

	public void outNoLF(String text)
	{
		// No time stamp and no line separator are added.
		log(text, true);
	}

	public void writeToLog(String message)
	{
		log(stamp() + message + LINE_SEPARATOR, false);
	}

	public void importTextFile(File file)
	{
		try
		{
			String contents = new String(Files.readAllBytes(file.toPath()), Charset.defaultCharset());
			StringBuilder entry = new StringBuilder(contents.length() + 200);
			entry.append(stamp()).append("--- contents of ").append(file.getAbsolutePath()).append(" ---").append(LINE_SEPARATOR);
			entry.append(contents);
			// Closes a last line that lacks a terminator; an empty file adds no blank line.
			if (contents.length() > 0 && !contents.endsWith("\n"))
				entry.append(LINE_SEPARATOR);
			entry.append("--- end of ").append(file.getAbsolutePath()).append(" ---").append(LINE_SEPARATOR);
			log(entry.toString(), false);
		}
		catch (IOException e)
		{
			out("BaseLogger.importTextFile() - unable to read " + file.getAbsolutePath(), e);
		}
	}

	public void identifyThread(Object object)
	{
		Thread current = Thread.currentThread();
		// The Throwable is never thrown; it only records the calling thread's stack for the entry.
		out("Thread \"" + current.getName() + "\" (id " + current.getId() + ") - " + object,
			new Throwable("stack of thread \"" + current.getName() + "\""));
	}

	public void setEchoToConsole(boolean echo)
	{
		_echo_to_console = echo;
	}

	public void setShowTime(boolean show_time)
	{
		_show_time = show_time;
	}

	public void setTimeFormat(DateFormat format)
	{
		synchronized (_time_lock)
		{
			// A clone, so later changes to the caller's format do not reach here. A zone set
			// earlier is applied to it again.
			_time_format = (DateFormat) format.clone();
			if (_time_zone != null)
				_time_format.setTimeZone(_time_zone);
		}
	}

	public void setTimeZone(TimeZone zone)
	{
		synchronized (_time_lock)
		{
			_time_zone = zone;
			// A null zone keeps whatever zone the format already has.
			if (zone != null)
				_time_format.setTimeZone(zone);
		}
	}

	/**
	 * Writes the indentation used by the dumpState methods: one tab per level.
	 */
	public static void tabOut(int indent, PrintWriter out)
	{
		for (int i = 0; i < indent; i++)
			out.print('\t');
	}

	/**
	 * @return the time stamp that starts an entry, or "" when time is not shown.
	 */
	protected String stamp()
	{
		if (!_show_time)
			return "";
		synchronized (_time_lock)
		{
			// A SimpleDateFormat keeps state while formatting, so every use of it stays under the
			// lock.
			return _time_format.format(new Date());
		}
	}

	/**
	 * Passes the entry to the thread's ThreadLocalLogger when this is Debug.log and the thread has
	 * one; writes it here unless that logger keeps it to itself.
	 */
	protected void log(String entry, boolean to_console)
	{
		// Only the logger installed as Debug.log hands entries on. Skipping local == this keeps an
		// entry from going twice into the same logger.
		if (Debug.log == this)
		{
			ThreadLocalLogger local = Debug.getThreadLocalLogger();
			if (local != null && local != this)
			{
				// The thread-local copy never goes to the console; only this logger's write may
				// echo.
				local.write(entry, false);
				if (!local.isEchoToMainLog())
					return;
			}
		}
		write(entry, to_console && _echo_to_console);
	}

	protected static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

	private volatile boolean _echo_to_console = true;
	private volatile boolean _show_time = true;
	private final Object _time_lock = new Object();
	private DateFormat _time_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS ");
	private TimeZone _time_zone = null;
}
