package com.dalvinia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.util.Debug;
import com.aldelix.util.Logger;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.server.IServerMonitorAgent;
import com.dalvinia.agent.server.LogFileDescription;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.servers.RemoteAgentServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.testsupport.CliRun;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.File;
import java.net.Proxy;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server monitoring agent as the README starts it (ServerMonitorAgent, a program of its own
 * with a free registry port), serving a load test that the command-line controller runs in this
 * virtual machine, and taking its console commands. The controller is given the agent the way
 * "execute -s HOST" gives it (a remote agent configuration, added and enabled), with the agent's
 * port, since -s only knows port 1099.
 */
public class ServerMonitorAgentJobTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private ProgramProcess _agent;
    private RemoteAgentServerMonitorConfiguration _server;
    private String _saved_home;
    private Logger _saved_logger;

    @Before
    public void setUp() throws Exception {
        int port = ProgramProcess.freePort();
        File folder = _temp.newFolder("agent");
        ProgramProcess.prepareFolder(folder, port);
        _agent = new ProgramProcess(folder, port, "com.dalvinia.agent.ServerMonitorAgent");
        _agent.waitFor(TextFactory.getText("console.ServerAgent.waiting"), 60000);
        _saved_home = System.getProperty("user.home");
        _saved_logger = Debug.log;
    }

    @After
    public void tearDown() throws Exception {
        if (_server != null)
            ServerMonitorConfigurationManager.INSTANCE.removeConfiguration(_server);
        _agent.close();
        System.setProperty("user.home", _saved_home);
        Debug.setLogger(_saved_logger);
    }

    @Test(timeout = 120000)
    public void theAgentsMeasurementsOfItsServerAreInTheLoadTestsResult() throws Exception {
        assertTrue(_agent.getOutput(), _agent.getOutput().contains("listening on port " + _agent.getRegistryPort() + "."));
        LocalSite site = new LocalSite("/index.html");
        try {
            File repository = new File(_temp.getRoot(), "site.wpt");
            TestRepositories.create(repository, "pages", "load", 1, 11000, site.url("/index.html"));

            _server = new RemoteAgentServerMonitorConfiguration("127.0.0.1", _agent.getRegistryPort(), Proxy.NO_PROXY);
            ServerMonitorConfigurationManager.INSTANCE.addConfiguration(_server);
            _server.enable();

            File out = new File(_temp.getRoot(), "out.wpt");
            System.setProperty("user.home", _temp.newFolder("home").getPath());
            CliRun run = CliRun.run("execute", "-w", _temp.newFolder("workspace").getPath(), "-t", "load", "-o", out.getPath(), repository.getPath());
            assertEquals(run.output, 0, run.exit);
            assertTrue(run.output, run.output.contains("Repository saved."));

            String started = TextFactory.getText("console.ServerAgent.logging_started", new Object[] { "load", "\u0001" });
            int logging = _agent.waitFor(started.substring(0, started.indexOf('\u0001')), 10000);
            _agent.waitFor(TextFactory.getText("console.ServerAgent.stopped_message"), logging, 10000);

            LoadtestResult result = TestRepositories.reopen(out, _temp.getRoot()).getTestResultList().get(0);
            List<ServerMetricDefinition> servers = result.getDefinition().getServerDefinition().getServerMetricDefinitions();
            assertEquals(1, servers.size());
            ServerMetricDefinition server = servers.get(0);
            assertEquals("127.0.0.1", server.getName());
            IMetricSet samples = result.getMetricSetMap().getSet(server.getSetId());
            assertTrue("the agent's samples are in the result", samples.getNumberSamples() >= 1);
            ISample sample = samples.getSample(0);
            // The Linux counters of the agent's machine, read from /proc.
            Object cpu = sample.getMetric(server.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT));
            Object memory = sample.getMetric(server.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT));
            Object connections = sample.getMetric(server.findDefinitionIndex(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED));
            assertTrue("CPU % " + cpu, cpu instanceof Number && ((Number) cpu).intValue() >= 0 && ((Number) cpu).intValue() <= 100);
            assertTrue("Memory % " + memory, memory instanceof Number && ((Number) memory).intValue() > 0 && ((Number) memory).intValue() <= 100);
            assertTrue("TCP connections " + connections, connections instanceof Number);
        }
        finally {
            site.close();
        }
    }

    @Test(timeout = 60000)
    public void theConsoleListsCommandsAndCountersWritesALogOfSamplesAndQuits() throws Exception {
        _agent.send("commands");
        int at = _agent.waitFor("Available commands:", 10000);
        for (String command : new String[] { "commands", "counters", "quit", "start-log", "stop-log" })
            _agent.waitFor("\t" + command + "\n", at, 10000);

        _agent.send("counters");
        at = _agent.waitFor(TextFactory.getText("CountersCommand.header"), 10000);
        for (String counter : new String[] { "CPU %", "Memory %", "Context Switches/sec", "Disk Queue Length", "Bytes Received/sec", "TCP Connections" })
            _agent.waitFor("\t" + counter + "\n", at, 10000);

        _agent.send("stop-log");
        at = _agent.waitFor(TextFactory.getText("StopLogCommand.no_test"), at, 10000);
        _agent.send("bogus");
        at = _agent.waitFor("Unrecognized command: bogus.", at, 10000);

        _agent.send("start-log -n manual -p 1s");
        File log = new File(_agent.getHome(), ".peltanor/AgentLogs/manual.dat");
        at = _agent.waitFor(TextFactory.getText("console.ServerAgent.logging_started", new Object[] { "manual", log.getAbsolutePath() }), at, 10000);
        // A second controller sees the log being written as the running test, not as a finished log.
        IServerMonitorAgent remote = ServerMonitorAgent.getMonitorAgent(new RemoteAgentServerMonitorConfiguration("127.0.0.1", _agent.getRegistryPort(), Proxy.NO_PROXY));
        assertTrue(remote.getAvailableLogs().isEmpty());
        Thread.sleep(2500);
        _agent.send("stop-log");
        at = _agent.waitFor(TextFactory.getText("StopLogCommand.test_stopped"), at, 10000);
        assertTrue(log.isFile());

        Collection<LogFileDescription> logs = remote.getAvailableLogs();
        assertEquals(1, logs.size());
        LogFileDescription description = logs.iterator().next();
        assertEquals("manual", description.getTestName());
        assertEquals(IServerMonitorAgent.MANUAL_TEST_ID, description.getTestId());
        // The monitoring configuration the controller reads holds the counters of the console list.
        MonitorConfiguration configuration = remote.getConfiguration();
        assertTrue(configuration.getCounters().contains(com.dalvinia.monitoring.PredefinedCounterDescriptor.PROCESSOR_UTILIZATION));

        _agent.send("quit");
        assertEquals(Integer.valueOf(0), _agent.waitForExit(20000));
    }

}
