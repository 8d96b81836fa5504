/*
 * Event that carries a sample wrapper and a whole set map; when run under the lock, after the
 * superclass's locked step, it asks the wrapper to add itself to the map's sets.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;

public class WrappedSampleSaveEvent extends LockedMetricEvent {
    protected final SampleIdWrapper   _addable;
    protected final MetricSetMap   _target;
    
    public WrappedSampleSaveEvent(SaveSchedulingPriority priority_in, SampleIdWrapper addable_in, MetricSetMap target_in) {
        super(priority_in);
        // The single | checks both arguments, so a null fails at construction instead of when the
        // event runs.
        if (addable_in == null | target_in == null) {
            throw new NullPointerException();
        }
        _addable = addable_in;
        _target = target_in;
    }
    
    @Override
    protected void runLocked() {
        super.runLocked();
        _addable.addToMetricSetSet(_target);
    }
}
