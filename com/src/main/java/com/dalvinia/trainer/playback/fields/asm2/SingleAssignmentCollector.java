/*
 * Keeps just the single best assignment offered. The first assignment with a non-null confidence
 * is stored, and each later one replaces it only when its confidence isBetterThan the stored one.
 */
package com.dalvinia.trainer.playback.fields.asm2;

public class SingleAssignmentCollector
    implements AssignmentCollector
{
    @Override
    public void addAssignment(final Assignment assignment, final AssignmentConfidence confidence)
    {
        // A null assignment is always rejected, even when its confidence would not have been
        // accepted.
        if (assignment == null) { throw new NullPointerException("assignment"); }
        if (willAcceptAssignments(confidence))
        {
            _best_assignment = assignment;
            _best_confidence = confidence;
        }
    }

    @Override
    public AssignmentConfidence getBestConfidence()
    {
        return _best_confidence;
    }

    @Override
    public Assignment getBestAssignment()
    {
        return _best_assignment;
    }

    @Override
    public boolean willAcceptAssignments(final AssignmentConfidence one_possible_assignment_confidence)
    {
        // A null confidence is never accepted, so such an assignment is silently ignored.
        return one_possible_assignment_confidence != null &&
        	(_best_confidence == null || one_possible_assignment_confidence.isBetterThan(_best_confidence));
    }

    private AssignmentConfidence _best_confidence;
    private Assignment _best_assignment;
}
