package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

/**
 * A StepMetricRecorder exists for each individual step of a BrowserTestcase.  This is to allow for some steps
 * to be measured (i.e. to appear in the metric group results) while others are
 * executed but not recorded for their performance numbers within the resulting metric group... but this
 * doesn't mean we don't want to record metadata such as errors that occurred while executing the Step!
 * Therefore, the UnmeasuredStepMetricRecorder for a step shall do the same work the more complete
 * DefaultStepMetricRecorder would except for recording the results - failure data, however, would still be captured
 * thanks to the ability to recordError().
 */
public interface StepMetricRecorder {

	/**
	 * Expected order is startLocator, startAction, optional executeStaleReferenceRetry, then
	 * startAction again, and then finishAction or finishWithFailure. finishStep is always last.
	 */
	public void startLocator();
	public void startAction();
	public void finishAction();
	public void executeStaleReferenceRetry();
	public void finishWithFailure();
	/**
	 * Called once per step. It must work whether or not finishAction ran.
	 */
	public void finishStep();

	public void recordError( TestcaseFailure failure );

}
