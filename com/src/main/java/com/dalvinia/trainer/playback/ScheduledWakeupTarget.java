package com.dalvinia.trainer.playback;

/**
 * The interface that must be implemented by classes that want to be
 * notified of a timeout by a SchedulableIORunner.
 *
 */
public interface ScheduledWakeupTarget
{
	/**
	 * This method is invoked when the scheduled timeout has expired.
	 */
	public void wakeup();
}
