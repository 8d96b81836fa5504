package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Reports the ceiling on the confidence of anything it produces.
 */
interface FieldAssignmentFactory {
	/**
	 * Returns the maximum confidence that can be had by the assignments in this factory.
	 * @return The maximum confidence
	 */
	AssignmentConfidence getMaximumConfidence();
}
