/*
 * Queues the addition of one sample to one metric set as a prioritized event; the addition happens
 * in the locked step, after the superclass's own locked work has run.
 */
package com.dalvinia.datamodel.metrics.operation;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;

public class SampleSaveEvent extends LockedMetricEvent {
    protected final ISample   _addable;
    protected final IMetricSet   _target;
    
    public SampleSaveEvent(SaveSchedulingPriority priority_in, ISample addable_in, IMetricSet target_in) {
        super(priority_in);
        // The single | evaluates both checks, so a null for either argument fails here at
        // construction rather than when the event runs.
        if (addable_in == null | target_in == null) {
            throw new NullPointerException();
        }
        _addable = addable_in;
        _target = target_in;
    }
    
    @Override
    protected void runLocked() {
        super.runLocked();
        _target.addSample(_addable);
    }
}
