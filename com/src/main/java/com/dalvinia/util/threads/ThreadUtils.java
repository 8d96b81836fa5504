package com.dalvinia.util.threads;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Thread helpers: the thread group the utility threads belong to, and stack trace printing.
 */
public final class ThreadUtils
{
	/**
	 * No instances; the class only holds static helpers.
	 */
	private ThreadUtils()
	{
	}
	
	/**
	 * The parent group of the threads started by the utility classes, so they can be told apart
	 * from other threads.
	 */
	public static ThreadGroup getWpiUtilsGroup()
	{
		return UTILS_GROUP;
	}
	
	/**
	 * The frames one per line, each as "at frame".
	 */
	public static String printStackTrace(StackTraceElement[] stack_trace)
	{
		StringWriter result = new StringWriter(1024);
		PrintWriter out = new PrintWriter(result);
		// An indent level of 1 starts every frame line with one tab.
		printStackTrace(stack_trace, 1, out);
		out.flush();
		return result.toString();
	}
	
	/**
	 * Prints the frames one per line, each as "at frame" preceded by indent_level tabs.
	 */
	public static void printStackTrace(StackTraceElement[] stack_trace, int indent_level, PrintWriter out)
	{
		for (StackTraceElement frame : stack_trace)
		{
			for (int i = 0; i < indent_level; i++)
				out.print('\t');
			out.print("at ");
			out.println(frame);
		}
	}
	
	/**
	 * The stack trace of the calling thread, from the caller of this method on.
	 */
	public static String printCurrentStackTrace()
	{
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		
		// Leaves out Thread.getStackTrace and this method.
		int skip = Math.min(2, trace.length);
		// Math.min keeps the array length from going negative when the trace has fewer than two
		// frames. An empty trace then gives an empty string.
		StackTraceElement[] callers = new StackTraceElement[trace.length - skip];
		System.arraycopy(trace, skip, callers, 0, callers.length);
		return printStackTrace(callers);
	}
	
	/**
	 * Static fields are set when the class initializes, which happens before any static method
	 * runs, so the getter above never sees null.
	 */
	private static final ThreadGroup UTILS_GROUP = new ThreadGroup("Utility Threads");
}
