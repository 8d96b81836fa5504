/*
 * Marks an object that can list the goals applied to it.
 */
package com.dalvinia.datamodel.goals;

import java.util.List;

/**
 * represents somehow goal-able.
 */

public interface PerformanceGoalTarget {
	public List<PerformanceGoal> getGoals();
}
