package com.dalvinia.util.threads;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Used to lock a synchronized with a timeout.
 * 
 * Acts as an alternative to Java 1.5's <code>ReentrantLock.tryLock(long time, TimeUnit unit)</code> method,
 * which blocks for up to the specified time. This version applies to Object synchronizing and doesn't force
 * you to populate your code with try.. catch.. finally, if using Java 1.5.
 */
public class TimedWaitMonitor {

	/**
	 * @param lockObject Object that is used to lock the monitor in a synchronized block, as well as serve as the 
	 * object to wait on.
	 * @param timeout the maximum total length of time to block for.
	 * @param unit the unit of time for parameter <b>timeout</b>.
	 */
	public TimedWaitMonitor (Object lockObject, long timeout, TimeUnit unit) {		
		_object = lockObject;
		// The deadline is fixed once at construction, so repeated doWait calls share one total
		// budget rather than each getting the full timeout.
		_stop_time = System.nanoTime() + unit.toNanos(timeout);	
	}

	public void doWait() throws InterruptedException, TimeoutException {
		// The caller must already hold the monitor of the lock object; timedWait calls Object.wait
		// and throws IllegalMonitorStateException otherwise.
		long remaining = _stop_time - System.nanoTime();
		// Once the budget is spent this throws instead of waiting, so a loop around doWait ends
		// with TimeoutException.
		if (remaining <= 0) throw new TimeoutException();
		TimeUnit.NANOSECONDS.timedWait(_object, remaining);
	}
	
	private final long _stop_time;
	
	private final Object _object;
}
