/*
 * Produces one output sample from matched input samples. For each metric index of the set
 * definition, it runs the merger at the same index of the supplied array, and that merger writes
 * into the output.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;

public class SampleMerger {

    private MetricSetDefinition _set_def;
    private MetricMerger[] _metric_mergers;

    public SampleMerger(MetricSetDefinition set_def, MetricMerger[] metric_mergers) {
        _set_def = set_def;
        _metric_mergers = metric_mergers;
    }

    public ISample mergeSamples(ISample[] input) {
        Sample output = new Sample(_set_def.getNumberDefinitions());

        for(int i1 = 0; i1 < _set_def.getNumberDefinitions(); i1++){
            MetricMerger met = _metric_mergers[i1];
            try {
                // A null merger leaves that slot of the output unset.
                if (met != null) {
                    met.mergeMetric(i1,input, output, _set_def);
                }
            } catch (RuntimeException ex) {
                Debug.log.out("Unable to merge metric " + _set_def.getDefinition(i1).getName());
                throw ex;
            }
        }
        return output;
    }
}
