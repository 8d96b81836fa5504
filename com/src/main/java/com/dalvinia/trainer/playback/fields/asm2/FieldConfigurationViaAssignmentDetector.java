/*
 * Runs a FieldAssignmentDetector against prospects created by the harness, walking them with
 * previous() from the iterator's starting point backwards.
 */
package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Detects a configuration setting by using an FieldAssignmentDetector with each
 * available "Assignment Prospect."  See other classes which implement FieldAssignmentDetector
 * for more information.
 */
class FieldConfigurationViaAssignmentDetector implements FieldConfigurationDetector {
    
    public FieldConfigurationViaAssignmentDetector(FieldAssignmentDetector detector) {
        // Rejects null here so that later calls cannot fail on a missing detector.
        if(detector == null) throw new NullPointerException("detector");
        _assignment_detector = detector;
    }

    public AssignmentConfidence getMaximumConfidence() {
        return _assignment_detector.getMaximumConfidence();
    }

    public void findAssignments(FieldAssignmentHarness harness, FieldSource field, AssignmentCollector collector) {
        AssignmentProspectIterator ap = harness.createProspectIterator(field);
        
        AssignmentConfidence max_confidence = getMaximumConfidence();
        
        // Stops as soon as the collector no longer accepts assignments at this detector's maximum
        // confidence, so prospects further back are not examined; cancellation is checked once per
        // prospect.
        while(ap.previous() && collector.willAcceptAssignments(max_confidence)) {
            harness._progress_listener.checkForCancellation();
            
            _assignment_detector.findAssignments(field, ap, collector);
        }
    }
    
    private final FieldAssignmentDetector _assignment_detector;
}
