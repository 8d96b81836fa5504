package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.actions.DoNothingAction;
import com.dalvinia.realbrowsers.model.actions.ThinkAction;
import com.dalvinia.realbrowsers.model.exceptions.BrowserCommunicationFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.exceptions.UnexpectedAlertFailure;
import com.dalvinia.realbrowsers.model.exceptions.UnsupportedCommandFailure;
import com.dalvinia.realbrowsers.model.steps.ScreenShot;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepCompleteEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepScreenshotEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseStepStartEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.DefaultStepMetricRecorder;
import com.dalvinia.realbrowsers.model.testcase.replay.StepMetricRecorder;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.Set;

import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.UnsupportedCommandException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

/**
 * A wrapper/adapter around a SteppedTestcase that is able to replay it and accumulate metrics.
 */
public class SteppedTestcaseExecutor implements SteppedTestcaseChangeListener {

	public SteppedTestcaseExecutor(SteppedTestcaseExecutionContext context, VUEventListener listener){
		this._execution_context = context;
		this._listener = listener;

		// Get the testcase from the TestcaseID
		ITestcase testcase = _execution_context.getTestcaseMetricSetDef().getProfileEntry().getITestcase();
		// Any other ITestcase type is rejected here, so _testcase is never null after
		// construction.
		if (testcase instanceof SteppedTestcase){
			this._testcase = (SteppedTestcase)testcase;
		}else{
			throw new IllegalArgumentException("SteppedTestcaseExecutor can only execute a SteppedTestcase");
		}
	}

	public boolean isStarted(){
		// Relies on System.nanoTime() being positive at start. The field stays 0 until
		// startTestcase runs.
		return this._testcase_start_time > 0;
	}

	public boolean hasMoreSteps(){
		return getCurrentStep() != null;
	}

	public Step getCurrentStep(){
		return _execution_context.getStepContextStack().getCurrentStep();
	}

	public void gotoStep(Step step){
		_execution_context.getStepContextStack().gotoStep(step);
	}

	/**
	 * Replay the current Step, retrying while its elements go stale.
	 *
	 * @return the failure of the step, or null if it succeeded or there was no step left
	 * @throws InterruptedException
	 */
	public TestcaseFailure executeNextStep() throws InterruptedException{

		Step step = getCurrentStep();

		// Note that step may still be null in the case of an empty scenario,
		// so we need to check that below
		if (null == step){
			return null; // No failure
		}

		StepMetricRecorder recorder = DefaultStepMetricRecorder.create(_execution_context, _testcase, step);

		boolean retry;
		try{
			// Called before any events are recorded, and its result is discarded. A browser
			// failure here is handled like a failure during the step.
			_execution_context.getBrowserInstance();

			_execution_context.recordEvent( new BrowserTestcaseStepStartEvent(step) );

			_listener.pageStarted(step.toStepID());

			int retry_count = 0;
			// Retries only when the step fails with a cause of StaleElementReferenceException, at
			// most 100 times with a 100 ms pause between tries, so a step whose elements keep
			// changing can wait about ten seconds before it fails.
			do{
				retry = false;
				// Sends the locator_start event to the metric recorder
				recorder.startLocator();

				// Do any preparation that needs doing while the clock isn't running...
				step.prepareStep(_execution_context);

				// Now tell we've started the action (clock starts), start_locator (clock stops)
				try {
					recorder.startAction();

					// Note that this may throw a selenium exception
					step.performStep(_execution_context);

					// Tell the metric recorder we've finished
					recorder.finishAction();

					// FIXME: Screenshot happens AFTER we have considered the step complete -- do they want that?
					_execution_context.recordEvent( new BrowserTestcaseStepCompleteEvent(step, BrowserTestcaseStepCompleteEvent.CompletionStatus.Success) );
					_listener.pageEnded(step.toStepID(), true);

				}catch(TestcaseFailure fail){
					// Only a stale element cause is retried. Any other TestcaseFailure is rethrown
					// and reaches the outer handler, which records it as the step's failure.
					if (fail.getCause() instanceof StaleElementReferenceException){
						// try the step again. This helps when a server is changing elements
						// without any meaningful indication to us.
						if (retry_count < 100){
							retry = true;
							retry_count++;
							// The StaleElement is a transient condition (hopefully) so we will normally allow a continue...
							recorder.executeStaleReferenceRetry();
							_execution_context.recordEvent( new BrowserTestcaseEvent(BrowserTestcaseEventType.ElementStale));
							Thread.sleep(100L);
						}else{
							// Let it be handled with a failure below
							throw new TestcaseFailure(TextFactory.getText("TestcaseFailure.element_changing", retry_count+1));
						}
					}else{
						throw fail;
					}
				}

			}while(retry);

			// Grab a screenshot so the user can gauge progress.
			recordScreenshot();

			// The step pointer moves only after a successful step. On failure it stays on the
			// failed step, so the caller can retry it or go to another step.
			advanceToNextStep();

			return null;
		}catch(UnsupportedCommandException  ucex){
			TestcaseFailure fail = new UnsupportedCommandFailure();

			handleTestcaseFailure(recorder, fail);

			return fail;
		}catch(UnhandledAlertException uhaex){
			// An alert has popped up
			String alert_text=null;
			try{
				// Failures while reading the alert are ignored, so alert_text may be null when it
				// reaches UnexpectedAlertFailure.
				alert_text = _execution_context.getBrowserInstance().getAlertText();
			}catch(TestcaseFailure tf){
				// ignore all alert getting problems
			}

			TestcaseFailure fail = new UnexpectedAlertFailure(alert_text);

			handleTestcaseFailure(recorder, fail);

			return fail;
		}catch(UnreachableBrowserException ubex){
			// The browser can no longer be reached
			TestcaseFailure fail = new BrowserCommunicationFailure(TextFactory.getText("SteppedBrowserVirtualUser.browser_failure"), ubex);
			handleTestcaseFailure(recorder, fail);
		
			return fail;
		}catch(TestcaseFailure fail){
			handleTestcaseFailure(recorder, fail);

			return fail;
		}catch(InterruptedException iex){
			// Records the interrupted completion and then rethrows the exception, so no failure is
			// returned and pageEnded is not called for this step.
			_execution_context.recordEvent( new BrowserTestcaseStepCompleteEvent(getCurrentStep(), BrowserTestcaseStepCompleteEvent.CompletionStatus.Interrupted));

			// Let the InterruptedException propagate upwards
			throw iex;
		}catch(WebDriverException wdex){
			// Any unanticipated web driver exception - wrap it in a TestcaseFailure
			TestcaseFailure fail = new TestcaseFailure(TextFactory.getText("TestcaseFailure.webdriver", StringUtils.getFirstLine(wdex.getLocalizedMessage())), wdex);

			handleTestcaseFailure(recorder, fail);

			return fail;

		}finally{
			// Runs on every exit path, including a rethrown InterruptedException, so each started
			// recorder is always closed.
			recorder.finishStep();
		}
	}

	private void recordScreenshot() {
		// Screenshots are taken only in interactive replay, so other replay modes pay no capture
		// cost.
		if (this._execution_context.getVirtualUser().getUserContext().getReplayMode().equals(ReplayMode.INTERACTIVE)){
			try{
				final long start=System.currentTimeMillis();
				byte[] image = _execution_context.getBrowserInstance().captureScreenshot();
				final long elapsed = System.currentTimeMillis() - start;

				if (null == image) {
					// This is unusual and should probably throw a MinorFailure of some kind
					_execution_context.recordEvent(new BrowserTestcaseStepEvent(BrowserTestcaseStepEventType.ScreenshotFailed, getCurrentStep()));
				}else{
					ScreenShot ss = new ScreenShot(image);
					_execution_context.recordEvent(new BrowserTestcaseStepScreenshotEvent(getCurrentStep(), ss, elapsed));
				}
			}catch(Exception ex){
				// This is totally expected to sometimes be missing, log that it failed
				_execution_context.recordEvent(new BrowserTestcaseStepEvent(BrowserTestcaseStepEventType.ScreenshotFailed, getCurrentStep()));
			}
		}
	}

	private void advanceToNextStep() {
		UserContext uc = this._execution_context.getVirtualUser().getUserContext();

		if(uc.getReplayMode().equals(ReplayMode.INTERACTIVE)){
			// Advance the current step, and skip any think-time or do-nothing steps when under step control
			boolean skip = uc.getPlayMode().isStepControl();

			// Under step control the loop skips think and do-nothing steps, so the next step shown
			// to the user does real work. The loop stops when no steps remain.
			do{
				_execution_context.getStepContextStack().advanceToNextStep();
			}while(skip && hasMoreSteps() && (getCurrentStep().getAction() instanceof ThinkAction || getCurrentStep().getAction() instanceof DoNothingAction));
		}else{
			_execution_context.getStepContextStack().advanceToNextStep();
		}
	}

	private void handleTestcaseFailure(StepMetricRecorder recorder, TestcaseFailure fail) {
		recorder.finishWithFailure();

		Step step = getCurrentStep();

		// A failure with no current step is recorded as a testcase-level event, because there is
		// no step to complete.
		if (null == step){
			_execution_context.recordEvent( new BrowserTestcaseEvent(BrowserTestcaseEventType.StepEvent, fail.getLocalizedMessage()));
		}else{
			_execution_context.recordEvent( new BrowserTestcaseStepCompleteEvent(step, fail));
		}

		recorder.recordError(fail);

		if (null != step){
			_listener.pageEnded(step.toStepID(), false);
		}
	}

	public void finishTestcase(boolean was_success) {
		// A second call does nothing, so the accumulator and the FinishTestcase event are updated
		// only once.
		if (_finished){
			return;
		}

		try{
			// Note that the time bucket is snapped at the END of the testcase - there is a slight chance this will "bleed-over" the end of the bucket and cause metrics to get missed...
			_execution_context.getAccumulator().finishTestcase(_execution_context.getTestcaseMetricSetDef().getSetId(),
												_testcase_start_time, System.nanoTime(), 0,
												was_success, was_success);
		}catch(Exception ex){
			Debug.log.out("SteppedTestcaseExecutor.finishTestcase()", ex);
		}
		// Add a complete testcase event
		_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.FinishTestcase));

		_finished = true;
	}

	public boolean isFinished(){
		return _finished;
	}

	public void startTestcase() throws TestcaseFailure {
		// A testcase can be started only once per executor.
		if(isStarted()){
			throw new IllegalStateException("Cannot start TestcaseExecutor that has already been started!");
		}
		// Record the start time so we can time the whole testcase
		_testcase_start_time = System.nanoTime();

		_execution_context.getAccumulator().startTestcase(_execution_context.getTestcaseMetricSetDef().getSetId(), _testcase_start_time);
		// Add a start testcase event
		_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StartTestcase, this._testcase.getName()));

		_execution_context.startReplay();

		this._testcase.setLastReplay(_execution_context.getReplay());
	}

	@Override
	public void stepsEdited(Modification<Step> modification) {
		// Realign the step position with the edited steps
		_execution_context.getStepContextStack().adjustToEdit();
	}

	@Override
	public void bringUserAttentionToSteps(Set<Step> target_steps) {
		// Intentionally does nothing
	}

	private long								_testcase_start_time = 0L;
	private boolean								_finished = false;		/** indicates if this SteppedTestcaseExecutor has completed its testcase **/

	private final SteppedTestcaseExecutionContext _execution_context;
	private final VUEventListener									_listener;			// Informed when each step starts and ends

	private final SteppedTestcase									_testcase;
}
