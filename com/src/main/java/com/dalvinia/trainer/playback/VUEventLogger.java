/*
 * Turns each VU event into text lines for a MessageLogger. Main lines start with the milliseconds
 * elapsed since started(), while detail lines get a fixed run of leading spaces and no time. Both
 * logMessage forms build a line in one shared StringBuffer under its lock, hand it to the logger
 * and then empty the buffer, so lines from concurrent events do not mix. Page and test case
 * messages read the VU's current step or test case at the moment the event fires.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.DateUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.util.MessageLogger;

import java.util.Date;

/**
 * A VU logging critter that passes the various events going on around a VU to a message logger.
 * 
 */
public class VUEventLogger implements VUEventListener
{
	/**
	 * Creates a new event logger that logs VU events to a message logger.
	 * @param user the VU whose events are logged.
	 * @param logger the message logger that will save the VU events
	 */
	public VUEventLogger(VirtualUser user, MessageLogger logger)
	{
		_user = user;
		_logger = logger;
	}

	/**
	 * Closes only the message logger; the VU is left alone.
	 */
	public void close() { _logger.close(); }

	/** {@inheritDoc} */
	public void started()
	{
		// Moves the elapsed-time origin to this call, so later timed lines count from the start of
		// the VU rather than from this logger's construction.
		_start_time = System.nanoTime();
		logMessage("VU started at " + DateUtil.toDateTimeString(new Date(System.currentTimeMillis())));
	}

	/** {@inheritDoc} */
	public void paused()
	{
		logMessage("VU paused");
	}

	/** {@inheritDoc} */
	public void stop()
	{
		logMessage("VU stopped");
	}

	/** {@inheritDoc} */
	public void thinking(boolean beginning)
	{
		if (beginning)
			logMessage("Start think time");
		else
			logMessage("End think time");
	}

	/** {@inheritDoc} */
	public void bcStarted()
	{
		logMessage("started testcase " + _user.getTestCase().getName());
	}

	/** {@inheritDoc} */
	public void loopStarted()
	{
		logMessage("started loop");
	}

	/** {@inheritDoc} */
	public void loopEnded(boolean loopingStopped)
	{
		logMessage("completed loop");
	}

	/** {@inheritDoc} */
	public void bcEnded(boolean loopingStopped)
	{
		logMessage("completed testcase " + _user.getTestCase().getName());
	}

	/** {@inheritDoc} */
	public void pageStarted(Object arg)
	{
		// The page argument is printed through its string form, and the URL is whichever step the
		// VU reports as current when this runs.
		logMessage("started page #" + arg + ", PAGE=" + _user.getCurrentTestcaseStep().getURL());
	}

	/** {@inheritDoc} */
	public void pageEnded(Object arg, boolean forced)
	{
		logMessage("completed page #" + arg + ", PAGE=" + _user.getCurrentTestcaseStep().getURL());
	}

	/** {@inheritDoc} */
	public void errorRecorded(com.aldelix.util.Error error) {
		logMessage("Error: " + error.getDescription());
	}
	
	/** {@inheritDoc} */
	public void connectionInitiated(ChannelConnectionHandler connection)
	{
		logMessage("initiated connection to: " + connection.getConnection());
		// Indented with no time so it reads as a detail of the line above.
		logMessage("connection handler# " + connection.handlerID(), true);
	}

	/** {@inheritDoc} */
	public void connectionOpened(ChannelConnectionHandler connection)
	{
		logMessage("connection opened to: " + connection.getConnection());
		logMessage("connection handler# " + connection.handlerID(), true);
	}

	/** {@inheritDoc} */
	public void connectionClosed(ChannelConnectionHandler connection,
			com.aldelix.util.Error error)
	{
		logMessage("closed connection to: " + connection.getConnection());
		logMessage("connection handler# " + connection.handlerID(), true);
		if (error != null)
		{
			logMessage("error=" + error, true);
		}
	}

	/** {@inheritDoc} */
	public void requestStarted(HttpTransaction txn,
			ChannelConnectionHandler connection)
	{
		logMessage("started request for: " + txn.getRequest().getFullURL(txn.isSecure()));
		logMessage("on connection handler# " + connection.handlerID(), true);
	}

	/** {@inheritDoc} */
	public void requestCompleted(HttpTransaction txn,
			ChannelConnectionHandler connection)
	{
		logMessage("completed request for: " + txn.getRequest().getFullURL(txn.isSecure()));
	}

	/** {@inheritDoc} */
	public void responseStarted(HttpTransaction txn,
			ChannelConnectionHandler connection)
	{
		logMessage("started response for: " + txn.getRequest().getFullURL(txn.isSecure()));
	}

	/** {@inheritDoc} */
	public void responseCompleted(HttpTransaction txn,
			ChannelConnectionHandler connection)
	{
		logMessage("completed response for: " + txn.getRequest().getFullURL(txn.isSecure()));
		int cLen = txn.getResponse().getContentLength();
		// With a zero length only the status line is logged; otherwise, for a length of 512, ",
		// content length = 512" is appended to it.
		if (cLen == 0)
			logMessage(txn.getResponse().getStatusLine().toString(), true);
		else
			logMessage(txn.getResponse().getStatusLine().toString() + ", content length = " + cLen, true);
	}

	/** {@inheritDoc} */
	public void transactionRestartedForCAN(HttpTransaction txn,
			ChannelConnectionHandler connection)
	{
		logMessage("transaction restarted for CAN: " + txn.getRequest().getFullURL(txn.isSecure()));
	}

	/** {@inheritDoc} */
	public void transactionFailure(HttpTransaction txn,
			ChannelConnectionHandler connection, com.aldelix.util.Error err)
	{
		logMessage("transaction failed for: "
				+ txn.getRequest().getFullURL(txn.isSecure()));
		logMessage("connection handler# = " + connection.handlerID(), true);
		logMessage(err.toString(), true);
		// The exception, when present, gets its own timed line rather than an indented one.
		if (err.getException() != null)
		{
			logMessage(err.getException().toString());
		}
	}

	/**
	 * Detail form: a fixed run of spaces takes the place of the elapsed-time prefix.
	 */
	void logMessage(String s, boolean indent)
	{
		synchronized(_buffer)
		{
			if (indent)
			{
				final String spaces = "                  ";
				_buffer.append(spaces);
			}
			_buffer.append(s);
			_buffer.append('\n');
			_logger.logMessage(_buffer.toString());
			// Emptying the shared buffer is what keeps the next message from repeating this one's
			// text.
			_buffer.setLength(0);
		}
	}
	
	void logMessage(String s)
	{
		// The time is read before taking the lock, so waiting for the buffer does not inflate it;
		// 2,500,000,000 ns after the start becomes 2500 msec.
		final long now_nanos = System.nanoTime();
		synchronized(_buffer)
		{
			// elapsed time since started(), in msec
			DateUtil.toElapsedTimeString((now_nanos-_start_time)/1000000, 2, _buffer);
			// Separates the elapsed time from the message text.
			_buffer.append(" ");
			_buffer.append(s);
			_buffer.append('\n');
			_logger.logMessage(_buffer.toString());
			_buffer.setLength(0);
		}
	}
	
	/**
	 * Reused for every line and also the lock that serializes both logMessage forms.
	 */
	private StringBuffer _buffer = new StringBuffer();
	private MessageLogger _logger;
	// The log of a later repeat gets no started() call; its times count from the log's creation.
	private long _start_time = System.nanoTime();
	/**
	 * Queried for the test case name and the current step's URL.
	 */
	VirtualUser _user;
}
