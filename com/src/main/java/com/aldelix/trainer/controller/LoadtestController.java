/*
 * Drives one load test through its life on a dedicated command thread. setLoadtest supplies the
 * result, profile and repository, start hands a command to that thread, and execute runs startup,
 * the running loop, ramp-down and shutdown in that order. Startup walks engines, datasets, keys,
 * file transfer, server monitoring and configuration transfer, and reports weighted progress
 * through a StartupContext. While running, a loop every 100 ms lets the live test plan adjust
 * users through a bridge, which uses AddUsersExecutor to spread new users over engines and
 * testcases. The engine manager, user map and completion monitor are shared fields that
 * cleanupTestStatus clears at the end.
 */
package com.aldelix.trainer.controller;

import com.aldelix.io.FileInputProgressListener;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.net.ssl.ServerCertificateManager;
import com.aldelix.param.DataSetUsageLocator;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.process.ProcessEvent;
import com.aldelix.thread.CommandThread;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.controller.engines.EngineMonitor;
import com.aldelix.trainer.controller.engines.EnginePlaybackManager;
import com.aldelix.trainer.controller.engines.EngineTestManager;
import com.aldelix.trainer.controller.engines.LocalEngineConfiguration;
import com.aldelix.trainer.controller.engines.TestConfigurationTransferrer;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestDurationConfiguration;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ITestPlanBridge;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.VURepeatController;
import com.aldelix.trainer.server.distributions.EngineIndex;
import com.aldelix.trainer.server.distributions.LiveUserDistributionMap;
import com.aldelix.trainer.server.distributions.TestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UserDistributionResult;
import com.aldelix.trainer.server.distributions.UserDistributors;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.hostname.TransferableResolverFactory;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.DeferredProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxySelectionStrategies;
import com.dalvinia.net.http.proxy.ProxySelectionStrategy;
import com.dalvinia.net.http.proxy.ProxyStrategyConfiguration;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.servers.ServerMonitorType;
import com.dalvinia.servers.ServerTestManager;
import com.dalvinia.util.Duration;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.Finishable;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoadtestController extends com.aldelix.process.Process
{
	public LoadtestController()
	{
		super();
		// The command thread runs at top priority and is started at construction, so it is already
		// waiting when start later sends it a command.
		_thr.setPriority(Thread.MAX_PRIORITY);
		_thr.start();
		_thr.setName("LoadtestController");
	}

	public static LoadtestController getInstance()
	{
		// Lazily creates the single instance on first call. The check and assignment are not
		// synchronized.
		if (INSTANCE == null) {
			INSTANCE = new LoadtestController();
		}
		return INSTANCE;
	}

	public void setLoadtest(LoadtestResult result, Repository repo)
	{
		// Replaces the static listener list with an empty one, so listeners registered for a
		// previous test are dropped.
		_capacity_limit_listeners = new ArrayList<LoadtestController.CapacityLimitListener>();
		// This must run before beginRecording below, because setLoadProfile creates the fresh live
		// test plan that is handed to the recorder.
		setLoadProfile(result.getLoadProfile());
		_result = result;
		_repo = repo;
		HumanReadableTestPlanStepRecorder.beginRecording(_live_test_plan, _result);
	}

	private void setLoadProfile(LoadProfile profile)
	{
		_profile = profile;
		_live_test_plan = profile.createTestPlan();
		// The planned duration is the profile's own estimate, converted to milliseconds.
		long lPlan = _profile.getTestDurationConfiguration().getEstimatedDuration(_profile).toMilliSeconds();
		// Replaces the field's default limit of 100000 with the maximum users allowed by the load
		// test privileges.
		setUserLimit(PrivilegeManager.getInstance().getLoadTestPrivileges().getMaxUsers());
		setPlannedDuration(lPlan);
	}

	private void setUserLimit(long iLimit)
	{
		_iUserLimit = iLimit;
	}

	public long getUserLimit()
	{
		return _iUserLimit;
	}

	public LoadtestResult getTestResult()
	{
		return _result;
	}

	public Repository getTestRepository()
	{
		return _repo;
	}

	private void initializeTest() throws Exception
	{
		// Phase code 0 marks startup. The same codes appear below: 1 for running, 2 for ramp-down
		// and stopping, 3 for errors.
		notify(new ProcessEvent(this, 0, 0));
		_halted = false;
		StartupContext context = new StartupContext();
		// The order matters. initEngineList creates _engine_manager, which every later step uses.
		// prepareDatabase creates _user_map and the per-engine configurations, and
		// sendTestConfiguration needs both of them.
		try {
			initEngineList(context);
			verifyBrowserAvailability();
			_engine_manager.callibrateThreadPool();
			prepareDatabase(context);
			prepareKeys(context);
			prepareEngines(context);
			prepareServerMonitoring(context);
			sendTestConfiguration(context);
			finishServerMonitoringPreparation(context);
		} finally {
			// Temporary files written while serializing engine configurations are removed whether
			// startup succeeds or fails.
			context.cleanup();
		}

		// The start time is taken only after preparation, so setup time does not count toward the
		// test duration or the completion monitor.
		long startTime = System.currentTimeMillis();
		setStartTime(startTime);
		_result.setStartTime(startTime);
		_completion_monitor = _result.getLoadProfile().getTestDurationConfiguration().startCompletionMonitorFor(this);
		_engine_manager.start();
		_server_manager.start();
	}

	/*
	 * Fails if browser testcases are used and no engine offers the required browser
	 */
	private void verifyBrowserAvailability() throws ExecutionException
	{
		// A browser only needs checking when at least one entry uses a BrowserTestcase. In that
		// case the required browser is always the profile's default browser specification, not one
		// chosen per entry.
		BrowserSpecification required_browser = null;
		for (LoadProfileEntry entry : _profile.getEntries()) {
			if (entry.getITestcase() instanceof BrowserTestcase) {
				required_browser = _profile.getDefaultBrowserSpec();
				break;
			}
		}
		if (required_browser == null) {
			return;
		}

		final BrowserSpecification final_required_browser = required_browser;
		final List<Exception> problems = Collections.synchronizedList(new ArrayList<Exception>());

		EngineTestManager.PerEngineAction check = new EngineTestManager.PerEngineAction() {
			public void call(EngineTestManager.EngineCallResult result)
			{
				try {
					boolean found = false;
					iPlaybackEngine engine = result._engine_monitor.getEngine();
					// The loop keeps checking after a match. An engine counts as capable if any of
					// its supported browsers satisfies the requirement.
					for (BrowserSpecification available : engine.getSupportedBrowsers()) {
						if (final_required_browser.isSatisfiedBy(available)) {
							found = true;
						}
					}
					if (!found) {
						// An engine that lacks the browser is marked only through its result
						// exception. It does not stop the test here, because the reduce step below
						// only needs one capable engine.
						result._exception = new IllegalArgumentException("Required browser ("
								+ final_required_browser.getDescription() + ") is not available on engine "
								+ engine.getName());
					}
				} catch (Exception e) {
					problems.add(e);
					result._exception = e;
				}
			}
		};

		class EngineBrowserCheckAction implements EngineTestManager.ReduceAction
		{
			public int _num_engines = 0;
			int _num_engines_with_browser = 0;

			public void call(Collection<EngineTestManager.EngineCallResult> results)
			{
				// Counts every engine result, and counts as capable those whose per-engine check
				// left no exception.
				for (EngineTestManager.EngineCallResult engineResult : results) {
					_num_engines++;
					if (engineResult._exception == null) {
						_num_engines_with_browser++;
					}
				}
			}

			public boolean hasAnEngineWithRequiredBrowser()
			{
				return _num_engines_with_browser > 0;
			}
		}

		EngineBrowserCheckAction checkAction = new EngineBrowserCheckAction();
		_engine_manager.doToEachEngine(check, checkAction, EngineTestManager.DEFAULT_PARALLELISM);
		// The test is refused only when no engine at all offers the browser. For example, three
		// engines with one capable engine pass this check.
		if (!checkAction.hasAnEngineWithRequiredBrowser()) {
			throw new ExecutionException("No engines have the required browser", null);
		}
	}

	/**
	 * Tracks weighted startup progress shared by all preparation steps. Progress is reported as
	 * 100 * work done / work to do. It also holds the per-engine serialized configurations and the
	 * proxy and hostname settings those configurations are built from.
	 */
	private class StartupContext
	{
		private long _work_to_do;

		StartupContext() throws Exception
		{
			// The base of 50 equals the three fixed step weights: CERTIFICATE_KEY_INIT_COMPLEXITY
			// 10, SERVER_MONITORING_INIT_COMPLEXITY 15 and
			// SERVER_MONITORING_PREPARATION_COMPLEXITY 25. Engine initialization and configuration
			// byte counts are added later through addWork and setParameterProviders.
			_work_to_do = 50L;
			_sysprops = EngineConfigurationData.mapSystemProperties("DefaultClientCertName",
					"DefaultClientCertPassword",
					"ClientCertificateDataset",
					"ClientCertificateDatasetColumn",
					"ClientCertificateDatasetPasswordColumn",
					"ClientCertificatePlaybackStyle",
					"UseDataSources",
					"FilterIpv6Addresses"
					);

			ProxyStrategyConfiguration config = _profile.getProxyConfiguration();
			// Local engines receive the simplified strategy as is. Remote engines receive a
			// further simplified variant derived from it, and the choice between them is made per
			// engine in setParameterProviders.
			_local_proxy_strategy = DeferredProxySelectionStrategy.simplify(config.getStrategy());
			_remote_proxy_strategy = ProxySelectionStrategies.simplifyDeferredRemoteStrategy(_local_proxy_strategy);
			_reproxify_testcase = config.willProxifyTestcase();
			_hostname_resolver = LocalHostnameResolverFactory.createTransferrableFactory();
		}

		public void finished(long worked)
		{
			// Worked amounts are in the same units as the weights: fixed step weights, or bytes
			// for transfers. The worked example is 2 remote engines with 40000 bytes of files.
			// addWork then adds 2 * (60000 + 40000) = 200000, for a total of 200050.
			_work_done += worked;
			workingOn(null);
		}

		public void workingOn(String diagnostic)
		{
			// The multiplication happens in long before the division, so large byte totals do not
			// overflow an int. Only the resulting percentage is cast.
			LoadtestController.this.notify(new ProcessEvent(LoadtestController.this, 0, (int) ((100L * _work_done) / _work_to_do), diagnostic));
		}

		void setParameterProviders(ParameterSetProvider[] providers, int[][] repeaters) throws Exception
		{
			// The configurations may be set only once per context. A second call throws instead of
			// replacing the serializers, whose temporary files cleanup must still remove.
			if (_configuration_data != null) {
				throw new IllegalStateException();
			}

			List<EngineMonitor> monitors = EngineConfigurationManager.INSTANCE.getPlaybackManager().getEngineList();
			// There must be exactly one provider per engine monitor, and repeaters, when given,
			// must have one row per provider. The array position is later used as the engine id in
			// getConfiguration.
			if (providers.length != monitors.size() || (repeaters != null && repeaters.length != providers.length)) {
				throw new IllegalArgumentException();
			}

			_configuration_data = new PreparedObjectSerializer[providers.length];
			for (int index = 0; index < providers.length; ++index) {
				int[] repeats = null;
				if (repeaters != null) {
					repeats = repeaters[index];
				}

				// Determine whether this engine is local
				boolean local = (monitors.get(index).getEngine().getClass() == LocalPlaybackEngine.class);

				// Configure the object
		        EngineConfigurationData data = new EngineConfigurationData(
		              _result, 
		              monitors.get(index).getActiveEngineDefinitions(), 
		              providers[index], 
		              repeats, 
		              _sysprops,
		              (local) ? _local_proxy_strategy : _remote_proxy_strategy, 
		              _reproxify_testcase, 
		              _hostname_resolver,
		              _connection_diagnostic_duration);

				PreparedObjectSerializer<EngineConfigurationData> object = new TestConfigurationTransferrer(data);
				_configuration_data[index] = object;
				
				// Only remote engine configurations are prepared up front. Their serialized file
				// length is added to the expected work, because sendTestConfiguration reports
				// their transfer bytes as progress.
				if (!local) {
				  object.verifyPrepared();
				  _work_to_do += object.getFile().length();
				}
			}
		}

		PreparedObjectSerializer<EngineConfigurationData> getConfiguration(int engineID)
		{
			// The engine id must be the index used in setParameterProviders. An id outside that
			// range throws ArrayIndexOutOfBoundsException.
			return _configuration_data[engineID];
		}

		public void cleanup()
		{
			if (_configuration_data != null) {
				for (PreparedObjectSerializer<?> c : _configuration_data) {
					if (c != null) {
						c.cleanupTemporaryFiles();
					}
				}
			}
		}

		void addWork(long add)
		{
			_work_to_do += add;
		}

		private long _work_done = 0;
		private PreparedObjectSerializer<EngineConfigurationData>[] _configuration_data = null;
		final Map<String, String> _sysprops;
		/**
		 * Field initializers run before the constructor body, so the upload manager is found from
		 * the controller's current profile and repository as soon as the context is created.
		 */
		final UploadFileManager _upload_manager = UploadFileManager.findFileUsages(_profile, _repo);
		final ProxySelectionStrategy _local_proxy_strategy; 
		final ProxySelectionStrategy _remote_proxy_strategy;  
		final boolean _reproxify_testcase;
		final TransferableResolverFactory _hostname_resolver;
		final Duration _connection_diagnostic_duration = SystemProperties.getInstance().getEngineConnectionMetricDiagnosticLogPeriod();
		
	}

	protected void execute()
	{
		try {
			// Phase code 1 is sent only after startup completes, and the status switches to
			// RUNNING at the same point.
			initializeTest();
			_iStatus = RUNNING;
			notify(new ProcessEvent(this, 1, 0));
			// Phase 1 lets the live test plan act on each tick. The ramp-down in finishTest reuses
			// the same loop with phase 2.
			runTest(1);  // This call takes as long as the test.
			// When playback should stop immediately, setting the halt flag makes the ramp-down
			// loop in finishTest exit without waiting for users to finish.
			_halted = SystemProperties.getInstance().willPlaybackStopImmediately(); 
			finishTest();
		}
		catch (Exception e) {
			Debug.log.out("LoadtestController:execute() Processing exception", e);
			ProcessEvent evt = new ProcessEvent(this, 3, 0);
			String rspMsg = e.getMessage();
			// A missing or empty exception message is replaced with a generic one, so listeners
			// always receive some text with the error event.
			if (rspMsg == null || "".compareTo(rspMsg) == 0) {
				rspMsg = "Runtime error during performance test. Please submit a report to http://support.example";
			}

			evt.setMessage(rspMsg);

			notify(evt);
		} finally {
			// Shutdown runs on both success and failure. Servers, engines and storage are
			// finished, the process and command thread are stopped, the stop time is recorded, and
			// the shared test state is cleared last.
			stopTest();
			stop();
			_result.setStopTime(System.currentTimeMillis());
			cleanupTestStatus();
		}
	}

	public ILiveTestPlan getActiveTestPlan()
	{
		return _live_test_plan;
	}

	private void runTest(int status)
	{
		long startTime = _result.getStartTime();
		// Runs until the process stops, the completion monitor reports done, or halt is requested.
		// During ramp-down, finishTest has already swapped in a monitor that tracks users
		// finishing.
		while (isActive() && !isDone() && !isHalted()) {
			try {
				if (status == 1) { // Do not call the action function during ramp-down
					_live_test_plan.performTestActions(createTestPlanBridge());
				}

				// Send the current status update
				notify(new ProcessEvent(this, status, this.getPercentageDone()));

				// Recompute live metric subscriptions if so requested
				if (_live_metric_subscription_refresh_requested.compareAndSet(true, false)) {
					// A refresh is taken at most once per request, because compareAndSet clears
					// the flag. Several requests between two ticks lead to a single
					// reconfiguration of the engines.
					LiveMetricService subscriptions = LiveMetricService.getActiveInstance();
					_engine_manager.setLiveDataConfiguration(
							subscriptions.getSubscribedSetIds(),
							(int) subscriptions.getSamplePeriod().toMilliSeconds());
				}

				// Wait for the next attempt
				long currentTime = System.currentTimeMillis();
				// Ticks stay on a 100 ms grid measured from the test start. With a start of 1000
				// and a current time of 1234, the target becomes 1300 and the thread sleeps 66 ms,
				// so slow iterations skip ticks instead of drifting.
				while (startTime <= currentTime) {
					startTime += 100;
				}

				Thread.sleep(startTime - currentTime);
			}
			catch (InterruptedException e) {
				// Loop condition will catch test abort
			}
			catch (Exception e) {
				ProcessEvent evt = new ProcessEvent(this, 3, 0);
				evt.setMessage(e.getMessage());
				e.printStackTrace();
				notify(evt);
			}
		}

		// The plan is cleared after endTestActions. The second runTest call in ramp-down then
		// skips this block, so end actions run once per test.
		if (_live_test_plan != null) {
			_live_test_plan.endTestActions(createTestPlanBridge());
			_live_test_plan = null;
		}
	}

	private ITestPlanBridge createTestPlanBridge()
	{
		// The time into the test is captured when the bridge is created. Every call on this bridge
		// returns that same value.
		final long time_into_test = super.getDuration();
		return new ITestPlanBridge() {
			@Override
			public void adjustUsers(long targetUsers, long adjustment_time)
			{
				// adjustment_time is relative. It becomes an absolute deadline here, and
				// AddUsersExecutor turns it back into the remaining ramp time when it hands users
				// to the engines.
				new AddUsersExecutor(targetUsers, System.currentTimeMillis() + adjustment_time).manageUsers();
			}

			@Override
			public long getCommittedUsers()
			{
				return _user_map.getTotalUsers();
			}

			@Override
			public long getTimeIntoTest()
			{
				return time_into_test;
			}

			@Override
			public void stopTest()
			{
				LoadtestController.this.endTest();
			}

			@Override
			public long getTotalCompletions()
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	public boolean isDone()
	{
		// Once a completion monitor exists, it alone decides completion and progress. Before
		// startup sets one, the base Process behavior applies.
		if (_completion_monitor != null) {
			return _completion_monitor.isComplete();
		} else {
			return super.isDone();
		}
	}

	public int getPercentageDone()
	{
		if (_completion_monitor != null) {
			return _completion_monitor.pollPercentComplete();
		} else {
			return super.getPercentageDone();
		}
	}

	/**
	 * Synchronized so that clearing the shared references does not interleave with other
	 * synchronized entry points such as start and prepareDatabase.
	 */
	private synchronized void cleanupTestStatus()
	{
		_completion_monitor = null;
		_engine_manager = null;
		_server_manager = null;
		_user_map = null;
	}

	private void finishTest()
	{
		_iStatus = STOPPING;
		_result.setRampdownTime(System.currentTimeMillis());

		// Completion now tracks the live user map, so the ramp-down loop ends when the monitor
		// judges the users to have finished.
		_completion_monitor = new FinishUsersCompletionMonitor(_user_map);

		notify(new ProcessEvent(this, 2, 0));

		// Signal to the engines to finish their work
		_engine_manager.applyUserContextPlayMode(PlayMode.TESTCASE_BREAK_UNTERMINATED_LOOP);

		// Run the test (with action configuration disabled)
		runTest(2);
	}

	/*
	 * Stops the test
	 * 
	 */
	private void stopTest()
	{
		_iStatus = STOPPING;

		// Time limit 
		long ms_remaining = SystemProperties.getInstance().getMaxLoadtestStopDelay().toMilliSeconds();

		notify(new ProcessEvent(this, 2, 0, TextFactory.getText("LoadtestController.stoppingServers")));
		// One time budget is shared by servers, engines and storage in order. Each later stage
		// gets at least a minimum: 2000 ms for engines and 5000 ms for storage. With a 10000 ms
		// limit and servers taking 9000 ms, engines get max(1000, 2000) = 2000 ms.
		ms_remaining = finish(_server_manager, ms_remaining);

		notify(new ProcessEvent(this, 2, 33, TextFactory.getText("LoadtestController.stoppingEngines")));
		ms_remaining = finish(_engine_manager, Math.max(ms_remaining, 2000));

		notify(new ProcessEvent(this, 2, 66, TextFactory.getText("LoadtestController.stoppingStorage")));
		ms_remaining = finish(MetricStorageService.getFlusher(), Math.max(ms_remaining, 5000));

		// The volatile field is read once into a local, so the null check and the later uses see
		// the same result.
		LoadtestResult r = _result;
		if (r != null) {
			r.setStopTime(System.currentTimeMillis());
			// Integer division by 60000 gives whole minutes, so 150000 ms is logged as 2.
			long duration = (r.getStopTime() - r.getStartTime()) / 60000;
			Debug.log.out("LoadtestController.stopTest() - " + duration);

			// Duration
			UsageLoggingManager.getInstance().getSessionLog().addListItem(2, Long.toString(duration), false);
			// Number of users
			if (_user_map != null) {
				UsageLoggingManager.getInstance().getSessionLog().addListItem(3, Integer.toString(_user_map.getTotalUsers()), false);
			}
		}

		notify(new ProcessEvent(this, 2, 100));
		_iStatus = IDLE;
	}

	/**
	 * Returns the budget left after finishing. It can go negative when the call overruns, and
	 * callers raise it to their own minimum. A null finishable counts as already finished and
	 * returns the budget unchanged.
	 */
	private static long finish(Finishable finishable, long milliSecondsAllowed)
	{
		long startTime;
		boolean finished = finishable == null;
		while (!finished) {
			try {
				startTime = System.currentTimeMillis();
				// Retries until a finish call returns normally. After an interrupt, each retry is
				// capped at 500 ms.
				finishable.finish(milliSecondsAllowed, TimeUnit.MILLISECONDS); 
				finished = true;
				milliSecondsAllowed -= System.currentTimeMillis() - startTime;
			}
			catch (InterruptedException e) {
				Debug.log.out("LoadtestController.stopTest() - interrupted while finishing " + finishable, e);
				// Retry with at most 500 ms since we are shutting down as soon as possible.
				milliSecondsAllowed = Math.min(500, milliSecondsAllowed);
			}
		}
		return milliSecondsAllowed;
	}

	/*
	 * Sends all the necessary test configuration information to the engines It is assumed that
	 * initEngineList was called earlier.
	 * 
	 */
	private void sendTestConfiguration(final StartupContext context) throws Exception
	{
		context.workingOn(TextFactory.getText("LoadtestController.send_test"));
		final EnginePlaybackManager epm = _engine_manager.getPlaybackManager();

		// Initial engine capacities are indexed by engine id, which also selects each engine's
		// prepared configuration in the context.
		final int[] initial_engine_capacities = new int[_engine_manager.getPlaybackManager().getNumberOfMonitors()];
		final List<Exception> problems = Collections.synchronizedList(new ArrayList<Exception>());

		EngineTestManager.PerEngineAction callback = new EngineTestManager.PerEngineAction() {
			public void call(EngineTestManager.EngineCallResult result)
			{
				try {
					EngineMonitor engine_monitor = result._engine_monitor;
					iPlaybackEngine engine = engine_monitor.getEngine();
					int engine_id = result._engine_id;
					initial_engine_capacities[engine_id] = engine.getRemainingCapacity();
					// The listener turns bytes written while serializing the configuration into
					// startup progress, matching the file lengths added in setParameterProviders.
					SerializationProgressListener listener = new SerializationProgressListener(context, null);
					PreparedObjectSerializer<EngineConfigurationData> config = context.getConfiguration(engine_id);
					config.setListener(listener);
					engine.setTestConfiguration(config);
					// prepareMonitorForTestChange runs only after setTestConfiguration returns, so
					// a monitor is prepared only for engines that accepted the configuration.
					_engine_manager.prepareMonitorForTestChange(engine_monitor);
				} catch (Exception e) {
					result._exception = e;
				}
			}
		};

		EngineTestManager.ReduceAction finishAction = new EngineTestManager.ReduceAction() {
			@Override
			public void call(Collection<EngineTestManager.EngineCallResult> results)
			{
				// Each engine that failed gets zero capacity, so no users are distributed to it.
				// An error event is sent and the engine is killed through the playback manager,
				// while engines that succeeded stay in the test.
				for (EngineTestManager.EngineCallResult engineResult : results) {
					if (engineResult._exception == null) continue;
					initial_engine_capacities[engineResult._engine_id] = 0;
					ProcessEvent evt = new ProcessEvent(LoadtestController.this, 3, 0);
					evt.setMessage(engineResult._exception.getMessage());
					LoadtestController.this.notify(evt);
					epm.kill(engineResult._engine_monitor, engineResult._exception, "send_configuration_failure", _result.getName(), engineResult._request_time);	
				} 
			}
		};

		_engine_manager.doToEachEngine(callback, finishAction, EngineTestManager.DEFAULT_PARALLELISM);

		// The capacities are stored only after every engine call has finished, so the map sees the
		// zeros written for failed engines.
		_user_map.setRemainingEngineCapacities(initial_engine_capacities);

		if (!problems.isEmpty()) {
			throw new ExecutionException(problems.size() + " failure(s).", problems.get(0));
		}
	}

	int getRemoteEngineCount()
	{
		int totalEngines = _engine_manager.getPlaybackManager().getNumberOfMonitors();
		// The local engine is among the monitors whenever its configuration is enabled, so it is
		// left out of the remote count that weights startup work.
		if (LocalEngineConfiguration.INSTANCE.isEnabled()) {
			totalEngines -= 1;
		}
		return totalEngines;
	}

	/*
	 * Creates server keys only for the hosts of the SSL testcases in the load profile.
	 * 
	 */
	private void prepareKeys(final StartupContext context)
	{
		context.workingOn(TextFactory.getText("LoadtestController.keystore_init"));

		// Only HTTP testcases that use SSL need a server key, and the key is for the redirect host
		// of their profile entry.
		for (LoadProfileEntry e : _result.getLoadProfile().getEntries()) {
			ITestcase t = e.getITestcase();
			if (t instanceof HTTPTestCase && ((HTTPTestCase) t).usesSSL()) {
				String hostname = HostHeaderParser.getHost(e.getRedirectHost());
				// Entries whose redirect host yields no hostname are skipped.
				if (hostname == null || hostname.length() <= 0) {
					continue;
				}

				ServerCertificateManager manager = ServerCertificateManager.getInstance();
				// A key is created only when no key file exists for the host yet. A failure is
				// logged and that host is skipped, so key problems never abort startup.
				if (!manager.containsFile(hostname)) {
					try {
						manager.get(hostname, manager.getPassword());
					}
					catch (Exception ex) {
						Debug.log.out("LoadtestController.prepareKeys() - ", ex);
						continue;
					}
				}
			}
		}

		context.finished(CERTIFICATE_KEY_INIT_COMPLEXITY);
	}

	private void initEngineList(final StartupContext context) throws Exception
	{
		context.workingOn(TextFactory.getText("LoadtestController.engine_list_init"));
		EnginePlaybackManager playback_manager = EngineConfigurationManager.INSTANCE.getPlaybackManager();
		_engine_manager = playback_manager.prepareForTest(_result);
		// Expected engine work depends on the upload manager's file usage, so it is added as soon
		// as the engine list is known.
		context.addWork(getEngineInitializationComplexity(context._upload_manager));
	}

	/**
	 * Transfers certificates and other files to the engines and sends the global user state.
	 * 
	 * @throws Exception
	 */
	private void prepareEngines(final StartupContext context) throws Exception
	{
		context.workingOn(TextFactory.getText("LoadtestController.engines_init"));
		// Send SSL certificates to engines
		ClientCertificateManager ccm = ClientCertificateManager.getInstance();

		final String client_cert_destination = SystemProperties.resolveDirectoryName(SystemProperties.DEFAULT_PREFERENCES_LOCATION,
				"certificates/client/");

		// Each certificate file is read into memory once and the same bytes are sent to every
		// engine.
		final File[] certFiles = ccm.getKeyStoreFiles();
		final byte[][] certBytes = new byte[certFiles.length][];
		for (int ii = 0; ii < certFiles.length; ii++) {
			certBytes[ii] = FileUtilities.loadFile(certFiles[ii]);
		}

		final Collection<FileMetaInfo> required_test_files;
		{
			final Collection<FileMetaInfo> file_usages = context._upload_manager.getFileUsage().values();
			// A non-serializable view of the file usages is copied into an ArrayList, so the
			// collection can be serialized when handed to a remote engine.
			required_test_files = (file_usages instanceof Serializable) ? file_usages : 
				new ArrayList<FileMetaInfo>(file_usages);
		}

		// Transfer the files to each engine
		final List<Exception> problems = Collections.synchronizedList(new ArrayList<Exception>());

		EngineTestManager.PerEngineAction action = new EngineTestManager.PerEngineAction() {
			public void call(EngineTestManager.EngineCallResult result)
			{
				try {
					iPlaybackEngine engine = result._engine_monitor.getEngine();
					for (int idx = 0; idx < certFiles.length; ++idx) {
						File certificateFile = certFiles[idx];
						// Transfer certificates to the engine
						engine.sendFile(certBytes[idx], client_cert_destination + certificateFile.getName());
					}

					sendFilesToEngine(required_test_files, engine, context);

					engine.initializeUploadManager(context._upload_manager);
					// Only remote engines report the base initialization weight, matching
					// getEngineInitializationComplexity, which counts remote engines only.
					if (engine.getClass() != LocalPlaybackEngine.class) {
						context.finished(ENGINE_BASE_INITIALIZATION_COMPLEXITY);
					}
				} catch (Exception e) {
					problems.add(e);
					result._exception = e;
				}
			}
		};

		_engine_manager.doToEachEngine(action, null, EngineTestManager.DEFAULT_PARALLELISM);

		if (!problems.isEmpty()) {
			throw new ExecutionException(problems.size() + " failure(s).", problems.get(0));
		}

		// The global state carries the test name as the user variable $current_loadtest_name, so
		// every engine sees the same value.
		SyntheticUserState loadtestState = new SyntheticUserState();
		new ContextualUserStateFacade(loadtestState).setUserVariable("$current_loadtest_name", _result.getName());
		sendGlobalState(loadtestState);
	}

	long getEngineInitializationComplexity(UploadFileManager upload_manager) throws FileNotFoundException
	{
		long complexity = ENGINE_BASE_INITIALIZATION_COMPLEXITY;
		for (FileMetaInfo info : upload_manager.getFileUsage().values()) {
			// Each engine's weight is the 60000 base plus the byte length of every used file,
			// multiplied by the number of remote engines. With two files of 10000 and 30000 bytes
			// and three remote engines, this gives 3 * 100000 = 300000.
			complexity += info._length;
		}
		return getRemoteEngineCount() * complexity;
	}

	public <T extends Serializable & IContextualUserState> void sendGlobalState(final T globalState)
	{
		// A null state is rejected before any engine is contacted.
		if (globalState == null) {
			throw new UnsupportedOperationException("Not serializable:" + globalState);
		}

		EngineTestManager.PerEngineAction callback = new EngineTestManager.PerEngineAction() {
			public void call(EngineTestManager.EngineCallResult result) throws RemoteException, NotBoundException
			{
				// The state goes to each engine as a command array whose first element names the
				// action and whose second element is the state object.
				result._engine_monitor.getEngine().receiveCommand(new Object[] { "setGlobalState", globalState });
			}
		};

		_engine_manager.doToEachEngine(callback, null, EngineTestManager.DEFAULT_PARALLELISM);
	}

	private void prepareServerMonitoring(StartupContext context)
	{
		context.workingOn(TextFactory.getText("LoadtestController.server_monitoring_init"));
		_server_manager = ServerMonitorConfigurationManager.INSTANCE.startPreparationForLoadtestDataCollection(this);
		context.finished(SERVER_MONITORING_INIT_COMPLEXITY);
	}

	private void finishServerMonitoringPreparation(StartupContext context) throws InterruptedException
	{
		context.workingOn(TextFactory.getText("LoadtestController.server_monitoring_respond"));
		// Waits for the server monitors to respond, up to the configured maximum preparation
		// delay.
		_server_manager.finishPreparation(SystemProperties.getInstance().getMaxServerMonitorPreparationDelay());
		// Count SRA sessions
		boolean isSRA = false;
		// The feature is counted once per test if any server metric uses the WP_ADVANCED monitor
		// type, however many such metrics exist.
		for (ServerMetricDefinition serverMetricDefinition : _result.getDefinition().getServerDefinition().getServerMetricDefinitions()) {
			if (serverMetricDefinition.serverMonitorType() == ServerMonitorType.WP_ADVANCED) isSRA = true;
		}
		if (isSRA) UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_SRVAGENT);
		context.finished(SERVER_MONITORING_PREPARATION_COMPLEXITY);
	}

	public synchronized void start(long startTime)
	{
		_iStatus = INITIALIZING;
		super.start(startTime);
		// The status must be INITIALIZING before the command is queued, so that observers polling
		// getStatus do not see IDLE while startup is running.
		_thr.sendCommand(new ControllerCommand(this));
	}

	public synchronized void start()
	{
		start(System.currentTimeMillis());
	}

	/*
	 * Builds the live user distribution map and the dataset providers for each engine
	 * 
	 */
	private synchronized void prepareDatabase(StartupContext context) throws Exception
	{
		context.workingOn(TextFactory.getText("LoadtestController.database_init"));
		int engines = _engine_manager.getPlaybackManager().getNumberOfMonitors();
		// Repeat limits are split across engines first, because both the live user map and the
		// per-engine configurations need the same split.
		int[][] repeats = VURepeatController.splitRepeats(engines, _result.getLoadProfile());
		_user_map = new LiveUserDistributionMap(engines, _profile, repeats);
		// The user map's status listeners are attached before any configuration is built.
		_user_map.attachTestStatusListeners();

		// One dataset provider is created for each engine, covering only the datasets the profile
		// references in the repository.
		ParameterSetProvider[] providers = ParameterSetProvider
				.createProviders(DataSetUsageLocator.findReferencedDatasets(_repo, _profile), engines);

		context.setParameterProviders(providers, repeats);
	}

	public void stop()
	{
		super.stop();
		_thr.abort();
	}

	public void endTest()
	{
		// Ending the test replaces any completion monitor with one that reports 100 percent and
		// has no source configuration. The running loop then works from this monitor on its next
		// check.
		_completion_monitor = new TestCompletionMonitor() {
			public int pollPercentComplete()
			{
				return 100;
			}

			public TestDurationConfiguration getSource()
			{
				return null;
			}
		};
		notify(new ProcessEvent(this, 2, 0));
	}

	public TestDurationConfiguration getTestDurationConfiguration()
	{
		if (_completion_monitor == null) {
			return null;
		} else {
			return _completion_monitor.getSource();
		}
	}

	public void halt()
	{
		_halted = true;
		// A running process is stopped outright. Otherwise the command thread is interrupted,
		// which wakes any sleep or wait it is blocked in.
		if (isActive()) {
			stop();
		} else {
			_thr.interrupt();
		}
	}

	public boolean isHalted()
	{
		return _halted;
	}

	public int getStatus()
	{
		return _iStatus;
	}

	static void sendFilesToEngine(Collection<FileMetaInfo> required_test_files, iPlaybackEngine engine, StartupContext context)
			throws IOException
	{
		
		// Asks the engine which of the required files it is missing.
		Collection<FileMetaInfo> filesToSend = engine.filterOutAvailableFiles(required_test_files);
		
		// nothing to do for the local engine when no files are missing
		if (filesToSend.isEmpty() && engine.getClass() == LocalPlaybackEngine.class) return;

		SerializableFile serializable;
		for (FileMetaInfo fileInfo : required_test_files) {
			// Missing files are streamed with a progress listener. Files the engine already has
			// are credited by their full length at once, so the progress total can still be
			// reached.
			if (filesToSend.contains(fileInfo)) {
				serializable = new SerializableFile(fileInfo._path);
				serializable.setListener(new SerializationProgressListener(context, null));
				engine.sendFile(serializable);
			} else {
				context.finished(fileInfo._length);
			}
		}
	}

	static class SerializationProgressListener implements FileInputProgressListener
	{
		public void bytesRead(int count, int total_read, long file_size)
		{
			// Each chunk of bytes read counts as finished work and triggers a fresh progress event
			// with this listener's message.
			_context.finished(count);
			_context.workingOn(_working_message);
		}

		public SerializationProgressListener(StartupContext context, String workingMessage)
		{
			super();
			_context = context;
			_working_message = workingMessage;
		}

		protected final StartupContext _context;
		public final String _working_message;
	}

	public void requestLiveMetricSubscriptionRefresh()
	{
		// The refresh is applied by the running loop on its next tick, not on the calling thread.
		_live_metric_subscription_refresh_requested.set(true);
	}

	public long getActiveUsers()
	{
		MetricSetDefinition setDef = _result.getDefinition().getTestSummaryDefinition();
		// Reads the total users metric from the last summary sample. The value is 0 until a first
		// sample exists.
		int indexActiveUsers = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
		ISample sample = _result.getMetricSetMap().getSet(setDef.getSetId()).getLastSample();
		if (sample == null) return 0;
		Object data = sample.getMetric(indexActiveUsers);
		return ((Integer)data).longValue();
	}
	
	private class AddUsersExecutor
	{
		private long _adjust_users_to;
		private long _finish_time;
		
		public AddUsersExecutor(long adjust_users_to, long finish_time)
		{
			// The target is capped at the user limit before any arithmetic. With a limit of 100, a
			// current 80 users and a target of 150, 20 users are added.
			_adjust_users_to = Math.min(LoadtestController.this.getUserLimit(), adjust_users_to);
			_finish_time = finish_time;
		}

		public void manageUsers()
		{
			long users_start = _user_map.getTotalUsers();
			long users_remaining = _adjust_users_to - users_start;

			// Only ever adds users. A target at or below the current total leaves the distribution
			// unchanged.
			if (users_remaining <= 0) return;// There are no new users to add
			if (_debug_users) Debug.log.out("distributeUsers(): trying to add " + users_remaining + " users, currently have " + _user_map.getTotalUsers());

			// If a user limit was set, don't exceed it.
			if (users_remaining + _user_map.getTotalUsers() > _iUserLimit) {
				users_remaining = _iUserLimit - _user_map.getTotalUsers();
				if (_debug_users) Debug.log.out("  new users limited by the user limit (" + _iUserLimit + "), adding " + users_remaining);
			}

			if (users_remaining == 0) return;

			if (_debug_users) {
				Debug.log.out("LoadtestController.distributeUsers() - initial user distribution: \r\n" + _user_map.toString());
			}

			// The configured distributor decides how many new users each engine and testcase cell
			// receives. Users it cannot place are reported as unaccounted.
			final UserDistributionResult distribution = _user_distributor.toUserDistributor().distributeUsers(
					new UserDistributionParameters(_user_map, (int) users_remaining));

			if (_debug_users)
				Debug.log.out("LoadtestController.distributeUsers() - distribution of new users: \r\n" + distribution._users_to_add.toString());

			// When no users exist yet, one user is taken out of the new distribution and started
			// on its own with a 1000 ms ramp, before the rest are sent.
			if (_user_map.getTotalUsers() == 0) {
				// Execute case where user distribution was blank before any users were distributed
				UserDistributionMap zero_distribution = new UserDistributionMap(_user_map.getNumEngines(), _user_map.getNumCases());
				int engine_index = 0;
				int case_index = 0;
				for (int c = 0; c < _user_map.getNumCases(); ++c) {
					for (int e = 0; e < _user_map.getNumEngines(); ++e) {
						// Picks a cell in the new distribution that receives at least one user, so
						// taking one user from it leaves that cell non-negative.
						if (distribution._users_to_add.getUsers(new EngineIndex(e), new TestcaseIndex(c)) > 0) {
							engine_index = e;
							case_index = c;
							break;
						}
					}
				}

				zero_distribution.addUsers(1, new EngineIndex(engine_index), new TestcaseIndex(case_index));
				distribution._users_to_add.addUsers(-1, new EngineIndex(engine_index), new TestcaseIndex(case_index));
				_engine_manager.addUsersToEngines(zero_distribution, 1000);
				_user_map.addUsers(zero_distribution);
			}

			// The remaining users ramp up over the time left until the bridge's deadline.
			_engine_manager.addUsersToEngines(distribution._users_to_add, _finish_time - System.currentTimeMillis());

			// The user map is updated only after the engines were told to add users, so
			// getCommittedUsers reflects users already handed out.
			_user_map.addUsers(distribution._users_to_add);

			if (_debug_users) Debug.log.out("LoadtestController.distributeUsers() - new user distribution: \r\n" + _user_map.toString());

			// Listeners learn that capacity ran out. The flag is true when this call started from
			// zero users. After a start from zero the listeners stay registered, otherwise each is
			// removed once notified.
			if (distribution._unaccounted_users > 0) {
				for (Iterator<CapacityLimitListener> i = _capacity_limit_listeners.iterator(); i.hasNext();) {
					i.next().capacityLimitReached(users_start == 0);
					if (users_start > 0) {
						i.remove();
					}
				}
			}
		}
	};

	public void addCapacityLimitListener(CapacityLimitListener listener)
	{
		_capacity_limit_listeners.add(listener);
	}

	public void setUserDistributor(UserDistributors distributor)
	{
		_user_distributor = distributor;
	}

	public UserDistributors getUserDistributor()
	{
		return _user_distributor;
	}

	public interface CapacityLimitListener
	{
		void capacityLimitReached(boolean isNoUserCapacity);
	}

	private EngineTestManager _engine_manager = null;
	private ServerTestManager _server_manager = null;
	private LoadProfile _profile;
	/**
	 * Volatile because the result is read by other threads, for example during shutdown in
	 * stopTest and in getActiveUsers.
	 */
	volatile LoadtestResult _result;
	private Repository _repo;
	private TestCompletionMonitor _completion_monitor = null;

	private LiveUserDistributionMap _user_map = null;

	private ILiveTestPlan _live_test_plan;

	private UserDistributors _user_distributor = UserDistributors.getCurrentUserDistributor();

	private CommandThread _thr = new CommandThread();

	/**
	 * Default used until setLoadProfile replaces it with the privilege limit.
	 */
	private long _iUserLimit = 100000;

	/**
	 * Takes one of IDLE, RUNNING, INITIALIZING or STOPPING. It is volatile so polling threads see
	 * changes made by the command thread.
	 */
	private volatile int _iStatus = IDLE;

	private volatile boolean _halted;

	/**
	 * Set by any thread and cleared by the running loop when it applies the refresh.
	 */
	private final AtomicBoolean _live_metric_subscription_refresh_requested = new AtomicBoolean();

	/**
	 * Static and shared by all instances, yet replaced with a new list on each setLoadtest.
	 */
	private static List<CapacityLimitListener> _capacity_limit_listeners = new ArrayList<CapacityLimitListener>();

	public static boolean _debug_users = DebugProperties.getDebugState("LoadtestController.add_users");

	private static final long serialVersionUID = 7281546508615612774L;
	
	private static LoadtestController INSTANCE = null;

	public static final int IDLE = 0;
	public static final int RUNNING = 1;
	public static final int INITIALIZING = 2;
	public static final int STOPPING = 3;
	

	/**
	 * The three fixed step weights add up to the 50 units that StartupContext starts with.
	 */
	static final long CERTIFICATE_KEY_INIT_COMPLEXITY = 10L;
	static final long SERVER_MONITORING_INIT_COMPLEXITY = 15L;
	static final long SERVER_MONITORING_PREPARATION_COMPLEXITY = 25L;

	/** Complexity in bytes for each engine. */
	private static final long ENGINE_BASE_INITIALIZATION_COMPLEXITY = 60000L;
}
