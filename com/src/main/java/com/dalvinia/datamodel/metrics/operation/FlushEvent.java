/*
 * Event that marks itself flushed when the storage thread runs it and wakes threads blocked in
 * await; finish schedules it and waits up to a timeout.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.util.threads.Finishable;

import java.util.concurrent.TimeUnit;

public class FlushEvent extends LockedMetricEvent implements Finishable
{

	FlushEvent()
	{
		// locks on itself so waiters can be notified
		super(SaveSchedulingPriority.FLUSH, null);
	}

	@Override
	protected void runLocked()
	{
		super.runLocked();
		_flushed = true;
		// This is legal because the event locks on itself, so runLocked already holds this
		// monitor.
		notifyAll();
	}

	synchronized void await() throws InterruptedException
	{
		while (!_flushed)
		{
			wait();
		}
	}

	@Override
	public boolean finish(final long timeout, final TimeUnit unit) throws InterruptedException
	{
		MetricStorageService.schedule(this);
		return await(timeout, unit);
	}

	boolean await(final long time, final TimeUnit unit) throws InterruptedException
	{
		// Returns false if the deadline passes first; the loop rechecks the flag after each
		// wakeup, including early ones.
		final long deadline = System.currentTimeMillis() + unit.toMillis(time);
		synchronized (this)
		{
			while (_flushed == false)
			{
				final long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0L)
					break;
				else
					wait(remaining);
			}
			return _flushed;
		}
	}

	private boolean _flushed = false;
}
