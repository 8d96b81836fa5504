package com.dalvinia.datamodel.goals;

/**
 * represents somehow a goal for some target.
 */

public interface PerformanceGoal<PerformanceGoalTarget> {
	/**
	 * Sentinel for goals that do not apply to a target.
	 */
	public static final int NOT_APPLICABLE = -1;
	
	/**
	 * @return null if meeting the goal, else see PerformanceGoalFailure
	 */
	public PerformanceGoalFailure evaluate(final PerformanceGoalTarget target) throws IllegalArgumentException;
	public String getDescription();
}
