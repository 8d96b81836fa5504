/*
 * Runtime state for replaying one testcase for one virtual user. It wires together the browser
 * provider, metrics accumulator, datasource assembler, highlighter and step context stack, and is
 * itself the RealBrowser that datasources resolve against. Events passed to recordEvent fan out
 * through a MethodDispatcher proxy, and the replay's testcase log is registered in the
 * constructor, so it sees every event. A run starts with startReplay, which resets the VU logger
 * and starts the step stack, and ends with finalizeReplay, which appends browser and VU diagnostic
 * logs to the replay and returns it.
 */
package com.dalvinia.realbrowsers.model.testcase;

import com.aldelix.param.DatasetExhaustedError;
import com.aldelix.param.OutOfDataError;
import com.aldelix.util.ThreadLocalLogger;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.actions.ElementHiliter;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.FatalBVUFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.Step;
import com.dalvinia.realbrowsers.model.steps.StepState;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEvent;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventListener;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseEventType;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.DatasourceResolvedEvent;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.RealBrowser;
import com.dalvinia.util.MethodDispatcher;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;

public class SteppedTestcaseExecutionContext implements RealBrowser {
	/**
	 * Field initialisers have already run, so _listener_manger exists when the testcase log is
	 * added here, and _hiliter and _step_context_stack were handed this before the final fields
	 * below were assigned. The replay created here is the one later returned by getReplay and
	 * finalizeReplay.
	 */
	public SteppedTestcaseExecutionContext(SteppedBrowserVirtualUser vuser,ThreadLocalLogger vuLogger,BrowserProvider browserProvider,VUMetricsAccumulator accumulator,ProfileEntryMetricSetDefinition setDef) {
		this._vuser=vuser;
		this._vu_logger=vuLogger;
		this._browser_provider=browserProvider;
		this._accumulator=accumulator;
		this._set_def=setDef;
		this._assembler=new DataSourceAssembler(vuser.getUserState());
		this._replay=new BrowserTestcaseReplay(vuser); 
		_listener_manger.addListener(_replay.getTestcaseLog());
	}

	public SteppedBrowserVirtualUser getVirtualUser() {
		return _vuser;
	}

	public BrowserInstance getBrowserInstance() throws TestcaseFailure {
		return this._browser_provider.getBrowser();
	}

	public BrowserContext getBrowserContext() {
		return this._browser_provider.getContext();
	}

	public VUMetricsAccumulator getAccumulator() {
		return _accumulator;
	}

	public ProfileEntryMetricSetDefinition getTestcaseMetricSetDef() {
		return _set_def;
	}

	public StepState getStepState(Step step) {
		return _step_context_stack.getStepState(step);
	}

	public StepState getStepState() {
		return _step_context_stack.getStepState(null);
	}

	public void startReplay() throws TestcaseFailure {
		// The logger is reset first so the diagnostic log covers only this run; the StartReplay
		// event is recorded before the step stack starts.
		_vu_logger.reset();
		recordEvent(new BrowserTestcaseEvent(BrowserTestcaseEventType.StartReplay));
		_step_context_stack.start();
	}

	public BrowserTestcaseReplay getReplay() {
		return _replay;
	}

	/**
	 * Browser logs come first; if getting the browser throws TestcaseFailure, they are skipped and
	 * the VU diagnostic log is still added when a logger exists.
	 */
	public BrowserTestcaseReplay finalizeReplay() {
		List<BrowserTestcaseLog> logs = new ArrayList<>();
		try {
			logs.addAll(_browser_provider.getBrowser().captureLogs(this));
		} catch(TestcaseFailure e){
			// no browser available; its logs are skipped
		}
		for(BrowserTestcaseLog log: logs)
			_replay.addLog(log);
		
		if(_vu_logger != null)
			_replay.addLog(new BrowserTestcaseLog(BrowserTestcaseReplayLogType.VUDiagnostic, _vu_logger.getLog()));
		
		return _replay;
	}

	public void recordEvent(BrowserTestcaseEvent event) {
		_listener.eventReceived(event);
	}

	public void recordError(com.aldelix.util.Error error) {
		_accumulator.recordError(error);
	}

	/**
	 * Each resolved value is reported as an event tagged with the virtual user's current step,
	 * except for FixedValueSource. DatasetExhaustedError becomes a FatalBVUFailure; for
	 * OutOfDataError, a TestcaseFailure cause is rethrown as is, and any other cause is wrapped in
	 * a new TestcaseFailure.
	 */
	public String getValueAsString(DataSource<? super SteppedTestcaseExecutionContext> ds) throws TestcaseFailure {
		try {
			String val = DataSourceAssembler.getValueAsString(this, ds);
			// fixed values are not reported as resolved datasources
			if(!(ds instanceof FixedValueSource))
				recordEvent(new DatasourceResolvedEvent(_vuser.getCurrentTestcaseStep(), ds, val));
			
			return val;
		} catch (DatasetExhaustedError dee) {
			throw new FatalBVUFailure(dee.toString(),dee);
		} catch (OutOfDataError eode) {
			if (eode.getCause() instanceof TestcaseFailure) throw (TestcaseFailure)eode.getCause();
			throw new TestcaseFailure("Unable to resolve datasource",eode);
		}
	}

	public ElementHiliter getHiliter() {
		return _hiliter;
	}

	// interface RealBrowser
	
	@Override
	public DataSourceAssembler getAssembler() {
		return this._assembler;
	}

	@Override
	public SteppedTestcaseExecutionContext getContext() {
		return this;
	}

	@Override
	public WebDriver getDriver() throws TestcaseFailure {
		return getBrowserInstance().getDriver();
	}

	public StepContextStack getStepContextStack() {
		return _step_context_stack;
	}
	
	public void addBrowserTestcaseEventListener(BrowserTestcaseEventListener handler)
	{
		_listener_manger.addTarget(handler);
	}
	
	public void removeBrowserTestcaseEventListener(BrowserTestcaseEventListener handler)
	{
		_listener_manger.removeTarget(handler);
	}

	/**
	 * Listeners added here receive every event sent through the _listener proxy below, including
	 * the testcase log added in the constructor.
	 */
	private MethodDispatcher _listener_manger=new MethodDispatcher(BrowserTestcaseEventListener.class);
	protected BrowserTestcaseEventListener _listener=(BrowserTestcaseEventListener)MethodDispatcher.getImplementation(_listener_manger);

	public SteppedTestcase getTestcase() {
		return _vuser.getTestCase();
	}

	// Member vars
	private final BrowserProvider _browser_provider;
	private final SteppedBrowserVirtualUser _vuser;
	private final ThreadLocalLogger _vu_logger;
	private final VUMetricsAccumulator _accumulator;
	private final ProfileEntryMetricSetDefinition _set_def;
	private final DataSourceAssembler _assembler;
	private final ElementHiliter _hiliter=new ElementHiliter(this);
	/**
	 * Built with this context, so step states are tracked per run.
	 */
	private final StepContextStack _step_context_stack=new StepContextStack(this);
	
	private BrowserTestcaseReplay _replay; 
}
