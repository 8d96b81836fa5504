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
		return (_wakeup_target != null) || super.haveWorkToDo();
	}

	@Override
	protected void waitForIOImpl() throws IOException {
		if (_wakeup_target == null) {
			super.waitForIOImpl(); // nothing scheduled
			return;
		}
		
		final long current_msec = System.currentTimeMillis();
		if (current_msec >= _wakeup_time) {
			executeWakeup();
			super.waitForIOImpl(); // since the wakeup may have terminated a transaction...
			return;
		}
		
		_selector.select(_wakeup_time - current_msec); // wait till the needed time.

		if (System.currentTimeMillis() >= _wakeup_time) {
			executeWakeup();
		}
	}

	private void executeWakeup() {
		if (_wakeup_target == null) {
			return;
		}
		final ScheduledWakeupTarget t = _wakeup_target;
		_wakeup_target = null;
		_wakeup_time = 0;
		t.wakeup();
	}

	/**
	 * Schedule a wakeup target to execute after the given time.
	 * @param nextMsec the time at which we should execute the wakeup target
	 * @param target the code that should execute after the timeout expires.
	 */
	public void scheduleWakeup(long nextMsec, final ScheduledWakeupTarget target) {
		_wakeup_time = nextMsec;
		_wakeup_target = target;
		wakeup();
	}
	
	/**
	 * Cancel any pending wakeup.
	 */
	public void cancelWakeup() {
		_wakeup_time = 0;
		_wakeup_target = null;
		wakeup();
	}
	
	private long _wakeup_time = 0;
	private ScheduledWakeupTarget _wakeup_target = null;
}
