package com.aldelix.trainer.model;

import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

/**
 * Hears the walk of {@link TestCaseEnumerator} through real browser testcases: browserTestCase,
 * then browserStep for each top-level step.
 */
public interface BrowserTestCaseEnumerationListener
{
    /**
     * Called once per testcase, before any browserStep call for its steps.
     */
    public void browserTestCase(SteppedTestcase testcase);

    public void browserStep(BrowserStepFacade step);
}
