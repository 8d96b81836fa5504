/*
 * Combines samples from several engine source sets into one target set by matching them on elapsed
 * time. The first source drives the walk: for each of its samples, a sample with the same time
 * must exist in every other source. Only then are the samples merged through the SampleMerger,
 * added to the target and removed from their sources. removeSourceSet shrinks the source array
 * under the storage modification lock.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;

import java.util.Arrays;
import java.util.List;

public class MultipleSetMerger extends MetricSetMerger {

    private final IMetricSet _target_set;
    private IMetricSet[] _source_sets;
    private final SampleMerger _merger;
    /**
     * Column of the elapsed-time metric in the definition; the same index is used in every source
     * set.
     */
    private final int _time_index;

    public MultipleSetMerger(MetricSetDefinition def, IMetricSet target_set, IMetricSet[] source_sets, SampleMerger merger) {
        _time_index = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _target_set = target_set;
        _source_sets = source_sets;
        _merger = merger;
    }

    public int mergeSamples(){
        int total_merged = 0;

        //Pull out a sample one at a time from each input list - once all input samples are removed from their input queue
        //Then remove them and merge them into the final set.

        int i1 = 0;
        ISample[] out_samples = new ISample[_source_sets.length];
        // i1 advances only on a skip. After a merge, the sample at i1 has been removed from the
        // first source, and the loop relies on the next sample moving into that position. Example:
        // first source times 10 and 20, second source only 20; time 10 is skipped and stays for a
        // later call, time 20 is merged, and the call returns 1.
        mainloop: while (i1 < _source_sets[0].getNumberSamples()) {
            out_samples[0] = _source_sets[0].getSample(i1);
            Long source_time = (Long) out_samples[0].getMetric(_time_index);

            for(int i2 = 1; i2 < _source_sets.length; i2++){
                ISample matched_sample = _source_sets[i2].findSample(_time_index, source_time);
                if(matched_sample == null){
                    //Match not found - go to next i loop.
                    i1++;
                    continue mainloop;
                } else {
                    out_samples[i2] = matched_sample;
                }
            }

            // out_samples is reused across iterations; by this point every slot has been set for
            // the current time.
            ISample merged_sample = _merger.mergeSamples(out_samples);
            _target_set.addSample(merged_sample);

            for(int i2 = 0; i2 < _source_sets.length; i2++){
                _source_sets[i2].removeSample(out_samples[i2]);
            }
            total_merged++;
        }

        return total_merged;
    }

    public List<IMetricSet> getSourceSets(){
        return Arrays.asList(_source_sets);
    }
    public IMetricSet getTargetSet(){
        return _target_set;
    }
    @Override
    public IMetricSet removeSourceSet(MetricSetDefinition definition) {
		synchronized (MetricStorageService.getModificationLock()) {
			// A merger never drops its last source, so the first-source walk always has a set to
			// read.
			if(_source_sets.length <= 1){
				return null;
			}
			int indx = findSet(definition);
			if(indx < 0){
				return null;
			}
			IMetricSet set = _source_sets[indx];
			// The array is replaced rather than edited in place.
			_source_sets = ArrayUtils.removeIndex(_source_sets, indx);
			return set;
		}
    }

	private int findSet(MetricSetDefinition definition) {
		for(int i1 = 0; i1 < _source_sets.length; i1++){
			if(_source_sets[i1].getSetId() == definition.getSetId()){
				return i1;
			}
		}
		return -1;
	}
}
