/*
 * Event whose ties in the base ordering are broken by a sequence number taken when it is built, so
 * ordered events built earlier sort first.
 */
package com.dalvinia.datamodel.metrics.operation;

/**
 * Adds guaranteed ordering on the event priority queue
 */
public abstract class OrderedMetricEvent extends MetricEvent
{

	public OrderedMetricEvent(final SaveSchedulingPriority priority)
	{
		super(priority);
	}

	@Override
	public int compareTo(MetricEvent other)
	{
		int sort = super.compareTo(other);
		if (sort == 0 && other instanceof OrderedMetricEvent)
		{
			final OrderedMetricEvent o = (OrderedMetricEvent) other;
			sort = this._sequence_id - o._sequence_id;
		}
		return sort;
	}

	private final int _sequence_id = nextSequenceId();
	/**
	 * Synchronized so that events built at the same time get distinct numbers.
	 */
	private static synchronized int nextSequenceId()
	{
		return _sequence++;
	}
	private static int _sequence = 0;
}
