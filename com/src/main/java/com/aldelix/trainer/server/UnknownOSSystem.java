package com.aldelix.trainer.server;

import java.io.IOException;

/**
 * The system used on an operating system none of the other systems recognise. It offers no
 * performance counters: load and memory usage are reported as -1 (not available).
 */
public class UnknownOSSystem extends AbstractSystem
{
	UnknownOSSystem()
	{
	}

	public int getLoad() throws Exception
	{
		return(-1);
	}

	public int getHostMemoryUsage() throws Exception
	{
		return(-1);
	}

	public String getTaskList() throws IOException
	{
		// No task list is available, so callers get an empty string rather than null.
		return("");
	}
}
