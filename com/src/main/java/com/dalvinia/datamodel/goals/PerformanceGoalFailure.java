/*
 * Holds the message text explaining why a goal was not met.
 */
package com.dalvinia.datamodel.goals;

public class PerformanceGoalFailure {
	public PerformanceGoalFailure(final String description) {
		_description = description;
	}
	
	public String getDescription() {
		return _description;
	}
	
	private String _description;
}
