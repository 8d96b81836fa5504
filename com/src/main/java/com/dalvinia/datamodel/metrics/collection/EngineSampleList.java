package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.datamodel.metrics.MetricSetMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/** samples that come from the engine on timed intervals.
 * Note there is no engine id */
public class EngineSampleList implements Serializable {
	public EngineSampleList (UUID test_id) {
		_test_id = test_id;
	}
	/**
	 * Not synchronized; the list is a plain ArrayList.
	 */
	public void addSample (SampleIdWrapper sample) { _samples.add(sample); }
	public List<SampleIdWrapper> getSamples() { return _samples; }
	public UUID getTestId() { return _test_id; }
	/** @return all metric set ids that are available in these samples */
	public SortedSet<Integer> getAvailableMetricSetIds() {
		SortedSet<Integer> result = new TreeSet<> ();
		for (SampleIdWrapper sample : _samples) {
			result.add(sample.getMetricSetId());
		}
		return result;
	}
	/** for all samples, adds to appropriate set in the map, destroys local sample list */
	public void addSamplesToMetricSets (MetricSetMap metric_sets) {
		// Removing each sample from the front empties the list as it goes, so samples that have
		// been handed off are not kept here. Each removal shifts the remaining entries.
		while (_samples.size() > 0) {
			SampleIdWrapper next_sample = _samples.remove(0);
			next_sample.addToMetricSetSet(metric_sets);
		}
	}
	
	private ArrayList<SampleIdWrapper> _samples = new ArrayList<>();
	private final UUID _test_id;
	private static final long serialVersionUID = -4505227412616430056L;
}
