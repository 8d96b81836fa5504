/*
 * Strategy for combining the value at one metric index across several input samples and writing
 * the result into a destination sample.
 */
package com.dalvinia.datamodel.metrics.merging;

import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;

public interface MetricMerger {
    public void mergeMetric(int indx, ISample[] samples, ISample dest, MetricSetDefinition def);
}
