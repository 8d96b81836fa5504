package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/** 
 * Samples performance metrics for engine providing periodic updates of users, bandwidth, system metrics, etc.
 * 
 * <p>Thread safety: the service thread calls {@link #extractSample(long)}; other methods may be called by other threads.</p>
 */
public class EngineMetricAccumulator implements MetricAccumulator {
	public EngineMetricAccumulator (EngineMetricSetDefinition set_def, LocalPlaybackEngine engine) {
		_set_def = set_def;
		_engine = engine;
		//init all index to -1 ('not defined')
		Arrays.fill (_metric_index, -1);
		// Slot numbers are the private index scheme of _metric_index, which has 156 entries, so
		// the highest usable slot is 155.
		_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.ELAPSED_TIME);
		_metric_index[PredefinedMetricDefinition.TYPE_CPU_PCT] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.CPU_PCT);
		_metric_index[PredefinedMetricDefinition.TYPE_VM_MEMORY_PCT] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.VM_MEMORY_PCT);
		_metric_index[PredefinedMetricDefinition.TYPE_MEMORY_PCT] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.MEMORY_PCT);
		_metric_index[PredefinedMetricDefinition.TYPE_DISK_PCT_IOTIME] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.DISK_PCT_IOTIME);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_USERS] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.ENGINE_USERS);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_TOTAL_CAP] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_STATUS] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.ENGINE_STATUS);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_INCOMING_BANDWIDTH] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
		_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_OUTGOING_BANDWIDTH] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
		_metric_index[PredefinedMetricDefinition.TYPE_CPU_STEAL_PCT] = _set_def.findDefinitionIndex (PredefinedMetricDefinition.CPU_STEAL_PCT);
	}
	/** called on one of the test threads */
	public synchronized void userStarted() {
		++_users;
		if (_child != null) _child.userStarted();
	}
	/** called on one of the test threads */
	public synchronized void userStopped() {
		// Clamped at zero, so extra stop calls cannot make the reported user count negative.
		if (_users > 0) --_users;			//never drop below zero
		if (_child != null) _child.userStopped();
	}
	
	@Override
	public SampleIdWrapper extractSample (long time_of_data) {
		// Sample times are in milliseconds. The 0.001 s floor avoids dividing by zero when two
		// samples share a timestamp. The first sample measures from 0, so its interval is the full
		// time_of_data.
		double interval_seconds = (time_of_data - _last_sample_time) / 1000.0; 
		interval_seconds = Math.max (interval_seconds, 0.001);	//ensure a non-zero number
		ISample sample = new Sample(_set_def.getNumberDefinitions());
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], time_of_data);
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_USERS], _users);
		// Total capacity is taken as the users already running plus what the engine still has
		// free.
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_TOTAL_CAP], _engine.getRemainingCapacity() + _users);
		final int cpu_load = _engine.getPercentageLoad();
		// Negative CPU readings mean unavailable and leave the column unset; disk usage does the
		// same with null.
		if (cpu_load >=0) sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_CPU_PCT], cpu_load);
		final int cpu_steal = _engine.getCpuSteal(); 
		if (cpu_steal >=0) sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_CPU_STEAL_PCT], cpu_steal);
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_VM_MEMORY_PCT], LocalPlaybackEngine.getMemoryPercentage());
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_MEMORY_PCT], _engine.getOsMemoryUtilization());
		final Integer disk_usage = _engine.getDiskUtilization(); 
		if (disk_usage != null) sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_DISK_PCT_IOTIME], disk_usage);
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_STATUS], _engine.getStatus());
		//bandwidth is reported in bytes per second over the interval since the last sample
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_INCOMING_BANDWIDTH], Math.round(_bytes_received.getAndSet(0) / interval_seconds));
		sample.setOptionalMetric (_metric_index[PredefinedMetricDefinition.TYPE_ENGINE_OUTGOING_BANDWIDTH],  Math.round(_bytes_written.getAndSet(0) / interval_seconds));
		_last_sample_time = time_of_data;
		return new SampleIdWrapper(sample, _set_def.getSetId());
	}
	@Override
	public MetricAccumulator getChild() { return _child; }
	@Override
	public synchronized void setChild (MetricAccumulator child) {
		// Only an EngineMetricAccumulator child is accepted because user counts and the bandwidth
		// chain are copied into its fields. Null detaches the child.
		if ((child != null) && !(child instanceof EngineMetricAccumulator)) {
			throw new IllegalArgumentException ("child must be instanceof EngineMetricsAccumulator, not a " + child.getClass().getName());
		}
		_child = (EngineMetricAccumulator) child;
		if (_child != null) {
			// The new child starts from the parent's current user count so its later start and
			// stop updates stay consistent.
			_child._users = _users;
			// Clearing the child leaves the bandwidth chain still linked to the old child's
			// listener.
			_bandwidth.setChild(_child.getBandwidthListener());
		}
	}
	/** Not needed */
	@Override
	public void setTestStartTime (long test_start_time) {}
	
	/** adds all metric definitions sampled by this accumulator */
	public static void initializePreferredDefinitions (EngineMetricSetDefinition def) {
		def.addDefinition (PredefinedMetricDefinition.ELAPSED_TIME);
		def.addDefinition (PredefinedMetricDefinition.ENGINE_STATUS);
		def.addDefinition (PredefinedMetricDefinition.ENGINE_USERS);
		def.addDefinition (PredefinedMetricDefinition.ENGINE_TOTAL_CAP);
		def.addDefinition (PredefinedMetricDefinition.CPU_PCT);
		def.addDefinition (PredefinedMetricDefinition.VM_MEMORY_PCT);
		def.addDefinition (PredefinedMetricDefinition.MEMORY_PCT);
		def.addDefinition (PredefinedMetricDefinition.DISK_PCT_IOTIME);
		def.addDefinition (PredefinedMetricDefinition.ENGINE_BANDWIDTH_IN);
		def.addDefinition (PredefinedMetricDefinition.ENGINE_BANDWIDTH_OUT);
		def.addDefinition (PredefinedMetricDefinition.CPU_STEAL_PCT);
	}

	/** Accessed by live-metrics to link up vu metrics accumulators */
	public LocalPlaybackEngine getEngine() { return _engine; }
	/** Accessed by live-metrics to link up metrics accumulators */
	public EngineMetricSetDefinition getSetDefinition() { return _set_def; }
	/** Chained to the listener of the child in {@link #setChild(MetricAccumulator)} */
	public BandwidthListener getBandwidthListener() { return _bandwidth; }

	/** accessed by VU clients and normally reset every sample */
	private final AtomicLong _bytes_received = new AtomicLong (0); 
	/** accessed by VU clients and normally reset every sample */
	private final AtomicLong _bytes_written = new AtomicLong (0);
	/** used to compute per-second bandwidth statistics; only accessed by service thread */
	private long _last_sample_time = 0;
	/** column index into {@link #_set_def} for each predefined metric slot; -1 when not defined */
	private int[] _metric_index = new int[156];
	private EngineMetricSetDefinition _set_def;
	private LocalPlaybackEngine _engine;
	private int _users;
	/** If tracking child objects, user counts are passed on to the child as well */
	private EngineMetricAccumulator _child = null;
	private final BandwidthListener _bandwidth = new BandwidthListener (_bytes_received, _bytes_written);
}
