package com.dalvinia.realbrowsers.model;

import com.aldelix.browser.Browser;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserResourceManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseListener;
import com.dalvinia.realbrowsers.model.exceptions.BrowserCommunicationFailure;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.testcase.BrowserProvider;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutor;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEVtoPPadapter;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.io.PrintWriter;

public class SteppedBrowserVirtualUser implements Runnable, IVirtualUser {
	
	private MethodDispatcher _listener_manger = new MethodDispatcher(VUEventListener.class);
	/**
	 * Calls on this proxy are forwarded to every target added through addVUEventListener.
	 */
	private VUEventListener _listener = (VUEventListener) MethodDispatcher.getImplementation(_listener_manger);
	private ProfileEntryMetricSetDefinition _set_def;
	private UserContext _context;
	private UserState _state;
	private VUMetricsAccumulator _accumulator;
	private SteppedTestcase _testcase;
	private SteppedTestcaseExecutor _testcase_executor = null;
	private SteppedTestcaseExecutionContext _execution_context;
	private Thread _thread;
	
	private ThreadLocalLogger _logger;

	/** reusable resouce manager for all the browsers used by this VU */
	private BrowserResourceManager _browser_resource_manager = null;

	private BrowserProvider _browser_provider;
	
	/**
	 * Indicates that the VU is running.  Set to false to shut the VU down.  When necessary, also interrupt the thread.
	 * This is set to true when the thread starts and false if anything happens to cause the VU to stop running.
	 */
	private boolean _keep_running = true;

	/**
	 * Indicates that the VU should pause (generally go to the next step, but not always).  Set to false before interrupting VU.
	 */
	private boolean _pause_requested = true;

	/**
	 * If non-zero, indicates the time in milliseconds that the VU should wait before being allowed to starts its testcase iteration.
	 */
	private long _startup_delay = 0;

	/**
	 * Indicates when the VU should be woke up. -1 Means not sleeping.  Side effect: note that this is also the indicator that the VU 
	 * is in a thinktime state.
	 **/
	private long _wakeup_time = -1;

	/**
	 * Set once the VU has reported itself started to the accumulator.
	 */
	private volatile boolean _vu_started = false;
	
	private final BrowserInstanceCloseListener _browser_instance_close_listener;

	public SteppedBrowserVirtualUser(VUGroup group, 
								ProfileEntryMetricSetDefinition set_def, 
								BrowserSpecification browser_spec, 
								UserContext context,
								ParameterProvider parameters,
								VUMetricsAccumulator accumulator) {

		// Checked before anything else so a wrong testcase type fails before the VU joins the
		// group or starts a thread.
		if (!(set_def.getProfileEntry().getITestcase() instanceof SteppedTestcase)) throw new IllegalArgumentException("SteppedBrowserVirtualUser can only run a SteppedTestcase");
	
		_testcase = (SteppedTestcase) set_def.getProfileEntry().getITestcase();

		_set_def = set_def;
		_state = new UserState();
		_state.setParameterProvider(parameters);

		_context = context;
		
		BrowserContext b_context = new BrowserContext();
		b_context.setReplayMode(_context.getReplayMode());
		_browser_resource_manager = BrowserResourceManager.create(browser_spec, b_context);

		_accumulator = accumulator;

		// adapt the ParameterProvider to the VU events as this is used by the testcases
		addVUEventListener(new VUEVtoPPadapter(parameters));

		// load and configure the browser that this uses
		Browser browser = browser_spec.findSpecifiedBrowser();
		// Thrown before the VU is added to the group, so a failed construction leaves no
		// registration behind.
		if (browser == null) throw new IllegalArgumentException("Specified browser is not available on this system: " + browser_spec.getDescription());
		_browser_provider = new BrowserProvider(browser, b_context, _testcase.isUseNewBrowserForEachRepeat());

		
		_browser_instance_close_listener = new BrowserInstanceCloseListener() {
			public void browserClosed(boolean closedExternally) {
				// Only an external close stops the VU; an internal close leaves it running so the
				// provider can supply a new browser.
				if (closedExternally) SteppedBrowserVirtualUser.this.requestStop();
			}
		};
		_browser_provider.addBrowserInstanceCloseListener(_browser_instance_close_listener); // removed again in finalize()

		// add VU to the group; it is registered with its group just before its thread is created.
		group.addVU(this);
		_thread = new Thread(group._threads, this, "SteppedBrowserVirtualUser");
		// The thread starts from inside the constructor, so run() waits for play() before it reads
		// the startup delay the caller sets afterwards.
		_thread.start();
	}
	

	public BrowserTestcaseReplay getReplay() {
		return _execution_context.getReplay();
	}
	
	public SteppedTestcaseExecutionContext getExecutionContext() {
		return _execution_context;
	}


	// implement the Runnable interface
	public void run() {
		try {
			executePause();
			startupDelay();
			startVU();

			while (keepRunning()) {

				// Inner loop drives the testcase one step per pass until a pause or stop is
				// requested; the outer loop parks the thread while paused.
				while (isPausedRequested()==false && keepRunning()) {
					if (noMoreStepsToRun()) {
						// Checked first because a finished executor still reports started; with
						// FOREVER the executor is cleared so the next pass starts a new iteration.
						finishTestcase(true);
					} else if (!hasTestcaseStarted()) {
						startTestcase();
					} else {
						executeNextStep();
					}
				}

				if (isPausedRequested()) executePause();
			}

		} catch (InterruptedException ex) {
			// that is normal and just ignored
		} catch (Throwable th) {
			handleVUExceptions(th);
		} finally {
			// Always runs, including after an interrupt, so browser and accumulator cleanup happen
			// however the thread exits.
			stop();
		}
	}

	/**
	 * Return true if the replay mode from the UserContext matches the provided mode.
	 * @param test_mode
	 * @return
	 */
	private boolean isReplayMode(ReplayMode test_mode) {
		return _context.getReplayMode().equals(test_mode);
	}

	/**
	 * If a non-zero startup_delay is set, sleeps for that amount.
	 * @throws InterruptedException
	 */
	private void startupDelay() throws InterruptedException {
		if (_startup_delay > 0) Thread.sleep(_startup_delay);
	}

	private void startVU() throws IOException {		
		// _pause_requested starts true, so a new VU waits in executePause until play() is called.
		_keep_running = true;
		_accumulator.userStarted(_set_def.getSetId());
		_vu_started = true;
		_browser_resource_manager.initializeVUResources();

		_logger = Debug.createThreadLocalLogger((isReplayMode(ReplayMode.INTERACTIVE) || SystemProperties.getInstance().isVULogEchoEnabled()));
	}
	
	/**
	 * returns true unless the VU has been told to stop.
	 * @return
	 */
	private boolean keepRunning() {
		return _keep_running;
	}

	private boolean isPausedRequested() {
		// A stopping VU is never treated as paused, so run() exits instead of waiting in
		// executePause.
		if (!_keep_running) return false;
		return _pause_requested;
	}

	/**
	 * Request that the VU stop running.
	 * This is internal state setup only - does not actually stop the thread, only indicates it should stop.
	 * Sometimes use internalRequestStop() and sometimes use requestStop() depending what other states need to be updated.
	 */
	private void internalRequestStop() {
		_keep_running = false;
	}

	/**
	 * When it makes sense to pause, call this and eventually it will get paused (ie: not thinking, etc).
	 */
	private void requestPause() {
		_pause_requested = true;
	}

	private void executePause() throws InterruptedException {
		synchronized (this) {
			// Loops because wait() can return spuriously; only play() clearing the flag ends the
			// pause.
			while (_pause_requested) {
				_listener.paused();
				wait();
			}
			_listener.started();
		}
	}

	private void startTestcase() throws TestcaseFailure {
		// finishTestcase clears the executor only in FOREVER mode, so this guards against
		// restarting a testcase that never finished.
		if (_testcase_executor != null) throw new IllegalStateException("Cannot start testcase when it is already started.");
		_execution_context = new SteppedTestcaseExecutionContext(this, _logger, _browser_provider, _accumulator, _set_def);
		_browser_provider.setExecutionContext(_execution_context);

		_testcase_executor = new SteppedTestcaseExecutor(_execution_context, _listener);
		_testcase.addSteppedTestcaseChangeListener(_testcase_executor);
		
		try {
			_testcase_executor.startTestcase();
		} catch (TestcaseFailure th) {
			// The failure is absorbed here; started events still fire below even when the testcase
			// could not start.
			if (isReplayMode(ReplayMode.INTERACTIVE)) requestPause(); // do not stop running in interactive mode
			else requestStop();
		}
		_listener.started();
		_listener.bcStarted();
	}

	public boolean hasTestcaseStarted() {
		return (_testcase_executor != null && _testcase_executor.isStarted());
	}

	private boolean noMoreStepsToRun() {
		return (_testcase_executor != null && !_testcase_executor.hasMoreSteps());
	}

	/**
	 * Run the next step in the Testcase using the Executor.  Handles many exception conditions that can normally arise.
	 * @throws InterruptedException
	 * @throws IOException
	 */
	private void executeNextStep() throws InterruptedException, IOException {
		TestcaseFailure failure = null;
		try {
			// A null result means the step passed; failures come back as values rather than
			// exceptions.
			failure = _testcase_executor.executeNextStep();
		} catch (InterruptedException ex) {				
			// In interactive mode an interrupt, such as from abortThinkTime, turns into a pause
			// instead of ending the thread.
			if (isReplayMode(ReplayMode.INTERACTIVE)) requestPause(); 
			else throw ex;
		}

		if (failure == null) {
			// the testcase is still running (no step has failed)
			// Edge Case: pause after this step if in interactive mode and step control is on OR the current step is a breakpoint
			if (isReplayMode(ReplayMode.INTERACTIVE)
					&& (_context.getPlayMode().isStepControl() || 
							(_testcase_executor.getCurrentStep() != null
							&& _testcase_executor.getCurrentStep().isBreakpoint()))
			) {
				requestPause();
			}
		} else {
			// handle failures if they have been returned

			// in interactive mode, do not stop running; pause instead
			if (isReplayMode(ReplayMode.INTERACTIVE)) {
				requestPause(); 
			} else if (failure instanceof BrowserSetupFailure) {
				handleBrowserSetupFailure(failure);
				stopRunning();
			} else if (failure instanceof FatalBVUFailure) {
				stopRunning();
			} else if (failure instanceof BrowserCommunicationFailure) {
				// The testcase keeps going; the next step will get a fresh browser from the
				// provider.
				_browser_provider.closeBrowser(); // ensure the browser gets shutdown cleanly - will have the consequence of resetting the browser even if it had not crashed
			} else {
				finishTestcase(false);
			}
		}
	}


	/**
	 * <p>
	 * Finish the testcase.  If in interactive mode, the VU will go into the pause state when step control is on,
	 * otherwise it stops.
	 * </p>
	 * <p>
	 * If not in interactive mode and the play mode is set to Forever, the browser provider is told that the testcase
	 * finished, the testcase resources are cleaned up and the iteration delay is honoured before the next repeat.
	 * </p>
	 * @param passed
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void finishTestcase(boolean passed) throws IOException, InterruptedException {
		// masks if stepExecutor hits the last step and then the listener tries to finish the Testcase		
		if (_testcase_executor.isFinished()) return; 

		// Kept because _testcase_executor may be nulled below yet its change listener must still
		// be removed.
		SteppedTestcaseExecutor finished_executor = _testcase_executor;
		_testcase_executor.finishTestcase(passed);
		_listener.bcEnded(passed);

		if (isReplayMode(ReplayMode.INTERACTIVE)) {
			if (_context.getPlayMode().isStepControl()) requestPause();
			else internalRequestStop();
		} else if (_context.getPlayMode() == PlayMode.FOREVER) {
			long start_time = System.currentTimeMillis();

			_browser_provider.testcaseFinished();
			_browser_resource_manager.cleanupTestcaseResources();
			_testcase_executor = null;
			
			// The delay counts time spent on cleanup; e.g. a 5000 ms delay after 1200 ms of
			// cleanup sleeps 3800 ms, and cleanup longer than the delay gives 0.
			long loop_delay_time_ms = Math.max(0, _set_def.getProfileEntry().getIterationDelayMs() - (System.currentTimeMillis() - start_time));
			if (loop_delay_time_ms > 0) Thread.sleep(loop_delay_time_ms);
		} else {
			internalRequestStop();
		}
		
		_testcase.removeSteppedTestcaseChangeListener(finished_executor);
	}


	/**
	 * Some browser setup related exception has occured.  Record the errors.
	 * @param e
	 */
	private void handleBrowserSetupFailure(Throwable e) {
		Debug.log.out("SteppedBrowserVirtualUser.run() - Unable to setup the browser.", e);
		com.aldelix.util.Error vue;
		if (e instanceof BrowserSetupFailure) {
			// Only a BrowserSetupFailure carries a usable message; any other cause gets the
			// generic browser start text.
			vue = new PlaybackError(System.currentTimeMillis(), e.getMessage(), -1);
		} else {
			vue = new PlaybackError(System.currentTimeMillis(), TextFactory.getText("SteppedBrowserVirtualUser.browser_start_failure"), -1);
		}
		
		recordError(vue);
	}




	/**
	 * Handle all exception events that were not expected.  In this case, we can only clean up the VU and then let the Thread die.
	 * @param th
	 */
	private void handleVUExceptions(Throwable th) {
		if (_execution_context != null) {
			// The context is null if the failure happened before the first testcase started.
			_execution_context.recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.VirtualUserFailed, th.getMessage()));
		}

		// set the error to be generic, but ensure that the exception is attached.
		PlaybackError vue = new PlaybackError(System.currentTimeMillis(), TextFactory.getText("SoftwareError.unexpected"), _set_def.getSetId());
		vue.setException(th);
		recordError(vue);
		
		Debug.log.out("SteppedBrowserVirtualUser.run() - unexpected exception has halted the VU:", th);
		stopRunning();
	}


	/**
	 * Immediately stop the execution.  Calling this is the fastest way to abort an executing testcase.
	 */
	public void stopRunning() { 
		// Unlike requestStop this does not interrupt, so a sleeping or waiting thread only notices
		// at its next check.
		_keep_running = false; 
	}


	/** Add the error */
	private void recordError(com.aldelix.util.Error e) {
		_accumulator.recordError(e);
	}




	protected void finalize() throws Throwable { 
		_browser_provider.closeBrowser(); 
		_browser_provider.removeBrowserInstanceCloseListener(_browser_instance_close_listener);
		super.finalize();
	}


	public UserContext getUserContext() {
		return _context;
	}

	public void setUserContext(UserContext context) {
		_context = context;
	}

	/**
	 * After being paused, the VU's internal thread was told wait.  Tell it that the pause is over.
	 */
	public void play() {
		// Cleared before notify so the woken thread sees the flag false and leaves its wait loop.
		_pause_requested = false; // before notification
		synchronized (this) {
			notify(); // let the VU continue executing
		}
	}

	/**
	 * Abort the current thinktime step.
	 */
	public void abortThinkTime() {
		synchronized (this) {
			// Interrupts only during thinktime, so an ordinary step is not broken off by this
			// call.
			if (isThinking()) _thread.interrupt();
		}
	}

	/**
	 * If the VU should NOT be running, it is considered stopped. 
	 */
	public boolean isStopped() { return !_keep_running; }

	public StackTraceElement[] getStackTrace() {
		return _thread.getStackTrace();
	}

	public String getCurrentStepDescription() {
		try {
			// Returns null when no executor or current step exists yet.
			Step step = _testcase_executor == null ? null : _testcase_executor.getCurrentStep();
			return step == null ? null : step.getDescription();
		} catch (IndexOutOfBoundsException ex) {
			// step has probably not been created yet.  So just return null.
			return null;
		}
	}


	public Step getCurrentTestcaseStep() {
		return _testcase_executor == null ? null : _testcase_executor.getCurrentStep();
	}

	/**
	 * Change the current step, marking all steps before the new step as having been executed (so they are skipped during execution).
	 * If the provided step is the step that is currently running, then calling gotoStep has no effect.
	 * If the new step is NOT before the current step, users of this method should note that all steps between the previous current step and the new step will be executed as well.
	 * @param step_to_run
	 * @throws IllegalArgumentException - If the specified step is not within the Testcase
	 * @throws IllegalStateException - If the VU is not paused.
	 */
	public void setCurrentStep(Step step_to_run) throws IllegalArgumentException, IllegalStateException {
		// Checks the flag, not whether the thread is actually waiting, so this can pass before the
		// pause has taken effect.
		if (!_pause_requested) throw new IllegalStateException("Cannot change the current step unless the VU is paused");
		_testcase_executor.gotoStep(step_to_run);
	}

	public UserState getUserState() {
		return _state;
	}

	public SteppedTestcase getTestCase() {
		return _testcase;
	}

	/**
	 * return the time when thinking should end or the currentTime if the VU is not thinking.
	 */
	public long getThinkWakeupTime() {
		// Any positive value means thinking; setThinking stores -1 for a zero or negative
		// duration.
		if (_wakeup_time > 0) return _wakeup_time;
		return System.currentTimeMillis();
	}

	public boolean isThinking() {
		return _wakeup_time > 0; // _wakeup_time == -1 indicates not thinking
	}

	public void setThinking(long sleep_ms) {
		if (sleep_ms > 0) {
			_wakeup_time = System.currentTimeMillis() + sleep_ms;
			_listener.thinking(true);
		} else {
			_wakeup_time = -1;
			_listener.thinking(false);
		}
	}

	public void setStartupDelay(long _startup_delay) {
		this._startup_delay = _startup_delay;
	}

	public void setArchive(ArchivedVU au) {
		// no action required
	}

	public void requestStop() {
		_keep_running = false;
		// The interrupt wakes a sleep or wait so the stop is seen promptly; run() treats the
		// InterruptedException as a normal exit.
		getThread().interrupt();
	}

	public boolean isStopping() { 
		return (!_keep_running); 
	}

	/**
	 * Stop the VU and release its browser and testcase resources.
	 */
	public void stop() {	
		// Both flags cleared so that a thread waiting in executePause, once woken, does not stay
		// paused.
		_pause_requested = false;
		_keep_running = false;
		synchronized (this) {
			notify(); // wake a thread waiting in executePause
		}
		if (isReplayMode(ReplayMode.INTERACTIVE)) _listener.bcEnded(true);
		if (_vu_started) _accumulator.userStopped(_set_def.getSetId());

		_browser_provider.closeBrowser();
		if (_vu_started) _browser_resource_manager.cleanupVUResources();
		// _testcase_executor may be null here if no testcase started or a FOREVER iteration just
		// finished.
		_testcase.removeSteppedTestcaseChangeListener(_testcase_executor);
		_listener.stop();
	}

	public void dumpState(PrintWriter out, int indent) {}	
	public Thread getThread() {	return _thread; }
	public boolean isLoopingUntilStopped() { return false; }
	/**
	 * The listener is attached both to event dispatch and to the accumulator, so remove must be
	 * used on both to detach it.
	 */
	public void addVUEventListener(VUEventListener rto) { _listener_manger.addTarget(rto); _accumulator.addVUErrorListener(rto); }
	public void removeVUEventListener(VUEventListener rto) { _listener_manger.removeTarget(rto); _accumulator.removeVUErrorListener(rto); }

}
