package com.aldelix.util;

/**
 * Collects in memory the entries one thread writes to Debug.log, so they can be kept with the
 * work of that thread (a virtual user's diagnostic log). Created for the current thread by
 * Debug.createThreadLocalLogger.
 */
public class ThreadLocalLogger extends BaseLogger
{
	/**
	 * @param echo_to_main_log true if the entries also go on to Debug.log
	 */
	public ThreadLocalLogger(boolean echo_to_main_log)
	{
		_echo_to_main_log = echo_to_main_log;
	}

	@Override
	protected synchronized void write(String entry, boolean echo)
	{
		// Entries are kept in memory only, and the buffer keeps growing until reset() is called.
		_buffer.append(entry);
	}

	/**
	 * @return all entries collected since creation or the last reset().
	 */
	public synchronized String getLog()
	{
		// Synchronized like write, so a reader never sees an entry that is only partly appended.
		return _buffer.toString();
	}

	/**
	 * Drops the entries collected so far.
	 */
	public synchronized void reset()
	{
		_buffer.setLength(0);
	}

	public boolean isEchoToMainLog()
	{
		return _echo_to_main_log;
	}

	@Override
	public String toString()
	{
		return "ThreadLocalLogger";
	}

	private final StringBuilder _buffer = new StringBuilder();
	private final boolean _echo_to_main_log;
}
