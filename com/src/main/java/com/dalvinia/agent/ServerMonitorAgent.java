/*
 * Runs a console process that collects the local machine's performance counters and serves them to
 * remote callers over RMI. main creates an RMI registry, builds the single agent (which restores
 * or defaults its counter setup), binds it with its application-control object, broadcasts an
 * announcement and then reads commands from standard input. Remote callers read live samples from
 * the always-running live monitor, or run a test: prepareForTest copies the live monitor into a
 * test context held in _test_collector, startTestIn times the start, and stopTest tears it down.
 * While that context is set, configuration changes are refused, and on Windows the process
 * priority stays raised. Static lookup helpers let other processes reach a remote agent's
 * registry.
 */
package com.dalvinia.agent;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.EngineClientSocketFactory;
import com.aldelix.trainer.server.EngineServerSocketFactory;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.commands.CommandProcessor;
import com.dalvinia.agent.commands.CommandSet;
import com.dalvinia.agent.server.AgentCacheFile;
import com.dalvinia.agent.server.CountersCommand;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.agent.server.StartLogCommand;
import com.dalvinia.agent.server.StopLogCommand;
import com.dalvinia.agent.server.TestCollectionContext;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.filing.FilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledMonitor;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SampleDefinitionChangedException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.process.PriorityClass;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.util.Duration;
import com.dalvinia.util.SerializationUtils;
import com.dalvinia.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import jtools.license.EngineLicenseMonitor;
import jtools.license.LicenseMonitorMemento;

/**
 * ServerMonitorAgent provides serverside counter collection during PeltaNor load tests.
 */
public class ServerMonitorAgent extends UnicastRemoteObject
                                implements IServerMonitorAgent
{
    /**
     * Non-null only from a successful prepareForTest until the matching stopTest. It is volatile
     * because several methods read it without locking, and each copies it to a local first so a
     * concurrent stopTest setting it to null cannot strike between the null check and the use.
     */
    private volatile TestCollectionContext _test_collector = null;
    private final AgentApplication _application_control;
    private final iSystem _system;
    /**
     * Starts as the local host name and is replaced by the host name of each configuration applied
     * through setConfiguration. It is written into saved configurations and into each test
     * context.
     */
    private volatile String _hostname;

    /**
     * Only initializeRemoteAgents calls this constructor, after the RMI hostname property is
     * settled, so the export below advertises that address.
     */
    private ServerMonitorAgent(final int port,
                               final EngineClientSocketFactory factory,
                               final EngineClientSocketFactory registryClientFactory)
                throws IOException, UnsupportedPlatformException
    {
        // Exports this object on the given port with the given client factory and the shared
        // server factory, which the static initializer has already set up.
        super(port, factory, LOCAL_MONITOR_SERVER_FACTORY);
        _application_control = AgentApplication.getLocalInstance();
        _system = SystemFactory.getInstance().getSystem();
        // A system that offers no local performance monitor is rejected here, before INSTANCE is
        // assigned, so peekInstance stays null for a failed construction.
        _live_monitor = _system.getLocalPerformanceMonitor();
        if (_live_monitor == null)
            throw new UnsupportedPlatformException();
        // The live monitor runs at background priority 4, while test replicas get 10 in
        // prepareForTest.
        _live_monitor.setBackgroundThreadPriority(4);
        _hostname = SystemFactory.getInstance().getSystem().getLocalHostname();
        _local_client_socket_factory = factory;
        // Set last, so peekInstance only ever returns an agent whose monitor passed the check
        // above.
        INSTANCE = this;
    }

    /**
     * Does not wait for a collection: it builds a sample from whatever the live monitor last
     * gathered. It throws if the definition id no longer matches the monitor's definitions.
     */
    public ISample peekLastSample(int sample_def_id) throws SampleDefinitionChangedException
    {
        return _live_monitor.createSample(sample_def_id);
    }

    /**
     * Always-running monitor. setConfiguration and restoreConfiguration shape it, and each test
     * starts from a replicate() of it, so a test collects the same counters that are live at that
     * moment.
     */
    private final SystemPerformanceMonitor<?> _live_monitor;

    /**
     * Waits for a new sample to be provided by a {@link SystemPerformanceMonitor}.
     *
     * <p>Waiting is achieved by registering a {@link DataCollectionListener} on the provided
     * {@link SystemPerformanceMonitor} and removing it again once a sample or an error has arrived.</p>
     *
     * @param monitor
     *      The monitor to add a {@link DataCollectionListener} to in order to wait for the next sample.
     *
     * @param definition_id
     *      The ID corresponding to the requested sample definition.
     *
     * @return
     *      The sample created by the monitor after its next collection.
     *
     * @exception InterruptedException
     *      If the current thread is interrupted.
     *
     * @exception PerformanceMonitorException
     *      If the sample definition is invalid or an error occurred during the collection of the performance data.
     */
    static ISample waitForNextSampleFrom(final SystemPerformanceMonitor<?> monitor, final int definition_id)
                                                            throws InterruptedException, PerformanceMonitorException
    {
        // An invalid definition id is reported here, before any listener is registered, instead of
        // while waiting.
        monitor.checkSampleDefinition(definition_id);
        final DelayedDataCollector collector = new DelayedDataCollector(definition_id);
        // The listener must be in place before waiting, so that the monitor's next collection or
        // failure wakes awaitSample.
        monitor.addListenerIfRunning(collector);
        try
        {
            return collector.awaitSample();
        }
        finally
        {
            // Runs on success, on collection failure and on interruption alike, so a one-shot
            // collector is never left attached to the monitor.
            monitor.removeDataCollectionListener(collector);
        }
    }

    @Override
    public ISample waitForNextLiveSample(final int definition_id)	throws InterruptedException, PerformanceMonitorException
    {
        return waitForNextSampleFrom(_live_monitor, definition_id);
    }

    /**
     * Returns null when no test is active. Otherwise the test context does the waiting for the
     * given definition.
     */
    @Override
    public Object waitForNextTestSample(int definition_id) throws InterruptedException
    {
        Object result = null;
        final TestCollectionContext collector = _test_collector;
        if (collector != null)
            result = collector.awaitNextSample(definition_id);
        return result;
    }

    /**
	 * Attempts to configure this instance using the last-saved settings.
	 *
	 * @throws PerformanceMonitorException
	 */
    private void restoreConfiguration() throws PerformanceMonitorException
    {
        // A saved configuration that exists and deserializes is applied through setConfiguration,
        // which validates it and saves it again. Any failure, such as a corrupt file, is logged
        // and falls through to the predefined counters. The sample interval from system properties
        // is set only on that default path.
        final File f = getConfigFile();
        if (f.exists())
        {
            try
            {
                setConfiguration((MonitorConfiguration)SerializationUtils.deserialize(f,
                                                                                      MonitorConfiguration.class.getClassLoader()
                ));
                return;
            }
            catch (final Exception e)
            {
                Debug.log.out("Unable to restore last server monitoring agent configuration", //$NON-NLS-1$
                          e);
            }
        }
        detectAndConfigureDefaultCounters();
        _live_monitor.setSampleCollectionInterval(SystemProperties.getInstance().getTestStatsSamplePeriod());
    }

    /**
     * Synchronized with setConfiguration, prepareForTest and stopTest, so a test cannot start
     * halfway through a refresh. It returns false and changes nothing while a test holds the
     * agent.
     */
    public synchronized boolean refreshCounters() throws PerformanceMonitorException
    {
        if (_test_collector == null)
        {
            detectAndConfigureDefaultCounters();
            return true;
        }
        // Testing is in progress.
        return false;
    }

    /**
     * Activates the predefined counters on the live monitor.
     *
     * @throws PerformanceMonitorException
     *      If an error was encountered while configuring the new counters.
     */
    private void detectAndConfigureDefaultCounters() throws PerformanceMonitorException
    {
        // A fresh copy of the predefined counter list is passed, so the shared constant collection
        // itself is never handed to the monitor.
        final ArrayList sample_defs = new ArrayList<>(PredefinedCounterDescriptor.COUNTERS);
        _live_monitor.setActiveCounters(sample_defs, true);
    }

    /**
     * Refused with IllegalStateException while a test is active. Otherwise the configuration
     * builds its definitions and is applied to the live monitor, whose returned count is passed
     * back. Then its host name is adopted and the configuration is saved. A save failure is only
     * logged, so the caller still gets the count and the live monitor keeps the new setup even
     * though the next restart will not see it.
     */
    @Override
    public synchronized int setConfiguration(final MonitorConfiguration config) throws IOException,
                                                                                       PerformanceMonitorException
    {
        if (_test_collector != null)
            throw new IllegalStateException("Cannot change configuration while a test is in progress");
        config.configureDefinitions();
        final int event_count = config.applyTo(_live_monitor);
        _hostname = config.getHostName();
        try
        {
            SerializationUtils.serializeToFile(config, getConfigFile());
        }
        catch (final IOException e)
        {
            Debug.log.out(TextFactory.getText("console.ServerAgent.monitor_config_save_error", //$NON-NLS-1$
                                              new Object[]
                                              {e.getLocalizedMessage()}
                                              ),
                          e);
        }
        return event_count;
    }

    /**
     * Builds a new snapshot from the current host name and live monitor on every call, without
     * taking the lock.
     */
    @Override
    public MonitorConfiguration getConfiguration()
    {
        return new MonitorConfiguration(_hostname, _live_monitor);
    }

    /**
     * Calling this again with the active test's id does no new work and just reports whether that
     * test is caching, while any other id during a test throws. A new test replicates the live
     * monitor, publishes the context, tries to create its cache file and marks the application
     * non-idle. The return value is true only if the cache file was created, because a failure
     * there is logged and the test still runs without logging.
     */
    @Override
    public synchronized boolean prepareForTest(final String test_name,
                                               final java.util.UUID test_id,
                                               final int metric_set_id,
                                               final Duration sample_collection_interval) throws PerformanceMonitorException
    {
        TestCollectionContext collector = _test_collector;
        if (collector != null)
        {
            if (Utils.equal(test_id, collector.getTestId()))
                return collector.isCaching();
            throw new IllegalStateException("test already in progress");
        }
        SystemPerformanceMonitor<?> monitor = _live_monitor.replicate();
        boolean architecture_applied = false;
        try
        {
            monitor.setSampleCollectionInterval(sample_collection_interval);
            monitor.setBackgroundThreadPriority(10);
            collector = new TestCollectionContext(monitor, test_id, metric_set_id, _hostname);
            // Published before the cache file exists, so getAvailableLogs, which skips the active
            // test's file, never lists the file being written.
            _test_collector = collector;
            // The client socket timeout becomes three sample intervals. For example, a 2-second
            // interval gives 3 × 2000 = 6000 ms.
            _local_client_socket_factory.setSocketTimeoutMs(3 * (int)sample_collection_interval.toMilliSeconds());
            boolean logging_in_progress = false;
            try
            {
                collector.createCacheFile(test_name,
                                          new MonitorConfiguration(_hostname, monitor)
                );
                logging_in_progress = true;
            }
            catch (final IOException e)
            {
                Debug.log.out(TextFactory.getText("console.ServerAgent.logging_initialization_failed"), //$NON-NLS-1$
                          e);
            }
            _application_control.requestNonIdle(this);
            // Set only after requestNonIdle returns, so any exception up to that point takes the
            // cleanup branch in finally.
            architecture_applied = true;
            return logging_in_progress;
        }
        finally
        {
            if (!architecture_applied)
            {
                // Failed to lock in test. Cleanup.
                _test_collector = null;
                // Undoes the half-started test: the context is cleared and the replica, or its
                // whole pool, is closed.
                closeMonitor(monitor);
            }
            else
            {
                promoteApplicationPriority();
            }
        }
    }


    /**
     * @return
     *      {@code true} if the priority was boosted, {@code false} if the call had no effect due to the
     *      priority already having been boosted or not supported.
     */
    private boolean promoteApplicationPriority()
    {
        // On non-Windows systems priority is left alone and false is returned.
        if (!(_system instanceof WindowsSystem))
            return false;
        final WindowsProcess wp = ((WindowsSystem)_system).getCurrentProcess();
        try
        {
            //noinspection ObjectEquality
            if (_previous_agent_priority.compareAndSet(null, wp.getPriorityClass()))
            {
                // If raising the priority throws, the original priority is still stored, so a
                // later restore still writes it back.
                wp.setPriorityClass(PriorityClass.HIGH_PRIORITY_CLASS);
                return true;
            }
        }
        catch (final IOException e)
        {
            Debug.log.out("ServerMonitorAgent.promoteApplicationPriority() - unable to adjust process priority", //$NON-NLS-1$
                          e);
        }
        return false;
    }

    /**
     * @return
     *      {@code true} if the priority was restored, {@code false} if the call had no effect due to the
     *      priority already having been restored or not supported.
     */
    private boolean restoreApplicationPriority()
    {
        if (!(_system instanceof WindowsSystem))
            return false;
        // getAndSet(null) takes and clears the stored priority in one step, so only one restore
        // acts and later calls return false. If the write below fails, the value is already
        // cleared and is not retried.
        final PriorityClass previous_priority = _previous_agent_priority.getAndSet(null);
        if (previous_priority == null)
            return false;
        final WindowsProcess wp = ((WindowsSystem)_system).getCurrentProcess();
        try
        {
            wp.setPriorityClass(previous_priority);
            return true;
        }
        catch (final IOException e)
        {
            Debug.log.out("ServerMonitorAgent.restoreApplicationPriority() - unable to adjust process priority", //$NON-NLS-1$
                          e);
            return false;
        }
    }

    /**
     * A pooled replica is closed by closing its pool instead of the single monitor.
     * prepareForTest's cleanup and stopTest both use this.
     */
    static void closeMonitor(final SystemPerformanceMonitor<?> monitor) throws PerformanceMonitorException
    {
        if (monitor instanceof PooledMonitor)
        {
            ((PooledMonitor)monitor).getPool().close();
        }
        else
        {
            monitor.close();
        }
    }

    /**
     * Not synchronized. The live monitor's counters are reset to start after the delay, and the
     * same delay goes to the test context if there is one. The returned count comes from the live
     * monitor even when no test is active.
     */
    @Override
    public int startTestIn(final int sample_id, Duration delay)
    {
        final int count = _live_monitor.resetCountersToStartIn(sample_id, delay);
        final TestCollectionContext collector = _test_collector;
        if (collector != null)
            collector.startTestIn(delay);
        return count;
    }

    /**
     * Returns null when no test is active, FALSE when the active test's id is not among ids, and
     * TRUE once it has been stopped.
     */
    @Override
    public synchronized Boolean stopTest(final Collection<UUID> ids) throws PerformanceMonitorException
    {
        final TestCollectionContext collector = _test_collector;
        if (collector == null)
            return null;
        if (!ids.contains(collector.getTestId()))
            return Boolean.FALSE;

        // this test is for us. Stop collection.
        _test_collector = null;
        _application_control.releaseNonIdle(this);
        collector.stopTest();
        Debug.log.out(TextFactory.getText("console.ServerAgent.stopped_message")); //$NON-NLS-1$
        // Closed only after collector.stopTest, so the context is done with the monitor before the
        // monitor goes away.
        closeMonitor(collector.getMonitor());
        restoreApplicationPriority();
        printReadyWaitingMessage();

        return Boolean.TRUE;
    }

    /**
     * Returns null while idle.
     */
    public UUID getActiveTestId()
    {
        UUID active_test_id = null;
        final TestCollectionContext test_collector = _test_collector;
        if (test_collector != null)
            active_test_id = test_collector.getTestId();
        return active_test_id;
    }

    /**
     * Lists the .dat files in the agent log directory and reads a description from each. When the
     * directory is missing or unreadable, File.list returns null and an empty list is returned.
     * Files whose description is null, and the active test's own file, are left out. A file that
     * fails to read is logged and skipped, so one bad file does not fail the whole call.
     */
    @Override
    public Collection<LogFileDescription> getAvailableLogs() throws RemoteException
    {
        SimpleFilePath log_base_path = getAgentLoggingPath();
        java.io.File log_base_dir = log_base_path.getFile();
        String[] file_names = log_base_dir.list(new SuffixFilter(".dat")); //$NON-NLS-1$
        if (file_names == null)
            return Collections.emptyList();
        Collection<LogFileDescription> log_descriptions = new ArrayList<LogFileDescription>(file_names.length);
        for (String file_name : file_names)
        {
            LogFileDescription description;
            try
            {
                description = AgentCacheFile.readDescription(new FilePath(log_base_path, file_name));
                if (description != null)
                {
                    // Read again for each file, because a test may start or stop while the loop
                    // runs.
                    TestCollectionContext test_collector = _test_collector;
                    if (test_collector == null || !Utils.equal(test_collector.getTestId(), description.getTestId()))
                    {
                        log_descriptions.add(description);
                    }
                }
            }
            catch (IOException ex)
            {
                Debug.log.out("ServerMonitorAgent: unable to read file in log directory", ex); //$NON-NLS-1$
            }
        }
        return log_descriptions;
    }

    /**
     * The agent log path property wins when set. Otherwise the path is AgentLogs under the
     * preferences folder. This only builds the path and does not create the directory.
     */
    public static SimpleFilePath getAgentLoggingPath()
    {
        String agent_log_path = SystemProperties.getInstance().getAgentLogPath();
        SimpleFilePath log_dir;
        if (agent_log_path != null)
            log_dir = new FilePath(agent_log_path);
        else
            log_dir = new FilePath(WPTFileUtilities.PREFS_FOLDER_PATH, "AgentLogs"); //$NON-NLS-1$
        return log_dir;
    }

    /**
     * One-shot listener created per waitForNextSampleFrom call, so at most one thread waits on it.
     * That is why notify is enough instead of notifyAll. The callbacks and awaitSample all
     * synchronize on the collector, which guards both result fields.
     */
    static class DelayedDataCollector implements DataCollectionListener
    {
        DelayedDataCollector(final int definition_id)
        {
            _def_id = definition_id;
        }

        @Override
        public synchronized void performanceDataCollectionFailed(final ISystemPerformanceMonitor monitor,
                                                                 final PerformanceMonitorException exception)
        {
            _exception = exception;
            notify();
        }

        @Override
        public synchronized void performanceDataCollected(final ISystemPerformanceMonitor monitor)
        {
            try
            {
                // Runs on the monitor's callback thread. If the definition changed after
                // checkSampleDefinition, the failure is stored as the exception instead of a
                // sample.
                _sample = monitor.createSample(_def_id);
            }
            catch (final SampleDefinitionChangedException e)
            {
                _exception = e;
            }
            notify();
        }

        /**
         * Waits for the sample to become available and returns it.
         *
         * @return
         *      The newly-retrieved {@link ISample}
         *
         * @exception InterruptedException
         *      If the current thread was interrupted.
         *
         * @exception PerformanceMonitorException
         *      If an error occurred while collecting the sample.
         */
        synchronized ISample awaitSample() throws InterruptedException, PerformanceMonitorException
        {
            // The loop guards against spurious wakeups. If both a sample and an error were stored
            // before the waiter woke, the error is thrown.
            while (_sample == null && _exception == null)
                wait();
            if (_exception != null)
                throw _exception;
            return _sample;
        }

        private ISample _sample = null;
        private PerformanceMonitorException _exception = null;
        private final int _def_id;
    }

    /**
     * Exit codes are 1 when a registry name is already bound, 8 for an unsupported platform and
     * 128 for any other startup failure. System.exit is called only for those failures, and when
     * the command loop ends normally the method simply returns.
     */
    public static void main(final String[] args)
    {
        Debug.setLogger(new FileAndConsoleLogger());
        int exit_code = 0;
        try
        {
            // The agent is bound before the announcement goes out, so a process answering the
            // announcement can already look it up.
            ServerMonitorAgent agent = initializeRemoteAgents();

            // Let everyone else know we are here.
            startAgentAnnouncementListener();

            // Create processor for command-line input.
            final CommandProcessor cp = new CommandProcessor(new InputStreamReader(System.in), TextFactory.getText("console.ServerAgent.appname")); //$NON-NLS-1$
            attachCommandLineCommands(cp, agent);
            printReadyWaitingMessage();
            cp.run();
        }
        catch (final AlreadyBoundException e)
        {
            Debug.log.out(TextFactory.getText("console.ServerAgent.already_bound")); //$NON-NLS-1$
            exit_code = 1;
        }
        catch (final UnsupportedPlatformException e)
        {
            Debug.log.out(e.getLocalizedMessage());
            exit_code = 8;
        }
        catch (final Exception e)
        {
            Debug.log.out(TextFactory.getText("console.ServerAgent.initialization_error"), //$NON-NLS-1$
                          e);
            exit_code = 128;
        }

        if (exit_code != 0)
            System.exit(exit_code);
    }

    /**
     * Adds the counters, start-log and stop-log console commands, each tied to this agent and the
     * main processor.
     */
    private static void attachCommandLineCommands(final CommandProcessor main_command_processor, final ServerMonitorAgent agent)
    {
        final CommandSet cs = main_command_processor.getCommandSet();
        cs.addCommand(new CountersCommand(main_command_processor, agent));
        cs.addCommand(new StartLogCommand(main_command_processor, agent));
        cs.addCommand(new StopLogCommand(main_command_processor, agent));
    }

    /**
     * Sends one announcement that carries the registry port and the agent type. A failure is only
     * logged, and the agent keeps running without being announced.
     */
    private static void startAgentAnnouncementListener()
    {
        final SystemProperties props = SystemProperties.getInstance();
        final String agent_type = "server_agent"; //$NON-NLS-1$
        try
        {
            new EngineLicenseMonitor(new LicenseMonitorMemento("SERVER_AGENT", //$NON-NLS-1$
                                                               Integer.toString(props.getRmiRegistryPort()),
                                                               agent_type
            ))
                    .sendAnnouncement();
        }
        catch (final IOException e)
        {
            Debug.log.out(TextFactory.getText("console.LoadEngine.broadcast_failed"), //$NON-NLS-1$
                          e);
        }
    }

    private static ServerMonitorAgent initializeRemoteAgents()	throws
                                                                AlreadyBoundException,
                                                                IOException,
                                                                UnsupportedPlatformException,
                                                                PerformanceMonitorException
    {
        final SystemProperties props = SystemProperties.getInstance();
        // An explicit java.rmi.server.hostname is kept. Otherwise the system's best RMI address is
        // stored in that property before any object is exported, so the stubs created afterwards
        // advertise it.
        String best_machine_address = System.getProperty("java.rmi.server.hostname");
        if (best_machine_address == null)
        {
            iSystem system = SystemFactory.getInstance().getSystem();
            best_machine_address = system.getBestRMIAddress();
            if (best_machine_address != null)
                System.setProperty("java.rmi.server.hostname", best_machine_address);
        }
        final EngineClientSocketFactory registry_client_factory = createDefaultClientSocketFactory();

        // The registry runs inside this process on the registry port and uses the same server
        // socket factory as the agent.
        final Registry registry = LocateRegistry.createRegistry(props.getRmiRegistryPort(),
                                                                registry_client_factory,
                                                                LOCAL_MONITOR_SERVER_FACTORY
        );
        // Both the agent and the application-control object are exported on this port.
        final int local_port = props.getAgentRMIPort();
        ServerMonitorAgent agent = new ServerMonitorAgent(local_port, createDefaultClientSocketFactory(), registry_client_factory);
        // The configuration is restored before binding, so remote clients never find an agent with
        // no counters set up.
        agent.restoreConfiguration();
        registry.bind("PeltaNorAgentApplication", //$NON-NLS-1$
                      UnicastRemoteObject.exportObject(agent._application_control,
                                                       local_port,
                                                       registry_client_factory,
                                                       LOCAL_MONITOR_SERVER_FACTORY)
        );

        // Agent will not be discoverable by engine until after this point.
        registry.bind("PeltaNorServerMonitorAgent", agent); //$NON-NLS-1$

        // Signal to operator the application is ready.
        Debug.log.out(TextFactory.getText("console.ServerAgent.ready_message", //$NON-NLS-1$
                                          new Object[]
                                          {AgentApplication.getVersion(agent._application_control)}
                                          ));
        // The address text stays empty unless the server factory was registered with a specific
        // binding address.
        final InetAddress bind_address = LOCAL_MONITOR_SERVER_FACTORY.getBindingAddress();
        String address_text;
        if (bind_address != null)
            address_text = TextFactory.getText("console.ServerAgent.listening_specified_ip",
                                               new Object[]
                                               {bind_address}
                                               );
        else
            address_text = ""; //$NON-NLS-1$
        String hostname = System.getProperty("java.rmi.server.hostname");
        if (hostname != null)
        {
            Debug.log.out(TextFactory.getText("console.hostname_override", new Object[] {hostname}));
        }
        final int registry_port = props.getRmiRegistryPort();
        final int agent_port = props.getAgentRMIPort();
        String port_text;
        // Both ports are printed only when the agent port is positive and differs from the
        // registry port. For example, 1099 and 1100 print both. An agent port of 0, or one equal
        // to the registry port, prints the registry port alone.
        if (agent_port > 0 && registry_port != agent_port)
        {
            port_text = TextFactory.getText("console.ServerAgent.listening_two_ports", 
                                    new Object[]
                                    {Integer.toString(registry_port),
                                            Integer.toString(agent_port)}
            );
        }
        else
        {
            port_text = Integer.toString(registry_port);
        }
        Debug.log.out(TextFactory.getText("console.ServerAgent.listening", //$NON-NLS-1$
                                          new Object[] {address_text, port_text}));
        return agent;
    }


    private static void printReadyWaitingMessage()
    {
        Debug.log.out(TextFactory.getText("console.ServerAgent.waiting")); //$NON-NLS-1$
    }

    /**
     * Builds a client factory that uses the configuration's proxy and applies a default-connection
     * override for its proxy and host. The override is restored in finally even when the registry
     * lookup fails.
     */
    private static Remote lookup(RemoteAgentServerMonitorConfiguration config, String name)
            throws RemoteException, NotBoundException
    {
        EngineClientSocketFactory factory = createDefaultClientSocketFactory();
        factory.setProxy(config.getProxy());
        final EngineClientSocketFactory.OverrideConnectionRequest override_connection;
        override_connection = EngineClientSocketFactory.setDefaultConnectionForIncomingFactory(config.getProxy(), config.getHost());
        try
        {
            return LocateRegistry.getRegistry(config.getHost(), config.getPort(), factory).lookup(name);
        }
        finally
        {
            override_connection.restore();
        }
    }

    /**
     * The name matches the one the agent is bound under in initializeRemoteAgents.
     */
    public static IServerMonitorAgent getMonitorAgent(RemoteAgentServerMonitorConfiguration config)
            throws RemoteException, NotBoundException
    {
        return (IServerMonitorAgent)lookup(config, "PeltaNorServerMonitorAgent"); //$NON-NLS-1$
    }
    /**
     * The name matches the one the application-control object is bound under in
     * initializeRemoteAgents.
     */
    public static IAgentApplication getAgentControl(RemoteAgentServerMonitorConfiguration config)
            throws RemoteException, NotBoundException
    {
        return (IAgentApplication)lookup(config, "PeltaNorAgentApplication"); //$NON-NLS-1$
    }

    /** Client socket factory this agent was exported with. */
    private final EngineClientSocketFactory _local_client_socket_factory;

    /**
     * Counters.cfg in the preferences folder. restoreConfiguration reads it and setConfiguration
     * writes it.
     */
    private static File getConfigFile()
    {
        return new File(SystemProperties.getPreferencesFileLocation(), CONFIGURATION_FILE_NAME);
    }

    /**
     * Returns null until a constructor has finished, and otherwise the most recently constructed
     * agent.
     */
    public static ServerMonitorAgent peekInstance()
    {
        return INSTANCE;
    }

    private static volatile ServerMonitorAgent INSTANCE = null;

    /**
     * Creates a new factory on each call, using the read timeout from system properties and the
     * same 1, 2, 0 performance preferences that the server factory receives.
     */
    public static EngineClientSocketFactory createDefaultClientSocketFactory()
    {
        EngineClientSocketFactory factory = new EngineClientSocketFactory();
        factory.setPerformancePreferences(1, 2, 0);
        factory.setSocketTimeout(SystemProperties.getInstance().getDefaultAgentReadTimeout());
        return factory;
    }

    /** Name under which a configuration file will be saved in the preferences folder. */
    public static final String CONFIGURATION_FILE_NAME = "Counters.cfg"; //$NON-NLS-1$
    /**
     * Shared by the registry, the agent export and the application-control export.
     */
    protected static final EngineServerSocketFactory LOCAL_MONITOR_SERVER_FACTORY;
    /**
     * Null means the priority is not currently raised. Otherwise it holds the priority to restore.
     */
    private final AtomicReference<PriorityClass> _previous_agent_priority = new AtomicReference<PriorityClass>();

    /**
     * Runs before any constructor, so the factory passed to super is already registered with the
     * configured agent RMI address.
     */
    static
    {
        final int[] preferences = new int[] {1, 2, 0};
        LOCAL_MONITOR_SERVER_FACTORY = EngineServerSocketFactory.registerInstance(SystemProperties.getInstance().getAgentRMIAddress());
        LOCAL_MONITOR_SERVER_FACTORY.setPerformancePreferences(preferences);
    }
	/** For {@link Serializable} interface. */
    private static final long serialVersionUID = -4481319295044287077L;
}
