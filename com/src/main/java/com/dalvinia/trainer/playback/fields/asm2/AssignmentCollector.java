package com.dalvinia.trainer.playback.fields.asm2;

public interface AssignmentCollector
{
	public void addAssignment( final Assignment assignment, final AssignmentConfidence confidence);

	/**
	 * The collector keeps the single best assignment seen, ranked by AssignmentConfidence.
	 */
	public AssignmentConfidence getBestConfidence();

	public Assignment getBestAssignment();

	/**
	 * Tests to see if the caller is searching with the possibility of returning better
	 * results compared to previously found assignments.
	 * @param currentConfidence Confidence level of the methodology being attempted by the caller.
	 * @return true if the collector would accept assignments of this confidence, and false
	 * otherwise.
	 */
	public boolean willAcceptAssignments( AssignmentConfidence currentConfidence);
}
