package com.dalvinia.monitoring.unix;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.StringUtils;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Runs a command and parses its standard output as counter text.
 */
class LinuxStatProcess
extends LinuxStatChannelSource<ReadableByteChannel>
{
	//	Reads the command line and the exit-check and error-routing options
	//	from the given properties.
	public LinuxStatProcess(IoDecoderCache ioCache, Properties properties)
	{
		super(ioCache,properties);

		// A missing Command property makes this constructor throw.
		StringTokenizer pieces = new StringTokenizer(properties.getProperty(COMMAND_KEY));
		_args = new String[pieces.countTokens()];
		for (int t = 0 ; pieces.hasMoreTokens() ; ++t)
			_args[t] = pieces.nextToken();

		// A missing property parses as false.
		_async_check_exit = Boolean.parseBoolean(properties.getProperty(CHECK_EXIT_KEY));
		_async_xfer_errors = Boolean.parseBoolean(properties.getProperty(ROUTE_ERRORS_KEY));
	}


	protected LinuxStatProcess(LinuxStatProcess rhsStat)
	{
		super(rhsStat);
		this._args = rhsStat._args;
		this._async_check_exit = rhsStat._async_check_exit;
		this._async_xfer_errors = rhsStat._async_xfer_errors;
	}


	public LinuxStatProcess cloneState()
	{
		return new LinuxStatProcess(this);
	}


	private void openProcessInput(final boolean checkOverride)
		throws IOException
	{
		final Process process = Runtime.getRuntime().exec(_args,null,_file);
		if (_async_xfer_errors)
			StreamUtils.asyncTransfer(process.getErrorStream(),System.err,512,false);
		// Reset before the watcher starts, so a result from an earlier run is not reused.
		_last_exit_code = 0;
		//	Optionally watch for the process's exit code (this is slightly different
		//	from waitFor() because we don't need an immediate response)
		if (_async_check_exit | checkOverride)	//	Non-short-circuit OR
		{
			Thread exitThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						int exitCode = process.waitFor();
						if (exitCode != 0)
						{
							Debug.log.out("LinuxStatProcess " +
								StringUtils.printArray(_args," ") + " abnormal exit code: " + exitCode);
						}
						_last_exit_code = exitCode;
					}
					//	If interrupted, treat as an error
					catch (InterruptedException ie) {
						Debug.log.out("LinuxStatProcess: interrupted while waiting for process completion",ie);
						_last_exit_code = -1;
					}
				}
			});
			//	It is true that this would run at a lower priority than the current
			//	thread, and the system call that follows may take a bunch of time.
			//	Doesn't matter.
			exitThread.setPriority(2);
			
			//	Same deportment as the caller - daemon threads can leave inconsistent state
			exitThread.setDaemon(Thread.currentThread().isDaemon());

			exitThread.start();
		}
		
		_channel = Channels.newChannel(process.getInputStream());
	}

	
	protected void loadDataIntoContent(boolean pruneMode)
		throws IOException
	{
		openProcessInput(pruneMode);
		processAndCloseChannel();
	}


	public boolean pruneMissingCounters()
		throws PerformanceMonitorException
	{
		//	Caution:
		//	If the given command isn't available, then there can be no
		//	match, and the counter should be pruned.
		//
		//	In this case, the Process stream would not contain anything,
		//	so the exit code is checked as well
		boolean prune = super.pruneMissingCounters();
		if (!prune)
		{
			// The watcher may not have stored the exit code yet; the yield only gives it a chance,
			// so a late nonzero code can still be missed.
			Thread.yield();
			prune |= _last_exit_code != 0;
		}
		return prune;
	}

	//	Command split on whitespace; no shell interpretation
	protected final String[] _args;
	/**
	 * Volatile because the watcher thread writes it and the calling thread reads it.
	 */
	volatile int _last_exit_code = 0;
	private final boolean _async_check_exit;
	private final boolean _async_xfer_errors;

	public static final String COMMAND_KEY = "Command";
	public static final String CHECK_EXIT_KEY = "CheckExit";
	public static final String ROUTE_ERRORS_KEY = "RouteErrors";
}
