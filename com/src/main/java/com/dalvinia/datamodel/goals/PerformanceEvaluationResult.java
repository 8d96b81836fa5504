/*
 * Tallies the outcome of evaluating goals: successes are only counted, while each failure object
 * is kept. The list is created on the first addFailure. Until then getNumberFailures is 0, and
 * getFailures returns a new empty list that is not stored, so adding to that list has no effect
 * here.
 */
package com.dalvinia.datamodel.goals;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the evaluation of zero to many PerformanceGoal(s).
 */
public class PerformanceEvaluationResult {
	public PerformanceEvaluationResult() {
	}

	public void addSuccess() {
		++ _successes;
	}
	
	public void addFailure(PerformanceGoalFailure failure) {
		if(_failures == null)
			_failures = new ArrayList<PerformanceGoalFailure>();
		_failures.add(failure);
	}
	
	public int getNumberSuccesses() {
		return _successes;
	}
	
	public int getNumberFailures() {
		if(_failures == null)
			return 0;
		else
			return _failures.size();
	}
	
	public List<PerformanceGoalFailure> getFailures() {
		if(_failures == null)
			return new ArrayList<PerformanceGoalFailure>();
		else
			return _failures;
	}
	
	private List<PerformanceGoalFailure> _failures;
	private int _successes;
}
