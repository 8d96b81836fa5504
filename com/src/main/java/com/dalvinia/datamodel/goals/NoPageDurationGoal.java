/*
 * Stands for "no page goal": it keeps a maximum of 0, describes itself as none, never reports a
 * failure and answers true to isNoOp.
 */
package com.dalvinia.datamodel.goals;

import com.aldelix.net.WebPage;
import com.aldelix.util.TextFactory;

public class NoPageDurationGoal extends PageDurationGoal {

	public NoPageDurationGoal() {
		// Through the parent constructor, this also sets PageDurationGoal.LAST_ENTERED to 0.
		super(0);
	}
	
	@Override
	public String getDescription() {
		return TextFactory.getText("NoPageDurationGoal.none");
	}

	@Override
	public PerformanceGoalFailure evaluate(WebPage target)
	throws IllegalArgumentException {
		return null;
	}
	
	@Override
	public boolean isNoOp() { 
		return true;
	}
	
	private static final long serialVersionUID = 7153034028798241726L;
}
