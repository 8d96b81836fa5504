package com.aldelix.util;

/**
 * Holds the program's diagnostic log. Until a program installs its own logger with setLogger
 * (usually a FileAndConsoleLogger, first thing in main), messages go to the console.
 */
public class Debug
{
	private Debug()
	{
	}

	/**
	 * The log every part of the program writes its diagnostic messages to.
	 */
	public static volatile Logger log = new ConsoleLogger();

	/**
	 * Replaces the program's log; messages written afterwards go to the new logger.
	 */
	public static void setLogger(Logger logger)
	{
		if (logger == null)
			throw new IllegalArgumentException("Debug.setLogger() - logger must not be null");
		// The field is volatile, so other threads use the new logger on their next write.
		log = logger;
	}

	/**
	 * Creates a logger that collects what the current thread writes to Debug.log from now on, and
	 * installs it for this thread, replacing any earlier one.
	 * @param echo true if the messages also still go to Debug.log itself
	 */
	public static ThreadLocalLogger createThreadLocalLogger(boolean echo)
	{
		ThreadLocalLogger logger = new ThreadLocalLogger(echo);
		// Only the latest logger is kept for the thread, so an earlier one stops collecting once
		// this replaces it.
		_thread_loggers.set(logger);
		return logger;
	}

	/**
	 * @return the logger collecting the current thread's messages, or null.
	 */
	static ThreadLocalLogger getThreadLocalLogger()
	{
		return _thread_loggers.get();
	}

	/**
	 * Each thread sees only its own logger; a thread that never created one gets null.
	 */
	private static final ThreadLocal<ThreadLocalLogger> _thread_loggers = new ThreadLocal<ThreadLocalLogger>();
}
