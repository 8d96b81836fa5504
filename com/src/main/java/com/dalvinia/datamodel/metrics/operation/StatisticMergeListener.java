/*
 * Callback that is told, with the priority involved, that statistics were merged.
 */
package com.dalvinia.datamodel.metrics.operation;

public interface StatisticMergeListener {
    void statisticsMerged(SaveSchedulingPriority priority);
}
