package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.SparseArrayList;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/** 
 * Manages the live metrics for a single engine connection; dynamically creates & destroys live accumulators
 * 
 * <p>Thread safety: each of the methods is fully synchronized as they will be accessed intermittently; no concurrency is needed.</p>
 */
public class LiveMetricsAccumulator extends CompositeAccumulator {
	public LiveMetricsAccumulator (VUMetricsAccumulator test_accumulator, TestConfigurationDescription test_description, SystemPerformanceMonitor live_monitor) {
		_test_accumulator = test_accumulator;
		if (test_description == null) throw new IllegalArgumentException();
		_test_description = test_description;
		_live_monitor = live_monitor;
	}
	/**
	 * Monitor the given metric ids.
	 * @return number samples activated thanks to this call.
	 */
	public synchronized int setMetricIDs (Collection<Integer> ids) {
		// Working copy: ids already live are removed from it, so only new ids remain to activate.
		Collection<Integer> to_active_id = new HashSet<>(ids);
		for (int id=0; id<_live_accumulators.size(); ++id) {
			MetricAccumulator active_accum = _live_accumulators.get(id);	//deactivation check
			// A live id that is absent from the requested set is detached from its master and its
			// slot cleared.
			if ((active_accum != null) && !to_active_id.remove(id)) {
				_test_accumulator.getMetricAccumulator(id).setChild (null);
				_live_accumulators.set(id, null);
			}
		}
		int delta = 0;
		for (int id : to_active_id) {	//activate remaining ids
			MetricAccumulator master_accum = _test_accumulator.getMetricAccumulator (id);
			// Ids with no master, or whose master already has a child, are skipped and not counted
			// in the returned delta.
			if ((master_accum == null) || (master_accum.getChild() != null)) continue;
			MetricAccumulator live_accum = createLiveAccumulator (master_accum);
			if (live_accum instanceof TestSummaryMetricAccumulator) {
				((TestSummaryMetricAccumulator)live_accum).setPerformanceMonitor (_live_monitor); 
			}
			// The child is attached before being stored; from then on master updates also flow
			// into it.
			master_accum.setChild (live_accum);
			_live_accumulators.set (id, live_accum);
			++delta;
		}
		return delta;
	}
	@Override
	public synchronized EngineSampleList extractSamples (long sample_time) {
		EngineSampleList result = new EngineSampleList (_test_description.getTestId());
		// Only active accumulators yield samples, so the list holds one sample per live id.
		for (MetricAccumulator accumulator : _live_accumulators) {
			if (accumulator == null) continue;	//may be null if sparse
			SampleIdWrapper sample = accumulator.extractSample(sample_time);
			result.addSample (sample);
		}
		return result;
	}
	
	/** For duplicating a metric accumulator type, return a new instance that accumulates to a parent */
	private MetricAccumulator createLiveAccumulator (MetricAccumulator other) {
		// The live copy shares the master's set definition but starts with empty state. Any other
		// accumulator type is rejected below.
		if (other instanceof TestSummaryMetricAccumulator) return new TestSummaryMetricAccumulator (((TestSummaryMetricAccumulator)other).getConfiguration(), null); 
		if (other instanceof ProfileEntryMetricAccumulator) return new ProfileEntryMetricAccumulator (((ProfileEntryMetricAccumulator)other).getSetDefinition());
		if (other instanceof PageMetricAccumulator) return new PageMetricAccumulator (((PageMetricAccumulator)other).getSetDefinition());
		if (other instanceof TransactionMetricAccumulator) return new TransactionMetricAccumulator (((TransactionMetricAccumulator)other).getSetDefinition());
		if (other instanceof EngineMetricAccumulator) {
			var eng_accum = (EngineMetricAccumulator) other;
			return new EngineMetricAccumulator (eng_accum.getSetDefinition(), eng_accum.getEngine());
		}
		throw new IllegalArgumentException ("unknown MetricAccumulator type: " + other.getClass().getName()); 
	}
	
	/** only contains live samples */
	private List<MetricAccumulator> _live_accumulators = new SparseArrayList<>();
	private VUMetricsAccumulator _test_accumulator;
	private final TestConfigurationDescription _test_description;
	private SystemPerformanceMonitor _live_monitor;
}
