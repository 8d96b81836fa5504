package com.dalvinia.trainer.playback;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ServerConnectionHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

/**
 * This class stores all the pertinent state information for getting a single
 * resource. 
 * 
 */
public final  class UrlState implements Cloneable 
{
	/**
	 * Calling reset sets every timestamp to BCState.UNRECORDED, so a new object reports itself as
	 * not started rather than relying on default zeros.
	 */
	public UrlState()
	{
		reset();
	}
	
	@Override 
	public UrlState clone()
	{
		try
		{
			// This is a shallow copy, so the clone shares the same handler and transaction objects
			// with the original.
			return (UrlState)super.clone();
		}
		catch(CloneNotSupportedException ex)
		{
			// This cannot happen while the class implements Cloneable; wrapping it keeps clone
			// free of a checked exception.
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Returns the duration of this transaction (in MS).
	 * @return the duration of this transaction (in MS).
	 */
	public long getDurationMs()
	{
		// After a CAN restart the duration runs from the restart, not the original start. For
		// example, a start at 0 ms, a restart at 300 ms and completion at 1000 ms gives 700 ms.
		if (_can_last_update_time == BCState.UNRECORDED) {
			return TimeUnit.NANOSECONDS.toMillis(_completion_time - _start_time );
		} 
		return TimeUnit.NANOSECONDS.toMillis(_completion_time - _can_last_update_time );
	}

	/**
	 * Returns the Time to first byte in milliseconds
	 * @return the Time to first byte in milliseconds
	 */
	public long getTTFBMs() {
		if (_can_last_update_time == BCState.UNRECORDED) {
			return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _start_time );
		} 
		return TimeUnit.NANOSECONDS.toMillis(_first_byte_time - _can_last_update_time );
	}

	/**
	 * Returns the request duration of this transaction (in MS).  The request duration is
	 * defined as the time it took to send the header and content to the server.  It does 
	 * not wait for the server to respond.
	 * @return the duration of this transaction (in MS).
	 */
	public long getRequestDurationMs()
	{
		if (_can_last_update_time == BCState.UNRECORDED) {
			return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _start_time );
		} 
		return TimeUnit.NANOSECONDS.toMillis(_req_completion_time - _can_last_update_time );
	}

	/**
	 * Returns the time from the start of this transaction to its last CAN restart (in MS),
	 * or BCState.UNRECORDED if it was never restarted for CAN.
	 * @return the CAN duration (in MS), or BCState.UNRECORDED
	 */
	public long getCANDuration() {
		if (_can_last_update_time == BCState.UNRECORDED) {
			return BCState.UNRECORDED;
		} 
		// This is the time spent before the last CAN restart, the part that the other durations
		// leave out.
		return TimeUnit.NANOSECONDS.toMillis(_can_last_update_time - _start_time );
	}
	/**
	 * Returns true if the transaction was partially executed and stopped by CAN processing; false otherwise.
	 * @return true if the transaction was partially executed and stopped by CAN processing; false otherwise.
	 */
	public boolean isCANTransactionExecuted() {
		return _can_last_update_time != BCState.UNRECORDED;
	}
	
	/**
	 * Returns the response duration of this transaction (in MS).  The response duration is
	 * defined as the time it took to receive the server response.
	 * @return the response duration of this transaction (in MS).
	 */
	public long getResponseDurationMs()
	{
		// This needs no CAN adjustment because both ends are taken after any restart that happened
		// before the first byte.
		return TimeUnit.NANOSECONDS.toMillis(_completion_time - _first_byte_time );
	}
	
	/**
	 * Returns true if this url was successfully read
	 * @return true if this url was successfully read
	 */
	public boolean isCompleteHit() {
		return _completed;
	}

	/**
	 * This is true for a transaction that is still in progress and for one that failed.
	 */
	boolean isIncomplete() { return isStarted() && !isCompleteHit(); }
	
	
	/**
	 * Returns the value of System.nanoTime() at the start of this transaction.
	 * @return the value of System.nanoTime() at the start of this transaction.
	 */
	public long getNanoTimeAtStart()
	{ 
		return _start_time;
	}

	/**
	 * Returns the value of System.nanoTime() at the end of this transaction.
	 * @return the value of System.nanoTime() at the end of this transaction.
	 */
	public long getNanoTimeAtStop()
	{ 
		return _completion_time;
	}
	/**
	 * Returns true if this transaction is started; false otherwise.
	 * @return true if this transaction is started; false otherwise.
	 */
	public boolean isStarted() { return _start_time != BCState.UNRECORDED; }
	
	/**
	 * Returns true if this transaction's request has been completed; false otherwise.
	 * @return true if this transaction's request has been completed; false otherwise.
	 */
	public boolean isRequestCompleted() { return _req_completion_time != BCState.UNRECORDED; }
	
	/**
	 * Returns true if this transaction has started to recieve a response; false otherwise.
	 * @return true if this transaction has started to recieve a response; false otherwise.
	 */
	public boolean isResponseStarted() { return _first_byte_time != BCState.UNRECORDED; }
	
	/**
	 * Returns true if this transaction is completed; false otherwise.
	 * @return true if this transaction is completed; false otherwise.
	 */
	public boolean isResponseCompleted() { return _completion_time != BCState.UNRECORDED; }
	
	/**
	 * Returns the number of bytes that have been recieved for the response of 
	 * this transaction.  If the response has already completed, it is the total response size.
	 * @return The number of bytes that have been recieved for the response of this transaction
	 */
	public long getBytesTransfered() { return _bytes; }
	
	/**
	 * Dump the state of the transaction to a PrintWriter
	 * @param out the PrintWriter in which to print the transaction's status
	 * @param tabbing the number of tabs to put out before each line.
	 */
	public void dumpState(PrintWriter out, int tabbing)
	{
		// Nothing is printed until a transaction has been attached.
		if (_txn == null) return;
		
		BaseLogger.tabOut(tabbing, out);
		out.println(_txn.getRequest().getFullURL(_txn.isSecure()));
		++tabbing;

		BaseLogger.tabOut(tabbing, out);
		long dur = 0;
		long since = 0;
		// The latest stage is tested first, so the label shows the furthest stage reached. dur is
		// the time taken to reach that stage, and since is how long it has waited in it.
		if (isResponseCompleted()) {
			out.print("DONE");
			dur = _completion_time - _start_time;
			since = 0; // since done, so can't be waiting.
		} else if (isResponseStarted()) {
			out.print("DWNL");
			dur = _first_byte_time - _start_time;
			since = System.nanoTime() - _first_byte_time; // first byte recd is first event that matters.
		} else if (isRequestCompleted()) {
			out.print("WAIT");
			dur = _req_completion_time - _start_time;
			since = System.nanoTime() - _req_completion_time;
		} else if (isStarted()) {
			out.print("SEND");
			dur = 0;
			since = System.nanoTime() - _start_time;
		} else {
			out.print("----");
			dur = 0;
			since = 0;
		}
		out.print(' ');
		// Both values are nanosecond differences.
		DateUtil.writeMeasuredNanoTime(dur, out);
		out.print(" + ");
		DateUtil.writeMeasuredNanoTime(since, out);
		out.print(" [");
		// An uppercase C marks a complete hit and a lowercase c marks an incomplete one.
		out.print(isCompleteHit() ? 'C' : 'c');
		out.print("] attempts=");
		out.print(_attempts);
		out.print(", size=");
		out.print(NumberUtil.formatBytes(_bytes));
		out.print(", handler=");
		out.println(_handler);
		if (_handler != null)
		{
			_handler.dumpState(out, tabbing+1);
		}
	}
	
	/**
	 * Indicate that this transaction has been marked complete.
	 */
	public void markComplete()
	{
		// The completion time and the success flag are set together, so isResponseCompleted and
		// isCompleteHit agree after this call.
		_completion_time = System.nanoTime();
		_completed = true;
	}

	/**
	 * Indicate that this transaction has been restarted due to a CAN
	 */
	public void transactionRestartedForCAN()
	{
		// The start time is kept so getCANDuration can measure up to here. The byte count restarts
		// so it reflects only the data received after the restart.
		_can_last_update_time = System.nanoTime();
		_bytes = 0;
	}

	/**
	 * Reset attributes for next attempt
	 */
	void resetForNextAttempt()
	{
		// _txn and _attempts survive this reset, so retries of the same transaction keep their
		// attempt count.
		_handler = null;
		_completed = false;
		_start_time = BCState.UNRECORDED;
		_req_completion_time = BCState.UNRECORDED;
		_first_byte_time = BCState.UNRECORDED;
		_completion_time = BCState.UNRECORDED;
		_can_last_update_time = BCState.UNRECORDED;
		_bytes = 0;
	}

	/**
	 * Reset attributes for use in a new transaction
	 */
	public void reset()
	{
		// A full reset also detaches the transaction and clears the attempt count.
		resetForNextAttempt();
		_txn = null;
		_attempts = 0;
	}

	ServerConnectionHandler _handler; // the specific connection handler on which we are running at the moment
	HttpTransaction _txn; // the actual txn being executed.
	boolean _completed; // true if transaction completed sucessfully.
	/**
	 * These times are System.nanoTime values or BCState.UNRECORDED; only differences between them
	 * are meaningful.
	 */
	long _start_time;
	long _req_completion_time;
	long _first_byte_time;
	long _completion_time;
	long _can_last_update_time; // last time a transaction was updated for CAN treatment
	long _bytes; // bytes read so far or total read if complete.
	int _attempts; // number of times we have attempted to read the url.

	/**
	 * Dumps the state of the transaction in a String
	 * @param tabbing the indent level in this string's tabs
	 * @return the string containing all the state information.
	 */
	public StringBuffer dumpState(int tabbing)
	{
		StringWriter sw = new StringWriter(1024);
		PrintWriter oBufWriter = new PrintWriter(sw);
		dumpState(oBufWriter, tabbing);
		// Closing the writer flushes it before the StringWriter's underlying buffer is returned.
		oBufWriter.close();
		return sw.getBuffer();
	}
}
