/*
 * Adapts a performance monitor of type M to the server monitor contract: while collection is
 * resumed a SampleReceiver listens on the monitor, builds a sample for the expected set id on each
 * data event and hands it to receivedSample, which keeps it as the last sample. A periodic save
 * reaches saveLastSample, which stamps the elapsed time on that sample, clears the held reference
 * and schedules a deep save. Definition changes reported by the monitor reload the active
 * counters, which can drop the held sample. The held sample is only read or replaced under the
 * model modification lock.
 */
package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Duration;

import java.util.ArrayList;
import java.util.List;

/**
 * Server monitor backed by an {@link ISystemPerformanceMonitor}; collected samples are
 * passed on to the live metric service, and the last one is saved on each test sample period.
 */
abstract class ServerSpmMonitor <M extends ISystemPerformanceMonitor> extends ServerMonitor
{
	protected ServerSpmMonitor(ServerMonitorConfiguration config, M monitor)
	{
		super(config);
		// The pause, resume and clock-reset methods dereference the monitor without a null check.
		if (monitor == null) throw new IllegalArgumentException();
		_performance_monitor = monitor;
	}



	@Override
	protected int disable()
	{
		// Detaching the listener first stops samples arriving during the close; a close failure is
		// only logged, so super.disable still runs and returns the set id the manager can recycle.
		pauseSampleCollection(null);

		try
		{
			closePerformanceMonitor();
		}
		catch(PerformanceMonitorException e)
		{
			Debug.log.out("ServerMonitor - unable to close performance monitor", e);
		}

		return super.disable();
	}


	protected abstract void closePerformanceMonitor() throws PerformanceMonitorException;


	/**
	 * Loads the active counters of the performance monitor and updates the metric
	 * definitions from them
	 */
	protected void reloadDefinitions(LiveMetricService service)
	{
		List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>();
		int set_id = -1;
		// Without a monitor the set id stays -1 and the definition list is empty.
		if (_performance_monitor != null) set_id = _performance_monitor.loadActiveCounters(counters);

		List<MetricDefinition> definitions = new ArrayList<MetricDefinition>(counters.size());
		for(CounterDescriptor desc : counters) definitions.add(desc.getMetricDefinition());
		updateMetricDefinitions(service, definitions, set_id);
	}


	@Override
	protected void updateMetricDefinitions(LiveMetricService service)
	{
		// only the configurable service resets the elapsed time clock here; tests do so in startTest
		if (service instanceof ConfigurableLiveService) resetElapsedTimeClockTo(service);

		reloadDefinitions(service);
	}


	@Override
	protected boolean updateMetricDefinitions(LiveMetricService service, List<MetricDefinition> definitions, int set_id)
	{
		synchronized(getModelModificationLock())
		{
			boolean notify = super.updateMetricDefinitions(service, definitions, set_id);
			// A held sample was built under the previous definitions, so it is discarded instead
			// of being saved against the updated set.
			if (notify) _last_sample = null;
			
			return notify;
		}
	}


	@Override
	protected void prepareForTest(ServerTestManager actx)
	{
		super.prepareForTest(actx);
		// The test manager creates its periodic save runner only once, so every SPM monitor in the
		// test is saved by the same saveLastSamples pass.
		actx.ensureSpmTestCollectorPrepared();
	}


	@Override
	protected void pauseSampleCollection(MonitorPauseController map)
	{
		// A null listener means collection is already paused, so repeated pauses do nothing;
		// resume keeps the mirror rule and never registers a second receiver.
		if (_listener == null) return;

		_performance_monitor.removeDataCollectionListener(_listener);
		_listener = null;
	}


	@Override
	protected void resumeSampleCollection()
	{
		if (_listener != null) return;

		_listener = new SampleReceiver();
		_performance_monitor.addDataCollectionListener(_listener);
	}


	@Override
	protected void startTest() { resetElapsedTimeClockTo(_manager.getActiveService()); }

	@Override
	protected void stopTest()
	{
	}

	
	private void resetElapsedTimeClockTo(LiveMetricService service)
	{
		int set_id = getExpectedSampleId();
		// The offset is the test start minus now, for example a start 2000 ms ahead gives +2000
		// ms, and a start already passed gives a negative duration.
		elapsedTimeBaseReset(set_id, _performance_monitor.resetCountersToStartIn(set_id,
				new Duration(service.getTest().getStartTime() - System.currentTimeMillis(), Duration.Unit.MILLISECONDS)));
	}


	@Override
	protected boolean receivedSample(ISample sample, int set_id)
	{
		synchronized(getModelModificationLock())
		{
			boolean received = super.receivedSample(sample, set_id);
			if (received) _last_sample = sample;

			return received;
		}
	}
	
	
	@Override
	protected void saveLastSample(Long milliseconds_since_base)
	{
		ISample sample;
		IMetricSet metrics;
		synchronized(getModelModificationLock())
		{
			// If no sample arrived since the previous save, nothing is written for this period.
			if (_last_sample == null) return;
			else
			{
				sample = _last_sample.shallowCopy();
				// Clearing under the lock means a sample arriving after this point is held for the
				// next period, not lost or saved twice.
				_last_sample = null;
			}

			ServerMetricDefinition definition = getCurrentDefinitions();
			int elapsed_index = definition.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
			if (elapsed_index >= 0) sample.setMetric(elapsed_index, milliseconds_since_base);

			LiveMetricService service = _manager.getActiveService();
			metrics = service.getTest().getMetricSetMap().getSet(definition.getSetId());
		}

		// Scheduling happens after the lock is released, so the storage call does not hold the
		// model modification lock.
		MetricStorageService.schedule(new SampleSaveEvent(SaveSchedulingPriority.DEEP_SAVE, sample, metrics));
	}


	private ISample _last_sample = null;
	
	
	
	private class SampleReceiver implements DataCollectionListener
	{
		SampleReceiver()
		{
			// Samples are requested for the set id current when the receiver was created, until a
			// definition change updates it.
			_expected_sample_id = getExpectedSampleId();
		}


		/** Signals that new data has been collected by the underlying Performance Monitor;
		 * a sample is created from it and passed on to this server monitor, reloading the
		 * definitions if they have changed.
		 */
		@Override
		public void performanceDataCollected(ISystemPerformanceMonitor monitor)
		{
			try
			{
				ISample sample = monitor.createSample(_expected_sample_id);

				receivedSample(sample, _expected_sample_id);
			}
			catch(SampleDefinitionChangedException ex)
			{
				// If the expected id is unchanged, no reload has happened yet, so this receiver
				// reloads and takes the new id; otherwise it just adopts the id. The event that
				// failed produces no sample.
				int new_set_id = getExpectedSampleId();
				if (_expected_sample_id == new_set_id)
				{
					LiveMetricService service = _manager.getActiveService();
					reloadDefinitions(service);
					new_set_id = getExpectedSampleId();
				}
				_expected_sample_id = new_set_id;
			}
		}


		@Override
		public void performanceDataCollectionFailed(ISystemPerformanceMonitor monitor, PerformanceMonitorException exception)
		{
			// The failure is recorded rather than thrown, so the listener stays registered for
			// later events.
			setLastError(exception);
		}


		private int _expected_sample_id;
	}


	private DataCollectionListener _listener = null;
	protected final M _performance_monitor;
}
