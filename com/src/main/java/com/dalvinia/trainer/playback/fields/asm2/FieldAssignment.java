package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Set;

/**
 * How a field of a testcase gets its value during playback: the data source an assignment
 * configures for the field (FieldAssignmentApplicator applies them).
 */
public interface FieldAssignment
{
	/**
	 * Prepares what the assignment's source needs (e.g. the extractor that captures the value);
	 * called once per assignment, before the first configureField().
	 */
	void initalizeSourcePrerequisites(AssignmentContext context);

	/**
	 * Sets the data source of the context's field.
	 */
	void configureField(AssignmentContext context);

	/**
	 * The fields that must be assigned before this assignment can be configured.
	 */
	Set<FieldFacade> getDependancies();

	/**
	 * True if applying the assignment to the field would change nothing, so it can be left out.
	 */
	boolean canPruneAsNoOp(FieldFacade field);
}
