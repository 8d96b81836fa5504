package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

/**
 * This recorder does no timing. It only tells the accumulator that the step completed, either with
 * no event or with an error.
 */
public class UnmeasuredStepMetricRecorder implements StepMetricRecorder {

	public UnmeasuredStepMetricRecorder( SteppedTestcaseExecutionContext context, Step step ) {

		_context = context;
		_step = step;

	}

	@Override
	public void startLocator() {
	}

	@Override
	public void startAction() {
	}

	@Override
	public void finishAction() {
	}

	@Override
	public void executeStaleReferenceRetry() {
	}

	/**
	 * This reports completion with null even after recordError() has already reported an error, so
	 * the accumulator may get both calls.
	 */
	@Override
	public void finishStep() {

		/**
		 * Rather than pass this to the accumulator and let it wrastle with the details, we inform it now that
		 * there is no step end event to be reported for this step.
		 */
		_context.getAccumulator().recordStepCompletion( null );

	}

	@Override
	public void finishWithFailure() {
	}

	@Override
	public void recordError( TestcaseFailure failure ) {

		// Just yield the error to the accumulator as the step's completion
		BrowserStepError step_error = new BrowserStepError( System.currentTimeMillis(), _context.getVirtualUser().getTestCase(), failure, _context.getTestcaseMetricSetDef().getSetId(), _step, _context );
		step_error.setException( failure );

		_context.getAccumulator().recordStepCompletion( step_error );

	}

	SteppedTestcaseExecutionContext _context;
	Step _step;

}
