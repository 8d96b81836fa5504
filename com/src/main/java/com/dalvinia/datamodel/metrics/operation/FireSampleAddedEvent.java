/*
 * Event that tells each listener in a fixed array that a sample was added to a set; it runs at
 * notify-listeners priority without taking the modification lock.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetListener;

public class FireSampleAddedEvent extends MetricEvent
{

	/**
	 * listeners must not be null.
	 */
	public FireSampleAddedEvent(final IMetricSet source, final ISample updated, final MetricSetListener[] listeners)
	{
		super(SaveSchedulingPriority.NOTIFY_LISTENERS);
		if (listeners == null)
			throw new NullPointerException();
		
		this._set = source;
		this._added = updated;
		this._listeners = listeners;
	}

	@Override
	public void run()
	{
		for (final MetricSetListener listener : _listeners)
		{
			// A runtime exception from one listener is logged and the loop goes on, so later
			// listeners are still notified; errors are not caught.
			try
            {
	            listener.sampleAdded(_set, _added);
            }
            catch(final RuntimeException e)
            {
            	Debug.log.out("FireSampleAddedEvent.run() - uncaught exception from listener: ", e);
            }
		}
	}

	private final IMetricSet _set;
	private final ISample _added;
	private final MetricSetListener[] _listeners;
}
