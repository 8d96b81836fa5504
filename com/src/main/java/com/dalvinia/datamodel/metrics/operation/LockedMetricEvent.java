package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;

/**
 * Event that runs only once the lock is acquired.
 */
public abstract class LockedMetricEvent extends MetricEvent
{

	/**
	 * Runs on the specified lock instead of {@link MetricStorageService#getModificationLock()};
	 * a null lock makes the event lock on itself.
	 * 
	 * @param priority
	 * @param lock
	 */
	protected LockedMetricEvent(final SaveSchedulingPriority priority, final Object lock)
	{
		super(priority);
		// Passing null makes the event its own lock, so runLocked can use wait and notifyAll on
		// this.
		this._lock = lock == null ? this : lock;
	}

	/**
	 * Runs on {@link MetricStorageService#getModificationLock()}
	 * 
	 * @param priority
	 */
	protected LockedMetricEvent(final SaveSchedulingPriority priority)
	{
		this(priority, MetricStorageService.getModificationLock());
	}

	@Override
	public void run()
	{
		synchronized (_lock)
        {
	        runLocked();
        }
	}

	/**
	 * Subclasses should implement the run method in this method
	 * so that they run while holding the event's lock.
	 */
	protected void runLocked()
	{
		// Overrides must call super first to keep this debug trace.
		if (MetricStorageService._debug_process_events)
			Debug.log.out("MetricStorageService - runing event " + this);
	}

	private final Object _lock;
}
