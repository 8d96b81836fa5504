/*
 * Handles the one-engine case by moving samples unchanged from the single source set into the
 * target set.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

import java.util.Collections;
import java.util.List;

public class SingleSetMerger extends MetricSetMerger {

    protected final IMetricSet _source_set;
    protected final IMetricSet _target_set;

    public SingleSetMerger(IMetricSet target_set, IMetricSet original_set){
        if(target_set == null) throw new NullPointerException("target_set");
        if(original_set == null) throw new NullPointerException("source_set");
		_target_set = target_set;
        _source_set = original_set;
    }

    @Override
    public int mergeSamples() {
        int count = 0;
        //Move every sample from the source set into the target set
        while(_source_set.getNumberSamples() > 0){
            ISample out_samp = _source_set.getSample(0);
            _target_set.addSample(out_samp);
            _source_set.removeSample(out_samp);
            count++;
        }
        return count;
    }

    @Override
    public List<IMetricSet> getSourceSets() {
        return Collections.singletonList(_source_set);
    }

    @Override
    public IMetricSet getTargetSet() {
        return _target_set;
    }

    /**
     * Always returns null: the only source is never removed, just as MultipleSetMerger refuses to
     * drop its last source.
     */
    @Override
    public IMetricSet removeSourceSet(MetricSetDefinition definition) {
        return null;
    }

}
