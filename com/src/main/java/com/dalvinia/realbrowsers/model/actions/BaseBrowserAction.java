/*
 * Gives browser actions a shared no-op prepareAction, so subclasses need only supply performAction
 * and the data source methods; ElementAction overrides it to locate its target first.
 */
package com.dalvinia.realbrowsers.model.actions;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * base class implementing empty prepareAction()
 */
public abstract class BaseBrowserAction implements
		BrowserAction {

	@Override
	public void prepareAction(SteppedTestcaseExecutionContext inStepContext) throws TestcaseFailure, InterruptedException {
		// base implementation does nothing
	}

	/**
	 * generated serialVersionUID
	 */
	private static final long serialVersionUID = 8388714000070204176L;

}
