package com.dalvinia.trainer.playback;

import com.dalvinia.net.io.IOChannelRunner;

import java.io.IOException;

/**
 * A type of IOChannelRunner that lets us schedule a wakeup time at which
 * we can execute some arbitrary code.
 *
 */
public class SchedulableIORunner  extends IOChannelRunner
{
	/**
	 * Constructs a new IORunner
	 * @param threadGroup the thread group in which our thread will reside
	 */
	public SchedulableIORunner(ThreadGroup threadGroup)
	{
		super(threadGroup);
	}

	@Override
	public boolean haveWorkToDo() {
		// A pending wakeup counts as work even when the superclass reports none.
		return (_wakeup_target != null) || super.haveWorkToDo();
	}

	@Override
	protected void waitForIOImpl() throws IOException {
		final ScheduledWakeupTarget target;
		final long wakeup_time;
		// Target and time are read together so a concurrent scheduleWakeup cannot pair a new
		// target with an old time.
		synchronized (_lock) {
			target = _wakeup_target;
			wakeup_time = _wakeup_time;
		}
		if (target == null) {
			super.waitForIOImpl(); // nothing scheduled
			return;
		}
		
		final long current_msec = System.currentTimeMillis();
		if (current_msec >= wakeup_time) {
			executeWakeup();
			super.waitForIOImpl(); // since the wakeup may have terminated a transaction...
			return;
		}
		
		// The timeout is at least 1 here, since select(0) would block with no limit. select can
		// return early, so the time is checked again below.
		_selector.select(wakeup_time - current_msec); // wait till the needed time.

		if (System.currentTimeMillis() >= wakeup_time) {
			executeWakeup();
		}
	}

	private void executeWakeup() {
		final ScheduledWakeupTarget t;
		synchronized (_lock) {
			// Checked again under the lock because cancelWakeup or a newer scheduleWakeup may have
			// replaced the target since it was read.
			if (_wakeup_target == null || System.currentTimeMillis() < _wakeup_time) {
				return;
			}
			t = _wakeup_target;
			_wakeup_target = null;
			_wakeup_time = 0;
		}
		// The slot is cleared before the target runs outside the lock, so a target that schedules
		// its next wakeup does not have it wiped.
		t.wakeup();
	}

	/**
	 * Schedule a wakeup target to execute after the given time.
	 * @param nextMsec the time at which we should execute the wakeup target
	 * @param target the code that should execute after the timeout expires.
	 */
	public void scheduleWakeup(long nextMsec, final ScheduledWakeupTarget target) {
		synchronized (_lock) {
			// Replaces any earlier pending wakeup, since only one target is held at a time.
			_wakeup_time = nextMsec;
			_wakeup_target = target;
		}
		wakeup();
	}
	
	/**
	 * Cancel any pending wakeup.
	 */
	public void cancelWakeup() {
		synchronized (_lock) {
			_wakeup_time = 0;
			_wakeup_target = null;
		}
		wakeup();
	}
	
	private final Object _lock = new Object();
	private volatile long _wakeup_time = 0;
	private volatile ScheduledWakeupTarget _wakeup_target = null;
}
