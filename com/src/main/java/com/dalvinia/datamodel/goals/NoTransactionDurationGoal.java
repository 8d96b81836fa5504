/*
 * Stands for "no transaction goal": its maximum is 0, evaluate always returns null and isNoOp
 * answers true, while the description is inherited.
 */
package com.dalvinia.datamodel.goals;

import com.dalvinia.net.http.HttpTransaction;

public class NoTransactionDurationGoal extends TransactionDurationGoal {

	public NoTransactionDurationGoal() {
		super(0);
	}
	
	@Override
	public PerformanceGoalFailure evaluate(HttpTransaction target)
	throws IllegalArgumentException {
		return null;
	}
	
	@Override
	public boolean isNoOp() { 
		return true;
	}
	
	private static final long serialVersionUID = -8748839042258192634L;
}
