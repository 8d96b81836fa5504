/*
 * Stamps wall-clock milliseconds and System.nanoTime values at each stage of one HTTP transaction
 * and writes the derived durations into the transaction's metrics. Each stage method subtracts a
 * stamp left by an earlier one, so they must run in the order requestInitiated, requestStarted,
 * requestCompleted, responseStarted, responseCompleted. Getters rebuild absolute times by adding
 * metrics or nanosecond offsets to the millisecond anchors.
 */
package com.aldelix.net;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Contains transaction information
 */
public final class TransactionTimingInfo
{
	public TransactionTimingInfo(HttpTransaction txn)
		{ _txn = txn; }

	public long getRequestStartTime()
		{ return _request_start_time_ms; }
	public long getRequestFinishedTime()
		{ return _request_start_time_ms + getRequestDuration(); }
	public long getRequestDuration()
		{ return _txn.getMetrics().getRequestDuration(); }
	/**
	 * For a reused connection the start stamp stands in, so connection time is zero. Example:
	 * initiated at 1,000,000,000 ns and started at 1,250,000,000 ns gives 250 ms for a new
	 * connection and 0 otherwise.
	 */
	public long getRequestInitiatedNanos()
		{ return _new_connection_created_for_request ?
			_request_initiated_time_ns : _request_start_time_ns; }
	public long getRequestInitiatedTime()
		{ return _request_initiated_time_ms; }

	/**
	 * nanoTime values have no wall-clock meaning, so only their difference is added to the
	 * millisecond start.
	 */
	public long getResponseStartTime()
	{
		return _request_start_time_ms +
			nsToMs(_response_start_time_ns - _request_start_time_ns);
	}
	public long getResponseCompletedTime()
	{
		return getRequestInitiatedTime() + _txn.getMetrics().getDuration();
	}
	public long getResponseDuration()
		{ return _txn.getMetrics().getResponseDuration(); }

	public long getTransactionDuration()
		{ return _txn.getMetrics().getDuration(); }
	public long getConnectionDuration()
		{ return nsToMs(_request_start_time_ns - getRequestInitiatedNanos()); }

	public HttpTransaction getTransaction()
		{ return _txn; }
	public String getFullURL()
		{ return _txn.getRequest().getFullURL(_txn.isSecure()); }

	// dumps the timing information for diagnostic and simple text-based reporting purposes only
	public String toString()
	{
		StringBuilder sb = new StringBuilder(400);
		boolean first = true;

		for (Method m : TransactionTimingInfo.class.getMethods())
		{
			int modifiers = m.getModifiers();
			Class<?> rt = m.getReturnType();

			if (m.getName().startsWith("get") &&
				Modifier.isPublic(modifiers) &&
				!Modifier.isStatic(modifiers) &&
				m.getParameterTypes().length == 0 &&
				(rt.isPrimitive() || rt == String.class))
			{
				try
				{
					if (first)
						sb.append('\n');
					else
						first = false;
					sb.append(m.getName());
					sb.append(" = ");
					sb.append(m.invoke(this));
				}
				catch (Exception ex)
				{
					Debug.log.out("TransactionTimingInfo.toString() : ", ex);
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Rounds to the nearest millisecond: 1,499,999 ns gives 1 and 1,500,000 ns gives 2.
	 */
	public static long nsToMs(long ns)
		{ return Math.round(ns / 1e6); }

	/**
	 * Builds stamps after the fact from existing metrics, with a nanosecond base of 0: a request
	 * duration of 20 puts the stop stamp at 20,000,000.
	 */
	public static TransactionTimingInfo createTestInfo(HttpTransaction txn)
	{
		TransactionTimingInfo ti = new TransactionTimingInfo(txn);
		HttpTransactionMetrics metrics = txn.getMetrics();

		ti._request_start_time_ms = System.currentTimeMillis() - metrics.getDuration();
		ti._request_start_time_ns = 0;
		ti._request_stop_time_ns = ti._request_start_time_ns + metrics.getRequestDuration() * 1000000;
		ti._response_start_time_ns = ti._request_start_time_ns + metrics.getTimeToFirstByte() * 1000000;

		return ti;
	}

	/**
	 * Volatile because stages may be stamped and read on different threads; a value of 0 means the
	 * stage has not run.
	 */
	public volatile long    _request_initiated_time_ms = 0;
	public volatile long    _request_initiated_time_ns = 0;

	public volatile long    _request_start_time_ms = 0;
	public volatile long    _request_start_time_ns = 0;
	public volatile long    _request_stop_time_ns = 0;
	public volatile long    _response_start_time_ns = 0;
	public volatile boolean _new_connection_created_for_request = false;
	public final HttpTransaction _txn;

	public void setNewConnectionCreatedForRequest(boolean new_connection_created_for_request)
	{
		this._new_connection_created_for_request = new_connection_created_for_request;
		// requestStarted may already have stored a duration computed with the earlier flag, so it
		// is recomputed once both stamps exist.
		if (_request_start_time_ns != 0 &&
			getRequestInitiatedNanos() != 0)
		{
			_txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
		}
	}

	public boolean getNewConnectionCreatedForRequest()
		{ return _new_connection_created_for_request; }

	public void requestInitiated()
	{
		_request_initiated_time_ms = System.currentTimeMillis();
		_request_initiated_time_ns = System.nanoTime();
	}
	public void requestStarted()
	{
		_request_start_time_ms = System.currentTimeMillis();
		_request_start_time_ns = System.nanoTime();
		_txn.getMetrics().setConnectionDuration(nsToMs(_request_start_time_ns - getRequestInitiatedNanos()));
	}
	public void requestCompleted()
	{
		_request_stop_time_ns = System.nanoTime();
		_txn.getMetrics().setRequestDuration(nsToMs(_request_stop_time_ns - _request_start_time_ns));
	}
	public void responseStarted()
	{
		_response_start_time_ns = System.nanoTime();
		// Measured from the end of sending the request, so requestCompleted must have run first.
		_txn.getMetrics().setTimeToFirstByte(nsToMs(_response_start_time_ns - _request_stop_time_ns));
	}
	public void responseCompleted()
		{ _txn.getMetrics().setResponseDuration(nsToMs(System.nanoTime() - _response_start_time_ns)); }
}
