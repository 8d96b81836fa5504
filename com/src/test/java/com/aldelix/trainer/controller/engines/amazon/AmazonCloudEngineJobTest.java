/*
 * Runs one controller job end to end against local servers. setUp starts the web site, the EC2
 * server on a free port and a tunnel to that port, and tearDown closes the two processes before
 * those three servers. The test first makes sure port 1099 is free, starts the engine there and
 * waits until it is ready, then saves a repository whose load profile is assigned to one cloud
 * engine and starts the controller on it. Once the controller exits, the test checks the instance
 * states held by the EC2 server, both processes' console output, the site's request count and the
 * engine users recorded in the saved result.
 */
package com.aldelix.trainer.controller.engines.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.engines.CloudEngineAssignmentRule;
import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ProgramProcess;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;
import com.dalvinia.testsupport.TunnelProxy;
import com.peltanor.standins.Ec2StandInServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A load profile whose rule asks for one Amazon engine, run by "CLIDispatcher execute" with an Az-
 * account: the EC2 stand-in of stubs/ launches the instance, and a RemotePlaybackEngine on this
 * machine is its engine. The controller's EC2 calls reach the stand-in through a local CONNECT
 * tunnel set as its https proxy, and its hosts file maps the instance's public name to 127.0.0.1.
 * Cloud engines are reached on port 1099 only, so the engine takes that port (the test is skipped
 * while another program holds it).
 */
public class AmazonCloudEngineJobTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private LocalSite _site;
    private Ec2StandInServer _ec2;
    private TunnelProxy _proxy;
    /**
     * Both stay null until the test starts the process, which is why tearDown checks them: the
     * test may be skipped or fail before either exists.
     */
    private ProgramProcess _engine;
    private ProgramProcess _controller;

    @Before
    public void setUp() throws Exception {
        _site = new LocalSite("/index.html");
        // Port 0 lets the EC2 server take any free port; the tunnel is then built with that port,
        // so every CONNECT it accepts ends at the EC2 server.
        _ec2 = new Ec2StandInServer(_temp.newFolder("ec2"), 0);
        _proxy = new TunnelProxy(_ec2.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // The processes are closed before the servers they connect to.
        if (_controller != null)
            _controller.close();
        if (_engine != null)
            _engine.close();
        _proxy.close();
        _ec2.stop();
        _site.close();
    }

    @Test(timeout = 150000)
    public void executeLaunchesAnAmazonEngineRunsTheUsersOnItAndTerminatesIt() throws Exception {
        // Binding the port on the loopback address and releasing it at once through
        // try-with-resources only probes whether the port is free.
        try (ServerSocket probe = new ServerSocket(1099, 1, InetAddress.getLoopbackAddress())) {
        } catch (IOException e) {
            // A failed bind skips the test rather than failing it.
            Assume.assumeNoException("port 1099, where cloud engines are reached, is taken", e);
        }
        File engine_folder = _temp.newFolder("engine");
        ProgramProcess.prepareFolder(engine_folder, 1099);
        _engine = new ProgramProcess(engine_folder, 1099, "com.aldelix.trainer.server.RemotePlaybackEngine");
        // Waits up to 60 s for the engine's ready text, so the controller is not started before
        // the engine can be reached.
        _engine.waitFor(TextFactory.getText("console.LoadEngine.ready"), 60000);

        File repository_file = new File(_temp.getRoot(), "site.wpt");
        // Two users here match the "(2 active users)" line and the user metric checked at the end.
        WptRepository repository = TestRepositories.create(repository_file, "pages", "load", 2, 11000, _site.url("/index.html"));
        EngineAssignmentConfigurationBuilder engines = new EngineAssignmentConfigurationBuilder();
        engines.addRule(new CloudEngineAssignmentRule(AmazonRegion.AZ_REGION_US, 1, true));
        TestRepositories.runOnlyOn(engines, repository, repository_file, "load");

        File controller_folder = _temp.newFolder("controller");
        ProgramProcess.prepareFolder(controller_folder, ProgramProcess.freePort());
        File accounts = new File(controller_folder, "home/PeltaNor/.metadata/.plugins/com.dalvinia.util/cloud-accounts");
        accounts.mkdirs();
        // The controller reads this account from its workspace; the name Test shows up in the
        // activation line checked below.
        Files.write(new File(accounts, "Az-test.properties").toPath(), "name=Test\nid=AKTEST\nsecret=SECRET\nregion=us-east\n".getBytes(StandardCharsets.ISO_8859_1));
        File hosts = new File(controller_folder, "hosts");
        // Given to the controller JVM by the -Djdk.net.hosts.file flag below; localhost is listed
        // as well, because with that flag the JVM resolves names from this file instead of the
        // usual lookup.
        Files.write(hosts.toPath(), "127.0.0.1 localhost ec2-127-0-0-1.compute-1.amazonaws.com\n".getBytes(StandardCharsets.ISO_8859_1));
        File out = new File(_temp.getRoot(), "out.wpt");
        // Taken before the controller starts, so the later check counts only requests made during
        // this run.
        int requests_before = _site.getRequestCount();
        // The https proxy flags send the controller's EC2 calls through the tunnel, and turning
        // off certificate checks lets the SDK accept the certificate that the local EC2 server
        // presents.
        _controller = new ProgramProcess(controller_folder, 0, Arrays.asList("-Djdk.net.hosts.file=" + hosts.getAbsolutePath(),
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + _proxy.getPort(), "-Dcom.amazonaws.sdk.disableCertChecking=true"),
                "com.dalvinia.commandline.CLIDispatcher", "execute", "-t", "load", "-o", out.getPath(), repository_file.getPath());

        // The controller's output is the failure message, so a non-zero exit shows its log.
        assertEquals(_controller.getOutput(), Integer.valueOf(0), _controller.waitForExit(120000));
        String output = _controller.getOutput();
        Map<String, String> instances = _ec2.getInstanceStates();
        // Exactly one instance was launched, and its final state shows that the controller
        // terminated it.
        assertEquals(output, 1, instances.size());
        String instance = instances.keySet().iterator().next();
        assertEquals("terminated", instances.get(instance));
        assertTrue(output, output.contains("Starting 1 cloud engines."));
        assertTrue(output, output.contains("Engine " + instance + " (Test [" + AmazonRegion.AZ_REGION_US.getName() + " / null]) is now active."));
        assertTrue(output, output.contains("(2 active users)"));
        assertTrue(output, output.contains("engine termination request successful: " + instance));
        // At least one request per user reached the site after the count taken before the run.
        assertTrue("the engine's virtual users asked the site", _site.getRequestCount() >= requests_before + 2);
        assertTrue(_engine.getOutput(), _engine.getOutput().contains(TextFactory.getText("console.LoadEngine.stopped")));

        LoadtestResult result = TestRepositories.reopen(out, _temp.getRoot()).getTestResultList().get(0);
        List<EngineMetricSetDefinition> engine_sets = result.getDefinition().getEngineDefinition().getEngineList();
        assertEquals(1, engine_sets.size());
        assertTrue(engine_sets.get(0).getName(), engine_sets.get(0).getName().startsWith(instance));
        IMetricSet samples = result.getMetricSetMap().getSet(engine_sets.get(0).getSetId());
        int users = engine_sets.get(0).findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
        // The most users shown by any sample must be 2; a lower maximum would mean the engine
        // never reported both users running at once.
        int most = 0;
        for (int i = 0; i < samples.getNumberSamples(); i++)
            most = Math.max(most, ((Number) samples.getSample(i).getMetric(users)).intValue());
        assertEquals("the engine reported its users", 2, most);
    }
}
