/*
 * Contract for a detector that uses the harness to feed assignments for one field into a
 * collector.
 */
package com.dalvinia.trainer.playback.fields.asm2;

public interface FieldConfigurationDetector extends FieldAssignmentFactory {
    public void findAssignments(FieldAssignmentHarness harness, FieldSource field, AssignmentCollector collector);
}
