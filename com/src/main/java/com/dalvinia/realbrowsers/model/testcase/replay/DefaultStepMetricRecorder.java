package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;

import java.util.List;

/**
 * Records timing for one measured step under the metric set whose step ID matches it. Action
 * timing uses System.nanoTime(), and error timestamps use wall-clock milliseconds.
 */
public class DefaultStepMetricRecorder implements StepMetricRecorder {

	public DefaultStepMetricRecorder( SteppedTestcaseExecutionContext context, SteppedTestcase testcase, Step step ) {

		_context = context;
		_testcase = testcase;
		_step = step;

		// First, find the metric ID associated with this step...
		List<PageStepMetricSetDefinition> step_metric_defs = _context.getTestcaseMetricSetDef().getPageStepMetricDefinitions();

		// The loop does not stop at the first match, so if several definitions share this step's
		// ID, the last one wins.
		for ( int i = 0; i < step_metric_defs.size(); i++ ) {

			PageStepMetricSetDefinition metric_def = step_metric_defs.get( i );
			if ( metric_def instanceof StepMetricSetDefinition ) {

				StepMetricSetDefinition step_metric_def = (StepMetricSetDefinition) metric_def;
				if ( step_metric_def.getStep().toStepID().equals( step.toStepID() ) ) {

					_metric_set_id = step_metric_def.getSetId();
				}
			}
		}

		// A set ID of -1 means no definition matched. create() catches this exception and falls
		// back to an unmeasured recorder.
		if ( _metric_set_id == -1 ) {

			throw new IllegalArgumentException( "Unable to find PageStepMetricSetDefinition for this step in the TestcaseMetricSetDefinition!" );
		}

	}

	@Override
	public void startLocator() {

		_locator_start = System.nanoTime();

	}

	@Override
	public void startAction() {

		// A zero start means this is the first startAction() for the step. A second call only
		// restarts the clock and never calls startPage() twice.
		if ( _action_start == 0 ) {

			// Regular startAction() call (not a retry due to executeStaleReferenceRetry(), which would have already set the action start time for us...
			try {

				long start = System.nanoTime();
				_context.getAccumulator().startPage( _metric_set_id, start );
				// The start is stored only after startPage() succeeds. If it throws, the field
				// stays 0 and a later failure will start the page from the locator time.
				_action_start = start;

			} catch( IndexOutOfBoundsException oob ) {

				// In interactive replay this exception is ignored
				if ( ! _context.getVirtualUser().getUserContext().getReplayMode().equals( ReplayMode.INTERACTIVE ) ) {

					Debug.log.out( "SteppedBrowserVirtualUser.run()", oob );
					_context.getAccumulator().recordError( new PlaybackError( System.currentTimeMillis(), TextFactory.getText( "SteppedBrowserVirtualUser.unexpected_testcase_modification" ), -1 ) );

				}

			}

		} else {

			// We're still on a startAction!
			if ( ! _retrying ) {
				Debug.log.out( "DefaultStepMetricRecorder.startAction() - startAction() called again but not with a executeStaleReferenceRetry()!" );
			}
			// A repeated call moves the action start forward, so time spent before a
			// stale-reference retry is left out of the measurement.
			_action_start = System.nanoTime();

		}

		// The retry flag covers only the next startAction() call.
		_retrying = false;

	}

	@Override
	public void finishAction() {

		// This is set before finishPage(), so finishStep() will not also record a failure even if
		// finishPage() throws.
		_finished = true;
		try {
			_context.getAccumulator().finishPage( _context.getTestcaseMetricSetDef().getSetId(), _metric_set_id, _action_start, System.nanoTime(), 0, true, true );
		} catch( IndexOutOfBoundsException oob ) {

			// In interactive replay this exception is ignored
			if ( ! _context.getVirtualUser().getUserContext().getReplayMode().equals( ReplayMode.INTERACTIVE ) ) {

				Debug.log.out( "SteppedBrowserVirtualUser.run()", oob );
				_context.getAccumulator().recordError( new PlaybackError( System.currentTimeMillis(), TextFactory.getText( "SteppedBrowserVirtualUser.unexpected_testcase_modification" ), -1 ) );

			}

		}

	}

	@Override
	public void executeStaleReferenceRetry() {

		// This only marks the next startAction() as expected, which suppresses the debug message.
		// The timing change itself happens there.
		_retrying = true;

	}

	@Override
	public void finishStep() {

		// A step whose action never finished is recorded as a failure
		if ( ! _finished ) {
			finishWithFailure();
		}

	}

	@Override
	public void finishWithFailure() {

		_finished = true;

		long start;

		// If startAction() never succeeded, the failure is timed from startLocator(). If that was
		// never called either, the start is 0.
		if ( _action_start > 0 ) {
			// If the action started, we use that
			start = _action_start;
		} else {
			// ...otherwise try to base it on when we started looking for the component
			start = _locator_start;

			// And we'll need to mark this page as started (to be able to record a failure)
			_context.getAccumulator().startPage( _metric_set_id, start );
		}

		// Report a 'failure'
		_context.getAccumulator().finishPage( _context.getTestcaseMetricSetDef().getSetId(), _metric_set_id, start, System.nanoTime(), 0, false, false );

	}

	@Override
	public void recordError( TestcaseFailure failure ) {

		// Record the failure against this step's metric set
		BrowserStepError step_error = new BrowserStepError( System.currentTimeMillis(), _testcase, failure, _metric_set_id, _step, _context );
		step_error.setException( failure );
		_context.recordError( step_error );

	}

	/**
	 * Returns a new StepMetricRecorder instance.  If the step was marked to not record metrics, or the mapping
	 * of the step to a stored metric set fails, this will return an UnmeasuredStepMetricRecorder.
	 * @param context The testcase execution context
	 * @param testcase The testcase containing the step to be measured
	 * @param step The step that will be executed
	 * @return An appropriate StepMetricRecorder, or an unmeasured equivalent
	 */
	public static StepMetricRecorder create( SteppedTestcaseExecutionContext context, SteppedTestcase testcase, Step step ) {

		// Steps with metrics disabled, or steps with no matching definition, get a recorder that
		// only reports errors.
		if ( step.isMetricsEnabled() ) {

			try {

				return new DefaultStepMetricRecorder( context, testcase, step );

			} catch( IllegalArgumentException e ) {

				if ( ! context.getVirtualUser().getUserContext().getReplayMode().equals( ReplayMode.INTERACTIVE ) ) {
					Debug.log.out( "Unable to find the metrics in the set!", e );
				}

				// Continue below by returning the UnmeasuredStepMetricRecorder...
			}

		}

		return new UnmeasuredStepMetricRecorder( context, step );

	}

	SteppedTestcaseExecutionContext _context;
	SteppedTestcase _testcase;
	Step _step;

	int _metric_set_id = -1;
	long _locator_start = 0;
	long _action_start = 0;

	boolean _finished = false;
	boolean _retrying = false;

}
