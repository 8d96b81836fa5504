/*
 * Records activity instead of finding assignments: each findAssignments call stores the field and
 * increments a count, and nothing is ever added to the collector. Constructing an instance makes
 * it the static current monitor, so the static getters report on the most recently built instance
 * and return null or 0 before any exists.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

public class FieldConfigurationMonitor implements FieldConfigurationDetector {
    
    public FieldConfigurationMonitor() {
        _current_monitor = this;
        _started_timestamp = System.currentTimeMillis();
    }

    public AssignmentConfidence getMaximumConfidence() {
        return AssignmentConfidence.DEFINITE;
    }

    public void findAssignments(FieldAssignmentHarness harness, FieldSource field, AssignmentCollector collector) {
        _currently_working_on = field.getField();
        _count++;
    }
    
    private volatile long _count = 0;
    private volatile FieldFacade _currently_working_on = null;
    private long _started_timestamp;
    
    private static FieldConfigurationMonitor _current_monitor = null;
    
    public static FieldFacade getMostRecentFieldFacade() {
        if(_current_monitor == null) {
            return null;
        } else {
            return _current_monitor._currently_working_on;
        }
    }
    
    public static long getFieldCount() {
        if(_current_monitor == null) {
            return 0;
        } else {
            return _current_monitor._count;
        }
    }
    
    /**
     * Milliseconds elapsed since the current monitor was constructed.
     */
    public static long getDuration() {
        if(_current_monitor == null) {
            return 0;
        } else {
            return System.currentTimeMillis() - _current_monitor._started_timestamp;
        }
    }

}
