/*
 * Runs one load test without a user interface. It opens a repository, picks a load profile,
 * connects load engines and server monitors, validates and preflights the profile, starts the test
 * through LoadtestController and blocks until the controller reports IDLE. A separate thread polls
 * at the same time and halts the test when the time limit or a zero-user stall is exceeded. The
 * repository is then saved to a file and, if requested, a report archive is exported. Failures
 * surface as HeadlessLoadTestException carrying an exit code.
 */
package com.dalvinia.commandline;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.DetailedErrorFactory;
import com.aldelix.trainer.model.LPValidation;
import com.aldelix.trainer.model.LPValidationState;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.engines.CloudEngineLaunchPool;
import com.aldelix.trainer.model.engines.EngineAssignmentCompletionSequencer;
import com.aldelix.trainer.model.engines.EngineAssignmentConfiguration;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.EngineAssignmentRuleResult;
import com.aldelix.trainer.model.engines.EngineAssignmentSimulator;
import com.aldelix.trainer.model.engines.EngineConfigurationApplicator;
import com.aldelix.trainer.model.engines.EngineConnectionPool;
import com.aldelix.trainer.model.engines.ManualEngineRule;
import com.aldelix.trainer.model.engines.TerminateCloudEnginesOnShutdown;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.report.builder.ReportArchiveExporter;
import com.dalvinia.report.builder.ReportExportConfig;
import com.dalvinia.report.loadtest2.LoadtestReport2;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.Duration;
import com.dalvinia.util.progress.ConcurrentJobQueue;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.rmi.registry.Registry;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class HeadlessLoadtestExecutor
{

    /**
     * Inputs to execute, read directly as public fields. A null field selects a default: no load
     * configuration name takes the repository's first profile, no results destination saves beside
     * the repository under a timestamped name, no report destination skips the export, no engines
     * list uses the profile's own engine assignment, no servers list connects no monitors, and no
     * timeout takes the profile's maximum unattended duration.
     */
    public static class Parameters
    {
        public Parameters(String repository_path, String load_configuration_name, String results_destination, String report_destination, List<String> engines_list, List<String> servers_list, Duration timeout, boolean monitor_for_zero_users, boolean terminate_cloud_engines)
        {
            this.repository_path           = repository_path;
            this.load_configuration_name   = load_configuration_name;
            this.results_destination       = results_destination;
            this.report_destination        = report_destination;
            this.engines_list              = engines_list;
            this.servers_list              = servers_list;
            this.timeout                   = timeout;
            this.monitor_for_zero_users    = monitor_for_zero_users;
            this.terminate_cloud_engines   = terminate_cloud_engines;
        }
        public String repository_path;
        public String load_configuration_name;
        public String results_destination;
        public String report_destination;
        public List<String> engines_list;
        public List<String> servers_list;
        public Duration timeout;
        public boolean monitor_for_zero_users;
        public boolean terminate_cloud_engines;
    }


    /**
     * Failure raised by execute; the exit code lets a command-line caller choose its process
     * status, and every throw in this class passes -1.
     */
    public static class HeadlessLoadTestException extends Exception
    {
        public HeadlessLoadTestException(int exit_code, String message, Throwable cause)
        {
            super(message, cause);
            _exit_code = exit_code;
        }
        public HeadlessLoadTestException(int exit_code, String message)
        {
            this(exit_code, message, null);
        }
        
        public int getExitCode()
        {
            return _exit_code;
        }
        
        private final int _exit_code;
    }


    /**
     * Runs execute on a new single-thread executor and returns at once; the future yields the
     * saved results file or fails with whatever execute threw.
     */
    public ListenableFuture<File> executeAsync(final Parameters params)
    {
        ListeningExecutorService executor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
        final Callable<File> task = new Callable<File>() {
            @Override public File call() throws Exception
            {
                return execute(params);
            }
        };
        return executor.submit(task);
    }

    /**
     * Run a load test from the command-line.
     *
     * @param parameters The repository, load configuration, destinations, engines, servers and timeout to use
     * @return The file the results were saved to
     * @throws HeadlessLoadTestException If an error prevents the test from running
     */
    public File execute(Parameters parameters) throws HeadlessLoadTestException
    {
        File repositoryFile = new File(parameters.repository_path);
        WptRepository theRepository = CLIUtils.OpenRepository(repositoryFile);
        if (theRepository == null)
        {
            throw new HeadlessLoadTestException(-1, "Couldn't find repository: " + parameters.repository_path);
        }

        LoadProfile theProfile = getLoadConfiguration(theRepository, parameters.load_configuration_name);
        // The derived timeout is written back into the caller's Parameters object, so the caller
        // can read the limit actually used once execute returns.
        if (parameters.timeout == null)
        {
            parameters.timeout = theProfile.getTestDurationConfiguration().getMaximumDurationForUnattendedTests(theProfile);
        }

        EngineConfigListener eConfig = new EngineConfigListener();
        EngineConfigurationManager.INSTANCE.addListener(eConfig);

        // The server listener echoes monitor additions and state changes to standard error; both
        // listeners are registered before engines and monitors are set up below and removed only
        // after the wait for IDLE ends.
        ServerConfigListener sConfig = new ServerConfigListener();
        ServerMonitorConfigurationManager.INSTANCE.addListener(sConfig);

        // Built before profile validation; with no engine list this may connect to running cloud
        // engines and sleep 15 seconds.
        EngineAssignmentConfiguration eConfiguration = buildEngineAssignmentConfiguration(theProfile, parameters.engines_list);

        if (parameters.servers_list != null)
        {
            connectToServerMonitors(parameters.servers_list);
        }

        LPValidationState lpValidation = new LPValidation().validate(theProfile);
        if (!lpValidation.isValid())
        {
            throw new HeadlessLoadTestException(-1, "Test profile does not validate (" + lpValidation + ").  "
                                    + "Please try running the load test from the graphical interface to narrow down the problem.");
        }

        try {
            // A preflight failure becomes a readable message when DetailedErrorFactory can
            // describe it; when the factory returns null, the original ReplayValidationFailure
            // propagates unchanged.
            TestcasePreparation.preflightForLoadTest(theRepository, theProfile);
        } catch (ReplayValidationFailure ex) {
            DetailedError detailed = DetailedErrorFactory.createDetailedTestPreflightError(ex);
            if (detailed != null) {
                throw new HeadlessLoadTestException(-1, detailed.getDescription() + ": " + detailed.getDetailedDescription(), ex);
            } else {
                throw ex;
            }
        }

        if (parameters.terminate_cloud_engines)
        {
            // Installed only after all validation has passed, so a run rejected earlier installs
            // no hook.
            TerminateCloudEnginesOnShutdown.setupShutdownHook();
        }

        EngineConfigurationApplicator configurator = new EngineConfigurationApplicator(theProfile);
        EngineAssignmentRuleResult result = configurator.configure(eConfiguration);

        // Overrides the sequencer's two waiting steps to report progress on the console: each
        // prints a count line only when there is at least one task, then blocks on the pool or
        // queue with a listener that formats per-engine status and failure messages from localized
        // patterns.
        EngineAssignmentCompletionSequencer sequencer = new EngineAssignmentCompletionSequencer()
        {
            @Override
            protected void awaitCloudEngineLaunch(CloudEngineLaunchPool cloudEngineLaunchPool) throws InterruptedException
            {
                int total = cloudEngineLaunchPool.getTaskCount();
                if (total > 0)
                {
                    System.out.println(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engines", total));
                }

                cloudEngineLaunchPool.awaitCompletion(new EngineStatusProgressListener(new MessageFormat(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engine.status")),
                                                                                       new MessageFormat(TextFactory.getText("console.TestExecutionHandler.starting_cloud_engine.failure")), total));
            }

            @Override
            protected void awaitEngineConnections(EngineConnectionPool engineConnectionPool) throws InterruptedException
            {
                ConcurrentJobQueue jobQueue = engineConnectionPool.getJobQueue();
                int total = jobQueue.getPendingTaskCount();
                if (total > 0)
                {
                    System.out.println(TextFactory.getText("console.TestExecutionHandler.connecting_engines", total));
                }

                jobQueue.awaitCompletion(new EngineStatusProgressListener(new MessageFormat(TextFactory.getText("console.TestExecutionHandler.connecting_engines.status")),
                                                                          new MessageFormat(TextFactory.getText("console.TestExecutionHandler.connecting_engines.failure")), total));
            }
        };

        try
        {
            // An interrupt here is only logged; the run still goes on to check whether enough
            // engines connected.
            sequencer.monitorCompletion(configurator);
        }
        catch (InterruptedException ex)
        {
            Debug.log.out("TestExecutionHandler.execute - interrupted while waiting for engine assignment completion", ex);
        }

        if (!eConfiguration.validate(result))
        {
            throw new HeadlessLoadTestException(-1, "Failed to connect to enough load engines.");
        }

        // The result is added to the repository before the test starts, so the file saved below
        // contains it; _result also backs getResult.
        _result = new LoadtestResult(theProfile, theRepository, theProfile.getMetricCollectionConfig());
        theRepository.addLoadtestResult(_result);

        LoadtestController ltc = LoadtestController.getInstance();
        ltc.setLoadtest(_result, theRepository);

        TestStatusListener statusListener = new TestStatusListener();
        ltc.addListener(statusListener);

        System.err.println("Sending command to start load test...");
        ltc.start();

        // Started right after the start command, so the monitor's elapsed-time clock counts from
        // roughly that moment.
        fireTimeoutMonitor(theProfile, ltc, parameters.timeout, parameters.monitor_for_zero_users);

        synchronized (this)
        {
            try
            {
                // IDLE ends the wait. While STOPPING the loop polls every 100 ms; otherwise
                // it polls every 10 seconds. Any exception, including an interrupt, ends the wait
                // early.
                while (ltc.getStatus() != LoadtestController.IDLE)
                {
                    Thread.sleep((ltc.getStatus() == LoadtestController.STOPPING) ? 100 : 10000);
                }
            }
            catch (Exception ex)
            {
                Debug.log.out("TestExecutionHandler interrupted: ", ex);
            }
        }
        // Reached both when the controller reaches IDLE and when the wait is cut short by an
        // exception.
        ltc.removeListener(statusListener);
        EngineConfigurationManager.INSTANCE.removeListener(eConfig);
        ServerMonitorConfigurationManager.INSTANCE.removeListener(sConfig);

        File out = null;
        try
        {
            // Without a results destination the file goes in the repository's parent directory,
            // named from the test start time as year-month-day-hour-minute-second plus the zone
            // abbreviation, with a .wpt suffix. If the repository path has no parent, getParent is
            // null and the file is resolved against the current directory.
            File dest = (parameters.results_destination != null) ?
                                new File(parameters.results_destination) : new File(repositoryFile.getParent(), new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-z").format(new Date(_result.getStartTime())) + ".wpt");
            System.err.println("Saving to: " + dest.getAbsolutePath());
            // out is set only after both save and close succeed; an IOException from either
            // becomes a HeadlessLoadTestException.
            theRepository.save(dest);
            theRepository.close();
            out = dest;
            System.err.println("Repository saved.");
        }
        catch (IOException ex)
        {
            throw new HeadlessLoadTestException(-1, "unable to save file", ex);
        }

        if (parameters.report_destination != null)
        {
            ReportExportConfig config = new ReportExportConfig(new LoadtestReport2(_result));
            config._destination = new File(parameters.report_destination);
            // report name is the destination file name without its extension
            String destName = config._destination.getName();
            // Only the last dot counts: "out/summary.zip" gives "summary", "results.v2.zip" gives
            // "results.v2", and "summary" with no dot is used whole.
            int dot = destName.lastIndexOf(".");
            config._name = (dot >= 0) ? destName.substring(0, dot) : destName;

            ReportArchiveExporter hReportExporterTask = new ReportArchiveExporter(config, SystemProperties.getInstance().isPrecompiledReportExportEnabled());
            System.err.print("Exporting report to '" + config._destination.getAbsolutePath() + "' . . . ");
            try
            {
                // The exporter works in steps, one slice per doWork call with a dot printed after
                // each, until hasMoreWork is false; any exception in the loop or in close becomes
                // a HeadlessLoadTestException with a fixed message.
                while (hReportExporterTask.hasMoreWork())
                {
                    hReportExporterTask.doWork();
                    System.err.print(".");
                }
                hReportExporterTask.close();
            }
            catch (Exception ex)
            {
                throw new HeadlessLoadTestException(-1, "Unhandled exception while exporting the report.  Please report this as a bug.");
            }
            System.err.println("done.");
        }

        return out;
    }


    /**
     * With a null name, returns the first profile in the repository's list; otherwise returns
     * whatever getLoadtest resolves for the name. A null name with an empty list raises the
     * "contains no load configurations" error, and an unresolved name raises the "Couldn't find"
     * error.
     */
    private static LoadProfile getLoadConfiguration(Repository theRepository, String name) throws HeadlessLoadTestException
    {
        // if no LC was passed in, use the first one in the repository
        LoadProfile theProfile = null;
        if (name == null)
        {
            if (!theRepository.getProfileList().isEmpty())
            {
                theProfile = theRepository.getProfileList().get(0);
            }
        }
        else
        {
            theProfile = theRepository.getLoadtest(name);
        }

        if (theProfile != null)
        {
            return theProfile;
        }

        if (name == null)
        {
            throw new HeadlessLoadTestException(-1, "The repository (" + theRepository.getShortName() + ") contains no load configurations");
        }
        throw new HeadlessLoadTestException(-1, "Couldn't find '" + name + "' inside '" + theRepository.getShortName() + "'.");
    }


    /**
     * With an explicit list, each entry becomes a ManualEngineRule for that host with
     * Registry.REGISTRY_PORT (1099) as the port, and all other engines are disabled. Without a
     * list, the profile's own configuration is returned after a simulation. When that simulation
     * expects new cloud engines and auto-connect is enabled, running cloud instances are connected
     * first.
     */
    private static EngineAssignmentConfiguration buildEngineAssignmentConfiguration(LoadProfile theProfile, List<String> engines_list)
    {
        EngineAssignmentConfiguration eConf;
        if (engines_list != null)
        {
            Debug.log.out("Manually connecting to these load engines: ");
            EngineAssignmentConfigurationBuilder builder = new EngineAssignmentConfigurationBuilder();
            for (String e : engines_list)
            {
                Debug.log.out("* " + e);
                builder.addRule(new ManualEngineRule(new HostPort(e, Registry.REGISTRY_PORT), true));
            }

            builder.setDisableOtherEngines(true);
            eConf = builder.build();
        }
        else
        {
            Debug.log.out("Using an EngineAssignmentConfiguration to set up load engines.");
            Debug.log.out(theProfile.getEngineAssignmentConfiguration().toString());

            eConf = theProfile.getEngineAssignmentConfiguration();
            EngineAssignmentSimulator simulator = new EngineAssignmentSimulator(theProfile);
            simulator.configure(eConf);
            if ((simulator.getNewCloudEngines() > 0) && SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup())
            {
                // check if we had active test engines running and assign them
                EngineConfigurationManager.INSTANCE.getCloudEngineManager().connectToActiveInstances();
                System.out.println(TextFactory.getText("console.TestExecutionHandler.connecting_active_cloud_engines"));
                try
                {
                    // give the active engines 15 seconds to connect
                    Thread.sleep(15*1000);
                }
                catch (InterruptedException ex)
                {
                    // An interrupt only shortens the 15-second grace period; eConf is still
                    // returned.
                    Debug.log.out("interrupted", ex);
                }
            }
        }
        return eConf;
    }


    /**
     * Registers a remote-agent monitor for each host on Registry.REGISTRY_PORT with no proxy and
     * then enables it. A host that fails to enable stays registered and does not stop the loop.
     */
    private static void connectToServerMonitors(List<String> servers_list)
    {
        for (String e : servers_list)
        {
            RemoteAgentServerMonitorConfiguration theConfig = new RemoteAgentServerMonitorConfiguration(e, Registry.REGISTRY_PORT, Proxy.NO_PROXY);
            ServerMonitorConfigurationManager.INSTANCE.addConfiguration(theConfig);

            try
            {
                theConfig.enable();
            }
            catch (Exception ex)
            {
                Exception e2 = ex;
                Debug.log.out("Couldn't enable: " + e + ".", e2);
                // Walks to the deepest Exception in the cause chain: a wrapper around a
                // RemoteException around a ConnectException prints the ConnectException's message.
                // The walk stops at the first cause that is not an Exception, such as an Error.
                while ((e2.getCause() != null) && (e2.getCause() instanceof Exception))
                {
                    e2 = (Exception) e2.getCause();
                }
                System.err.println("Couldn't enable: " + e + " (" + e2.getMessage() + ").");
            }
        }
    }


    /**
     * Starts a thread that wakes every profile sample period. It halts the test when the test runs
     * past the timeout or, if monitor_for_zero_users is set, stays at zero active users too long.
     * If the controller reaches IDLE first, the thread returns without halting anything.
     */
    private static void fireTimeoutMonitor(final LoadProfile theProfile, final LoadtestController controller, final Duration timeout, final boolean monitor_for_zero_users)
    {
        Debug.log.out("Timeout set to " + timeout.toString());
        final long startTime = System.currentTimeMillis();
        final long pollingInterval = theProfile.getSamplePeriod();
        final long zero_users_timeout = Math.max(120000, pollingInterval * 6);   // 2 minutes or 6 sampling periods, whichever is larger
        // With a 10000 ms sample period the short limit is max(120000, 60000) = 120000 ms and the
        // long limit is 600000 ms; with 30000 ms they become 180000 and 900000 ms.
        final long zero_users_timeout_max = zero_users_timeout * 5;
        
        Runnable monitor = new Runnable()
        {
            public void run()
            {
                // The zero-user clock starts with the thread and is reset by every poll that sees
                // a positive user count, or by every poll when zero-user monitoring is off.
                long time_of_last_nonzero = System.currentTimeMillis();
                while (true)
                {
                    try
                    {
                        Thread.sleep(pollingInterval);
                        if (LoadtestController.getInstance().getStatus() == LoadtestController.IDLE)
                        {
                            return;
                        }
                        if (monitor_for_zero_users && (controller.getActiveUsers() <= 0))
                        {
                            long time_since_zero_users = System.currentTimeMillis() - time_of_last_nonzero;
                            // The shorter zero-user limit applies only while RUNNING. In any
                            // other status, only the five-times-longer limit can stop the test.
                            if ((time_since_zero_users > zero_users_timeout) && (controller.getStatus() == LoadtestController.RUNNING))
                            {
                                System.err.println("Test is stalled at zero users for longer than 2 minutes (or 6 sampling intervals, whichever is longer).");
                                break;
                            }
                            if (time_since_zero_users > zero_users_timeout_max)
                            {
                                System.err.println("Test is stalled at zero users for longer than 10 minutes (or 30 sampling intervals, whichever is longer).");
                                break;
                            }
                        }
                        else
                        {
                            time_of_last_nonzero = System.currentTimeMillis();
                        }
                        // Elapsed time counts from the fireTimeoutMonitor call, and the check only
                        // runs once per sample period: a 30-minute timeout with a 10-second period
                        // halts on the first poll after 30 minutes, up to 10 seconds late.
                        if ((timeout != null) && (startTime + timeout.toMilliSeconds() < System.currentTimeMillis()))
                        {
                            System.err.println("Test has exceeded allowed time (--timeout).");
                            break;
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        Debug.log.out("Timeout monitor interrupted - ", ex);
                    }
                }
                // Every break leads here; halt is skipped when the controller already reports
                // done.
                if (!controller.isDone())
                {
                    System.err.println("Forcing test to halt.");
                    controller.halt();
                }
            }
        };

        new Thread(monitor).start();
    }


    /**
     * Returns the result of the last execute call on this object; null until execute has created
     * it.
     */
    public LoadtestResult getResult()
    {
        return _result;
    }
    private LoadtestResult _result;
}
