/*
 * Builds the per-metric merger array for a metric set definition. It asks each MetricDefinition,
 * in definition order, for its parallel or serial merger, and parallel is the default.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public class MetricMergerFactory {
    /**
     * Entry i of the result belongs to definition i of def, which is how SampleMerger pairs
     * mergers with output slots. Any merge_type other than MERGE_PARALLEL, including null, selects
     * the serial merger.
     */
    public static MetricMerger[] createMergers(MetricSetDefinition def, MergeType merge_type) {
        MetricMerger[] mergers = new MetricMerger[def.getNumberDefinitions()];

        for(int i1 = 0; i1 < mergers.length; i1++){
            MetricDefinition metdef = def.getDefinition(i1);
            if (merge_type == MergeType.MERGE_PARALLEL) {
                mergers[i1] = metdef.getParallelMerger();
            } else {
                mergers[i1] = metdef.getSerialMerger();
            }
        }

        return mergers;
    }
    public static MetricMerger[] createMergers(MetricSetDefinition def) {
        return createMergers(def, MergeType.MERGE_PARALLEL);
    }
    public enum MergeType { MERGE_PARALLEL, MERGE_SERIAL }
}
