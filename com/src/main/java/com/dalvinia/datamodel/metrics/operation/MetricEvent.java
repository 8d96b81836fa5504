/*
 * Base for queued storage events. Ordering compares priorities first and then a stamp from a
 * shared counter, so among equal priorities the event stamped earliest sorts first.
 */
package com.dalvinia.datamodel.metrics.operation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Event processed by the {@link MetricStorageService}, ordered by priority
 * and then by the order in which it was (re)scheduled.
 */
public abstract class MetricEvent implements Runnable, Comparable<MetricEvent>
{
	protected MetricEvent(final SaveSchedulingPriority priority)
	{
		super();
		if (priority == null)
			throw new IllegalArgumentException();
		_priority = priority;
		reprioritize();
	}

	@Override
	public int compareTo(final MetricEvent other)
	{
		int order = this._priority.compareTo(other._priority);
		// For example, two events of the same priority stamped 5 and 7: the one stamped 5 compares
		// as smaller.
		if (order == 0 && other._priority_n > this._priority_n)
			order = -1;
		if (order == 0 && other._priority_n < this._priority_n)
			order = 1;
		return order;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + " (priority=" + _priority + ')';
	}

	private static AtomicLong COUNTER = new AtomicLong();
	final void reprioritize()
	{
		_priority_n = COUNTER.incrementAndGet();
	}

	protected final SaveSchedulingPriority _priority;
	/**
	 * After the event runs, the storage thread submits this to its alternate queue and then clears
	 * it.
	 */
	protected Runnable _alternate = null;
	protected long _priority_n;
}
