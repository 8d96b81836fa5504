/*
 * Merges a standard deviation metric through a StandardDeviationCalculator built from a count
 * metric, an average metric and the target metric. Every input sample is fed into the calculator,
 * which then writes its result into the destination sample.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.StandardDeviationCalculator;

public class StandardDeviationMerger implements MetricMerger {

    /**
     * Candidate count metrics in preference order; the first one present in the set definition is
     * used.
     */
    private final MetricDefinition[] _count_def;
    private final MetricDefinition _average_def;

    public StandardDeviationMerger(MetricDefinition count_def, MetricDefinition avg_def) {
        this(new MetricDefinition[]{count_def}, avg_def);
    }
    public StandardDeviationMerger(MetricDefinition[] count_def, MetricDefinition avg_def){
        _count_def = count_def;
        _average_def = avg_def;
    }

    public void mergeMetric(int indx, ISample[] samples, ISample dest, MetricSetDefinition def) {
        //First - find the correct count metric
        MetricDefinition count_def = null;
        for(MetricDefinition met : _count_def) {
            if(def.findDefinitionIndex(met) >= 0) {
                count_def = met;
                break;
            }
        }

        StandardDeviationCalculator sd_calc = new StandardDeviationCalculator(def, count_def, null, _average_def, null, null, def.getDefinition(indx));

        for (ISample s : samples) {
            sd_calc.absorb(s);
        }
        sd_calc.extractStandardDeviation(dest);
    }
}
