/*
 * Monitors a server through a remote agent: it checks the agent's version and idle state,
 * connects, pushes a counter selection, and pulls live samples on a daemon thread. Agent work such
 * as reloading definitions, preparing, starting and stopping a test, and pausing is queued as
 * commands that this thread drains before each sample wait, so those calls run in order on one
 * thread. Starting a test launches a second transporter that saves test samples and errors until
 * the agent has no more, then merges the agent's logs into the result. The shared agent connection
 * is cached under its own lock and dropped after remote failures.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.MonitorConfiguration;
import com.dalvinia.agent.ServerMonitorAgent;
import com.dalvinia.agent.server.AgentLogParser;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.agent.server.ServerError;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.SampleIdWrapper;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.RecordErrorEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.WrappedSampleSaveEvent;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadGroupController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class RemoteAgentServerMonitor extends ServerMonitor
{
   /**
    * Validation errors and a failed connection in the sample transporter's constructor propagate
    * out of this constructor, while a failure to push the counter configuration is only logged.
    */
   public RemoteAgentServerMonitor(RemoteAgentServerMonitorConfiguration configuration) throws RemoteException, NotBoundException, MonitorValidationException
   {
      super(configuration);

      _agent_address = configuration._address;

      // Runs before the transporter is built, so a wrong-version or busy agent rejects the monitor
      // before the transporter's constructor connects to the monitor agent.
      validateApplication(configuration);

      // The transporter's constructor calls getAgent, which caches the shared connection that
      // updateConfiguration then reuses below.
      _sampler = new SampleTransporter(_agent_address);

      try
      {
	 updateConfiguration(getAgent());
      }
      catch (Exception e)
      { Debug.log.out("RemoteAgentServerMonitor - ", e); }
   }

   /**
    * Records the agent's reported version on the configuration, then rejects the agent when that
    * version differs from the engine version, unless the system properties allow bypassing the
    * check; a matching or bypassed version still has to pass the idle check.
    */
   public static void validateApplication(RemoteAgentServerMonitorConfiguration configuration) throws RemoteException, NotBoundException, MonitorValidationException
   {
      IAgentApplication application_agent = configuration.getApplicationControl();

      SystemProperties props = SystemProperties.getInstance();
      Version engine_version = props.getEngineVersion();

      Version agent_version = new Version(AgentApplication.getVersion(application_agent));
      configuration.setVersion(agent_version);

      if (!engine_version.equals(agent_version) && !props.mayBypassServerAgentVersionCheck())
	 throw new MonitorValidationException(TextFactory.getText("MonitorValidationException.wrongversion",
								  new Object[] { engine_version.toString(),
								              agent_version.toString() }));
      validateApplicationIdle(application_agent);
   }

   /**
    * A busy agent makes validation fail with a localized message.
    */
   public static void validateApplicationIdle(IAgentApplication agent) throws RemoteException, MonitorValidationException
   {
      if (!agent.isIdle())
	 throw new MonitorValidationException(TextFactory.getText("MonitorValidationException.not_idle"));
   }

   @Override
   protected int disable()
   {
      // Clearing the field before interrupting makes the transporter's isActive false, so when the
      // interrupt breaks a blocking wait or sleep, the run loop exits instead of reconnecting.
      Thread transporter_thread = _active_transporter_thread;

      _active_transporter_thread = null;

      if (transporter_thread != null)
	 transporter_thread.interrupt();

      return super.disable();
   }

   /**
    * Runs on the transporter thread as a queued command. The definitions are fetched from the
    * agent before taking the model lock, so the remote call does not hold it; they are then
    * applied and the restamp index chosen under the lock.
    */
   protected void reloadDefinitions() throws RemoteException, NotBoundException
   {
      MetricSetDefinition definitions = getAgent().getConfiguration().getDefinitions();

      synchronized (getModelModificationLock())
      {
	 updateMetricDefinitions(_manager.getActiveService(), definitions.getDefinitionList(), definitions.getSetId());

	 // Only a configurable live service has its elapsed-time metric overwritten locally; -1 turns
	 // that off in retrieveSample.
	 if (_manager.getActiveService() instanceof ConfigurableLiveService)
	    _restamp_definition_index = definitions.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
	 else
	    _restamp_definition_index = -1;
      }
   }

   /**
    * The reload is deferred to the transporter thread, which runs it before its next sample wait.
    */
   protected void updateMetricDefinitions(LiveMetricService service)
   {
      //notify server-agent that we need new metric data.
      _sampler.queueCommand(new SampleTransporterCommand()
	 { public void execute() throws Exception { reloadDefinitions(); } });
   }

   /**
    * The controller is queued as an ordinary command, and the collector thread is started if
    * needed so the queued pause is actually executed.
    */
   protected void pauseSampleCollection(MonitorPauseController controller)
   {
      _sampler.queueCommand(controller);
      resumeSampleCollection();
   }

   protected void resumeSampleCollection()
   {
      Thread transporter_thread = _active_transporter_thread;

      // A thread that was cleared by disable or has finished is replaced; a live registered thread
      // is left running, so one transporter loop drains the queue.
      if ((transporter_thread == null) || !transporter_thread.isAlive())
      {
	 transporter_thread = new Thread(_manager.getThreadGroup(),
					 _sampler,
					 "Remote Agent (" + _configuration.getHost() + ") Sample Collector");

	 transporter_thread.setDaemon(true);

	 // Registered before start so the new thread's first isActive check already sees itself as the
	 // active transporter.
	 _active_transporter_thread = transporter_thread;

	 transporter_thread.start();
      }
   }

   @Override
   protected void prepareForTest(final ServerTestManager manager)
   {
      super.prepareForTest(manager);

      _sampler.queueCommand(new SampleTransporterCommand()
      {
	 public void execute() throws Exception
	 {
	    String test_name;
	    UUID test_id;
	    int metric_set_id;
	    Duration sampling_interval;

	    // Test details are copied under the model lock so the remote calls below run without
	    // holding it.
	    synchronized (getModelModificationLock())
	    {
	       LoadtestResult result = _manager.getActiveService().getTest();

	       test_name = result.getName();
	       test_id = result.getTestId();

	       metric_set_id = getCurrentDefinitions().getSetId();

	       sampling_interval = result.getLoadProfile().getSamplePeriodDuration();
	    }

	    IServerMonitorAgent agent = getAgent();

	    // The finally step drops the cached connection whether or not the attach succeeded, so the
	    // next getAgent opens a fresh one.
	    try
	    {
	       // Pushes the counter selection again before attaching, so the agent uses the current
	       // advanced-mode setting for this test.
	       updateConfiguration(agent);

	       boolean attached = agent.prepareForTest(test_name,
						       test_id,
						       metric_set_id,
						       sampling_interval);

	       // Only a successful attach marks the current definitions as not yet merged.
	       if (attached)
		  synchronized (getModelModificationLock())
		  { getCurrentDefinitions().setMergeCompleted(Boolean.FALSE); }
	    }
	    finally
	    { dropAgent(); }
	 }
      });
   }

   /**
    * Advanced mode requests the full counter list, otherwise only the license-independent list;
    * the configuration is also told to suppress counters the agent does not support.
    */
   private void updateConfiguration(IServerMonitorAgent agent) throws PerformanceMonitorException, IOException
   {
      List<PredefinedCounterDescriptor> requested;

      if (getAdvancedMode())
	 requested = PredefinedCounterDescriptor.COUNTERS;
      else
	 requested = PredefinedCounterDescriptor.LICENSE_INDEPENDENT_COUNTERS;

      MonitorConfiguration configuration = new MonitorConfiguration(getHostName());
      configuration.getCounters().addAll(requested);
      configuration.suppressUnsupportedCounters(true);

      agent.setConfiguration(configuration);
   }

   @Override
   protected void startTest()
   {
      _sampler.queueCommand(new SampleTransporterCommand()
      {
	 public void execute() throws Exception
	 {
	    long expected_elapsed_base;

	    synchronized (getModelModificationLock())
	    {
	       LoadtestResult result = _manager.getActiveService().getTest();
	       
	       expected_elapsed_base = result.getStartTime();
	    }

	    int expected_sample_id = getExpectedSampleId();

	    // The delay passed is the test's start time minus now: a start 2,000 ms ahead gives 2,000
	    // ms, and a start already past gives a negative duration. The agent's returned sample id
	    // goes with the expected id to elapsedTimeBaseReset.
	    int removal_sample_id = 
	       getAgent().startTestIn(expected_sample_id, new Duration(expected_elapsed_base - System.currentTimeMillis(),
							  Duration.Unit.MILLISECONDS));

            elapsedTimeBaseReset(expected_sample_id, removal_sample_id);

            //create the test data collector thread.
            final ServerTestManager test_manager = _manager.getTestManager();

            // The test collector runs on the test manager's thread factory and ends on its own
            // once the agent reports no more test samples, or once the test's threads have stopped
            // while no agent connection is held.
            Thread test_collector_thread = test_manager.getThreadFactory().newThread(new TestDataSampleTransporter(test_manager));
            test_collector_thread.setName("Server Agent Test Sample Transporter for " + getHostName());

            test_collector_thread.start();
         }
      });
   }

   @Override
   protected void stopTest()
   {
      //notify server-agent that we are done. No need to block on notify, but shouldn't
      //be allowed to execute reset/merge until notify completes. Block in a command thread.
      final Thread stopthread = new Thread(_manager.getThreadGroup(),
					   new AgentStopper(this), 
					   "Remote Agent (" + _configuration.getHost() + ") Stopper");

      stopthread.setPriority(Thread.MIN_PRIORITY + 1);
      stopthread.setDaemon(true);

      stopthread.start();

      // Joining inside a command blocks the transporter thread, so live sampling as well as later
      // commands wait until the agent stop has finished.
      _sampler.queueCommand(new SampleTransporterCommand() 
	 { public void execute() throws Exception { stopthread.join(); } });
   }

   /**
    * Beyond the base checks, a test may not start while the test's pause controller still sits in
    * the command queue, that is, before the transporter has executed that pause; membership uses
    * equals.
    */
   public boolean isReadyToStartTest()
   {
      if (!super.isReadyToStartTest())
         return false;

      ServerTestManager manager = _manager.getTestManager();

      MonitorPauseController test_pause_controller = null;

      if (manager != null)
	 test_pause_controller = manager.getPauseController();

      return test_pause_controller == null || !_sampler.hasCommandQueued(test_pause_controller);
   }

   protected void saveLastSample(Long elapsed) { /* noop */ }

   /**
    * Read by the transporter inside the model lock, the same lock under which reloadDefinitions
    * writes it.
    */
   int getRestampDefinitionIndex() { return _restamp_definition_index; }

   /**
    * Connects lazily: the cached connection is reused until dropAgent or a remote error clears it,
    * and the lock keeps concurrent callers from opening two connections.
    */
   IServerMonitorAgent getAgent() throws RemoteException, NotBoundException
   {
      synchronized (_agent_access_lock)
      {
	 if (_agent == null)
	    _agent = ServerMonitorAgent.getMonitorAgent(getRemoteAgentConfiguration());

	 return _agent;
      }
   }

   /**
    * Returns the cached connection, possibly null, without connecting.
    */
   IServerMonitorAgent peekAgent()
   {
      synchronized (_agent_access_lock)
      { return _agent; }
   }

   void dropAgent()
   {
      synchronized (_agent_access_lock)
      { _agent = null; }
   }

   @Override
   protected boolean handleError(Exception e)
   {
      boolean disable = super.handleError(e);

      synchronized (_agent_access_lock)
      {
	 //after a remote failure, drop the agent so the next access reconnects.
	 if (e instanceof RemoteException)
	    _agent = null;
      }

      return disable;
   }

   public boolean getAdvancedMode()
   { return getRemoteAgentConfiguration().getAdvancedMode(); }

   RemoteAgentServerMonitorConfiguration getRemoteAgentConfiguration()
   { return (RemoteAgentServerMonitorConfiguration) _configuration; }

   /**
    * Identifies the one thread allowed to run the live transporter loop; volatile because disable
    * and resumeSampleCollection write it from other threads while the loop reads it on each pass.
    */
   volatile Thread _active_transporter_thread = null;

   /**
    * Index of the elapsed-time metric to overwrite in live samples, or -1 when none is
    * overwritten.
    */
   private int _restamp_definition_index = -1;

   final SampleTransporter _sampler;

   /**
    * Shared cached connection guarded by _agent_access_lock; each transporter keeps its own copy
    * in BaseSampleTransporter._agent.
    */
   private IServerMonitorAgent _agent = null;

   final InetSocketAddress _agent_address;

   private final Object _agent_access_lock = new Object();

   /**
    * Work that must run on the live transporter thread; a failing command stays at the head of the
    * queue unless it was treated as fatal.
    */
   interface SampleTransporterCommand
   { public void execute() throws Exception; }

   private class SampleTransporter extends BaseSampleTransporter
   {
      /**
       * Connecting here makes monitor creation fail when the agent cannot be reached.
       */
      SampleTransporter(InetSocketAddress _agent_address) throws RemoteException, NotBoundException
      { checkAgent(); }

      /**
       * Only the registered thread keeps looping; disable or a replacement thread makes an older
       * thread stop at its next check.
       */
      protected boolean isActive()
      { return (_active_transporter_thread == Thread.currentThread()); }

      /**
       * Commands run first so that a definition reload or pause they perform is reflected in the
       * expected sample id and restamp index read next.
       */
      protected void performTransport() throws Exception
      {
	 executeCommands();

	 refreshExpectedParameters();

	 retrieveSample();
      }

      /**
       * Compares with the values seen on the previous pass and, when either changed and restamping
       * is on, takes the test's start time as the new base. The new values are stored outside the
       * lock because only this transporter thread uses them.
       */
      private void refreshExpectedParameters()
      {
	 int next_sample_id, restamp_di;

	 synchronized (getModelModificationLock())
	 {
	    next_sample_id = getExpectedSampleId();
	    restamp_di = getRestampDefinitionIndex();

	    if ((next_sample_id != _expected_sample_id) ||
		(restamp_di != _restamp_sample_definition_index))
	    {
	       if (restamp_di >= 0)
	       {
		  LoadtestResult result = _manager.getActiveService().getTest();
		  _restamp_from_time = result.getStartTime();
	       }
	    }
	 }

	 _expected_sample_id = next_sample_id;
	 _restamp_sample_definition_index = restamp_di;
      }

      /**
       * Blocks on the connection copied by checkAgent for the sample with the expected id. When
       * restamping, the elapsed-time metric becomes milliseconds since the test start: a start at
       * 1,000,000 and a current time of 1,030,000 give 30,000. A null sample is still passed to
       * receivedSample.
       */
      private void retrieveSample() throws RemoteException, InterruptedException, PerformanceMonitorException
      {
	 try
	 {
	    ISample sample = _agent.waitForNextLiveSample(_expected_sample_id);

	    if ((sample != null) && (_restamp_sample_definition_index >= 0))
	       sample.setMetric(_restamp_sample_definition_index,
				System.currentTimeMillis() - _restamp_from_time);

	    receivedSample(sample, _expected_sample_id);
	 }
	 catch (SampleDefinitionChangedException e)
	 {
	    // A changed definition set queues a reload that the next pass runs before waiting again;
	    // if the expected id moved meanwhile, the exception is dropped without a reload.
	    if (_expected_sample_id == getExpectedSampleId())
	    {
	       //didn't just get interrupted with a pause
	       updateMetricDefinitions(null);
	    }
	 }
      }

      /**
       * The deque is unbounded and thread-safe, so other threads append while the transporter
       * thread polls.
       */
      public void queueCommand(SampleTransporterCommand command)
      { _commands.addLast(command); }

      private SampleTransporterCommand pollNextCommand()
      { return _commands.poll(); }

      public boolean hasCommandQueued(SampleTransporterCommand command)
      { return _commands.contains(command);	 }

      /**
       * Drains the queue in FIFO order until poll returns null. A failing command ends the drain
       * and is put back at the head, so it retries first on the next pass, ahead of later
       * commands. A runtime exception on an unsealed manager instead force-disables the
       * configuration and, if that works, the command is logged and dropped. The exception is
       * always rethrown for the run loop to report.
       */
      private void executeCommands() throws Exception
      {
	 SampleTransporterCommand command;

	 while ((command = pollNextCommand()) != null)
	 {
	    try
	    { command.execute(); }
	    catch (Exception e)
	    {
	       boolean serious = false;

	       if (e instanceof RuntimeException)
	       {
		  ServerMonitorManager manager;

		  synchronized (RemoteAgentServerMonitor.this)
		  { manager = RemoteAgentServerMonitor.this._manager; }

		  //error type may be considered "serious".
		  if (!manager.isSealed())
		  {
		     try
		     {
			//try to disable settings used by this monitor 
			//which _may_ avoid future occurence of the same error.
			RemoteAgentServerMonitor.this._configuration.forceDisabled();

			serious = true;
		     }
		     catch (IllegalStateException force_disable_error)
		     { /* configuration could be locked already */ }
		  }
	       }

	       if (serious)
		  Debug.log.out("RemoteAgentServerMonitor" + ": fatal exception encountered during command " + command, e);
	       else
		  _commands.addFirst(command);

	       throw e;
	    }
	 }
      }

      private final BlockingDeque<SampleTransporterCommand> _commands
	 = new LinkedBlockingDeque<SampleTransporterCommand>();

      private int _expected_sample_id = -1;
      private int _restamp_sample_definition_index = -1;
      private long _restamp_from_time = 0;
   }

   /**
    * Each pass discards the previous connection, takes the shared one again and runs one transport
    * step. A connection failure is reported and retried after 5 seconds. An interrupt from a sleep
    * or a blocking agent wait is reported and logged, then the loop re-checks isActive.
    */
   abstract class BaseSampleTransporter implements Runnable
   {
      protected abstract boolean isActive();
      protected abstract void performTransport() throws Exception;

      /**
       * Copies the shared connection, which getAgent reopens if dropAgent or a remote error
       * cleared it.
       */
      protected void checkAgent() throws RemoteException, NotBoundException
      { _agent = getAgent(); }

      public void run()
      {
	 while (isActive())
	 {
	    boolean reestablished_connection = false;

	    try
	    {
	       // True when the previous pass failed to connect, or on the test transporter's first
	       // pass, since its constructor does not connect; a transport failure then pauses 200 ms.
	       reestablished_connection = (_agent == null);

	       _agent = null; //dispose of bad connection

	       try
	       { checkAgent(); }
	       catch (Exception connect_exception)
	       {
		  //report the error and wait before trying to reconnect.
		  handleError(connect_exception);

		  Thread.sleep(5 * 1000);

		  continue;
	       }

	       try
	       { performTransport(); }
	       catch (Exception transport_exception)
	       {
		  handleError(transport_exception);

		  //avoid spinning when the transport fails right after connecting.
		  if (reestablished_connection)
		     Thread.sleep(200);
	       }
	    }
	    catch (InterruptedException e)
	    {
	       handleError(e);

	       Debug.log.out("RemoteAgentSampleTransporter : interrupted during agent reset delay", e);
	    }
	 }
      }

      protected boolean handleError(Exception e)
      { return RemoteAgentServerMonitor.this.handleError(e); }

      /**
       * Set only by checkAgent and cleared at the start of each pass, so it stays null after a
       * failed connection attempt.
       */
      protected IServerMonitorAgent _agent = null;
   }

   private class TestDataSampleTransporter extends BaseSampleTransporter
   {
      /**
       * Captures the thread group controller and the test's metric set map, throwing
       * NullPointerException if either is missing, and fixes the sample id passed to every
       * waitForNextTestSample call.
       */
      TestDataSampleTransporter(ServerTestManager manager)
      {
         //used to tell when the test's threads have stopped.
         _controller = manager.getThreadGroupController();

	 synchronized (getModelModificationLock())
	 { _target_map = manager.getTestResult().getMetricSetMap(); }

	 if (_controller == null | _target_map == null)
	    throw new NullPointerException();

	 _sample_id = getExpectedSampleId();
      }

      /**
       * Keeps running until the agent reports no more samples; once the test's threads have
       * stopped, it continues only while a connection is held, so a lost agent then ends
       * collection.
       */
      protected boolean isActive()
      { return !_done && ((_agent != null) || !_controller.isStopped()); }

      /**
       * A null result ends collection, samples are scheduled for a deep save into the test's map,
       * and agent errors are recorded; any other type becomes a RemoteException, which through
       * handleError also drops the shared connection.
       */
      protected void performTransport() throws RemoteException, InterruptedException
      {
	 //get the next result.
	 Object result = _agent.waitForNextTestSample(_sample_id);

	 if (result == null)
	    _done = true;
	 else if (result instanceof SampleIdWrapper)
	 {
	    //save the sample into the test's metrics.
	    MetricStorageService.schedule(new WrappedSampleSaveEvent(SaveSchedulingPriority.DEEP_SAVE,
								     (SampleIdWrapper) result,
								     _target_map));
	 }
	 else if (result instanceof PlaybackError)
	 {
	    //report error returned by the agent.
	    recordError((PlaybackError) result);
	 }
	 else //Unexpected result type.
	    throw new RemoteException("Agent returned incompatible result type: " +

				      result.getClass().getName());
      }

      /**
       * When the base handling disables the monitor, a communication error naming the host is also
       * added to the test's errors.
       */
      protected boolean handleError(Exception e)
      {
	 boolean disable = super.handleError(e);

	 if (disable)
	    generateError(e, TextFactory.getText("RemoteAgentServerMonitorConfiguration.communication_error",
						 new Object[] { _configuration.getHost() }));

	 return disable;
      }

      /**
       * Elapsed time is now minus the test's start time, e.g. 10,000 ms for a test started ten
       * seconds ago, stored with the current metric set id and host.
       */
      private void generateError(Exception exception, String problem)
      {
	 //report the problem as a server error.
	 long elapsed_time;
	 int metric_set_id;

	 synchronized (getModelModificationLock())
	 {
	    LoadtestResult result = _manager.getActiveService().getTest();
	    elapsed_time = System.currentTimeMillis() - result.getStartTime();
	    metric_set_id = getCurrentDefinitions().getSetId();
	 }

	 ServerError server_error = new ServerError(elapsed_time, problem, metric_set_id, _configuration.getHost());
	 server_error.setException(exception);

	 recordError(server_error);
      }

      private void recordError(PlaybackError error)
      {
	 MetricStorageService.schedule(new RecordErrorEvent(SaveSchedulingPriority.DEEP_SAVE,
							    error,
							    _manager.getActiveService()));
      }

      /**
       * Runs once after the collection loop ends: takes a fresh connection, merges this test's
       * performance log, then attaches the diagnostic log. Remote, parse and binding failures
       * become server errors; RemoteException is an IOException, so its catch must come first.
       * When no performance log was merged, including on those failures, the configuration is set
       * to terminate when the test completes; a diagnostic failure after a successful merge does
       * not trigger this.
       */
      private void mergeResults()
      {
	 String test_server = _configuration.getHost();

	 boolean logs_received = false;

	 try
	 {
	    checkAgent();

	    IAgentApplication application_agent = 
	       getRemoteAgentConfiguration().getApplicationControl();

	    logs_received = mergePerformanceLog(application_agent);

	    collectDiagnosticLog(application_agent);
	 }
	 catch (RemoteException e)
	 { /*assume connection lost.*/
	    generateError(e, TextFactory.getText("RemoteAgentServerMonitorConfiguration.error_retrieve_log",
						 new Object[] { test_server }));
	 }
	 catch (IOException e)
	 { /* problems parsing agent's log*/
	    generateError(e, TextFactory.getText("RemoteAgentServerMonitorConfiguration.error_parse_log",
						 new Object[] { test_server }));
	 }
	 catch (NotBoundException e)
	 { /* app agent connectivity problem.*/
	    generateError(e, TextFactory.getText("RemoteAgentServerMonitorConfiguration.error_retrieve_log",
						 new Object[] { test_server }));
	 }
	 
	 if (!logs_received)
	    FailedConfigurationTerminator.terminateWhenTestComplete(_configuration);
      }

      /**
       * Returns true after merging the first log whose test id matches the active test; with no
       * match it sets a last error and returns false. getAvailableLogs sits outside the try, so
       * only merge failures are logged here before being rethrown.
       */
      private boolean mergePerformanceLog(IAgentApplication application_agent) throws IOException
      {
	 Collection<LogFileDescription> seq_descriptions = _agent.getAvailableLogs();

	 LoadtestResult result;

	 synchronized (getModelModificationLock())
	 { result = _manager.getActiveService().getTest(); }

	 try
	 {
	    //find this test's log and merge it
	    for (LogFileDescription description : seq_descriptions)
	    {
	       if (result.getTestId().equals(description._test_id))
	       {
		  mergeResultsFrom(description, result, application_agent);
		    
		  return true;
	       }
	    }// end for

	    //no log found for this test, nothing to merge
	    Debug.log.out("RemoteAgentServerMonitor - Couldn't find a log to merge for this server.");

	    setLastError(TextFactory.getText("RemoteAgentServerMonitorConfiguration.no_log"));

	    return false;
	 }
	 catch (IOException e)
	 {
	    Debug.log.out("RemoteAgentServerMonitor - error while merging test results", e);

	    throw e;
	 }
      }

      private void collectDiagnosticLog(IAgentApplication application_agent) throws IOException
      {
	 // The capture is capped by the configured size limit; a null block means there is nothing to
	 // attach.
	 DataBlock captured_log = 
	    application_agent.collectDiagnosticLog(SystemProperties.getInstance().getServerAgentLogSizeCaptureLimit());

	 if (captured_log == null)
	    return;

	 ServerMetricDefinition definition;

	 synchronized (MetricStorageService.getModificationLock())
	 { definition = getCurrentDefinitions(); }

	 definition.setLogFile(captured_log);

	 // After the block is stored on the current definition, the agent's diagnostic log is reset
	 // with the captured input length.
	 application_agent.resetDiagnosticLog(captured_log.getInputLength());
      }

      /**
       * The remote log is deleted only after parsing succeeds, so a parse failure leaves it on the
       * agent; local temporary files are removed either way.
       */
      private void mergeResultsFrom(LogFileDescription description,
				    LoadtestResult result,
				    IAgentApplication application_agent)
	 throws IOException
      {
	 SerializableFile serializable_file = 
	    application_agent.downloadFile(description.getRemoteFileLocation());

	 try
	 {
	    new AgentLogParser(serializable_file.getFile(), result).parse();

	    //safe to remove log now since data merged.
	    application_agent.deleteFiles(Collections.singleton(description.getRemoteFileLocation()));
	 }
	 finally
	 { serializable_file.cleanupTemporaryFiles(); }
      }

      /**
       * Merging runs on this thread after the loop, whether it ended by completion or by losing
       * the agent after the test stopped.
       */
      public void run()
      {
	 super.run();

	 mergeResults();
      }

      //set once the agent has no more test samples.
      private boolean _done = false;

      private final ThreadGroupController _controller;

      /**
       * Metric set map of the test result that saved samples go into.
       */
      private final MetricSetMap _target_map;

      /**
       * Expected sample id captured at construction and sent with each test-sample wait.
       */
      private final int _sample_id;
   }// end class TestDataSampleTransporter
}
