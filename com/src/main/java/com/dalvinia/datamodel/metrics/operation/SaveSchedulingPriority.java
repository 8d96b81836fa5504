/*
 * Priority levels that save and merge events are built with; declaration order fixes each ordinal.
 */
package com.dalvinia.datamodel.metrics.operation;

public enum SaveSchedulingPriority {
    NOTIFY_LISTENERS,
    LIVE_SAVE,
    LIVE_MERGE,
    UI_CHART_UPDATE,
    DEEP_SAVE,
    DEEP_MERGE,
    FLUSH;
}
