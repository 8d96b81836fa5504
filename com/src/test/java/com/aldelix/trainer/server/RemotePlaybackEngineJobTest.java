package com.aldelix.trainer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.engines.EngineAssignmentConfigurationBuilder;
import com.aldelix.trainer.model.engines.ManualEngineRule;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.ProgramProcess;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote load engine as the README starts it (RemotePlaybackEngine), carrying the virtual
 * users of a load test that the command-line controller ("CLIDispatcher execute") runs on it. Both
 * run as programs of their own: an engine and a controller share singletons (the engine instance,
 * the engine configurations) that can't both live in one virtual machine. The engine is named in
 * the repository with its port (the command line's -e only knows port 1099).
 */
public class RemotePlaybackEngineJobTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private LocalSite _site;
    private ProgramProcess _engine;
    private ProgramProcess _controller;

    @Before
    public void setUp() throws Exception {
        _site = new LocalSite("/index.html");
    }

    @After
    public void tearDown() throws Exception {
        // The controller closes first, then the engine it was using.
        if (_controller != null)
            _controller.close();
        if (_engine != null)
            _engine.close();
        _site.close();
    }

    @Test(timeout = 120000)
    public void theEngineRunsTheUsersOfTheControllersTestAndSendsItsSamples() throws Exception {
        // A free port, so the engine's registry doesn't collide with one already bound.
        int engine_port = ProgramProcess.freePort();
        File engine_folder = _temp.newFolder("engine");
        ProgramProcess.prepareFolder(engine_folder, engine_port);
        _engine = new ProgramProcess(engine_folder, engine_port, "com.aldelix.trainer.server.RemotePlaybackEngine");
        // The console texts come from TextFactory, so the test follows their wording.
        _engine.waitFor(TextFactory.getText("console.LoadEngine.ready"), 60000);
        assertTrue(_engine.getOutput(), _engine.getOutput().contains(TextFactory.getText("console.LoadEngine.listeningOn") + " "));
        // A second engine on the same registry port gives up and ends.
        try (ProgramProcess second = new ProgramProcess(engine_folder, engine_port, "com.aldelix.trainer.server.RemotePlaybackEngine")) {
            assertEquals(second.getOutput(), Integer.valueOf(1), second.waitForExit(30000));
            assertTrue(second.getOutput(), second.getOutput().contains(TextFactory.getText("console.LoadEngine.already_bound")));
        }

        // One page (10 s of think time per page), two users, 11 s; only the engine may run them.
        File repository_file = new File(_temp.getRoot(), "site.wpt");
        // Two users, 11 s; with 10 s of think time each user asks the page at least once, so the
        // site sees at least two requests.
        WptRepository repository = TestRepositories.create(repository_file, "pages", "load", 2, 11000, _site.url("/index.html"));
        EngineAssignmentConfigurationBuilder engines = new EngineAssignmentConfigurationBuilder();
        engines.addRule(new ManualEngineRule(new HostPort("127.0.0.1", engine_port), true));
        // Only the manual rule for this engine applies, so no user can run in the controller.
        TestRepositories.runOnlyOn(engines, repository, repository_file, "load");

        File controller_folder = _temp.newFolder("controller");
        // The controller's folder gets its own free port, apart from the engine's.
        ProgramProcess.prepareFolder(controller_folder, ProgramProcess.freePort());
        File out = new File(_temp.getRoot(), "out.wpt");
        int requests_before = _site.getRequestCount();
        // Port 0 and the same execute arguments the command line takes.
        _controller = new ProgramProcess(controller_folder, 0, "com.dalvinia.commandline.CLIDispatcher",
                "execute", "-t", "load", "-o", out.getPath(), repository_file.getPath());

        assertEquals(_controller.getOutput(), Integer.valueOf(0), _controller.waitForExit(90000));
        String output = _controller.getOutput();
        // The engine is named with or without its port.
        assertTrue(output, output.contains("Engine 127.0.0.1:" + engine_port + " is now active.")
                || output.contains("Engine 127.0.0.1 is now active."));
        assertTrue(output, output.contains("(2 active users)"));
        assertTrue(output, output.contains("Repository saved."));
        assertTrue("the engine's virtual users asked the site", _site.getRequestCount() >= requests_before + 2);
        // The load test ends but the engine keeps running; its console is used below.
        assertTrue(_engine.getOutput(), _engine.getOutput().contains(TextFactory.getText("console.LoadEngine.stopped")));

        LoadtestResult result = TestRepositories.reopen(out, _temp.getRoot()).getTestResultList().get(0);
        assertEquals(2, result.getMaxUsers());
        List<EngineMetricSetDefinition> engine_sets = result.getDefinition().getEngineDefinition().getEngineList();
        assertEquals(1, engine_sets.size());
        EngineMetricSetDefinition engine_set = engine_sets.get(0);
        assertTrue(engine_set.getName(), engine_set.getName().startsWith("127.0.0.1"));
        IMetricSet samples = result.getMetricSetMap().getSet(engine_set.getSetId());
        assertTrue("the engine's samples are in the result", samples.getNumberSamples() >= 1);
        int users = engine_set.findDefinitionIndex(PredefinedMetricDefinition.ENGINE_USERS);
        int most = 0;
        // The most users in any sample must equal the two the test asked for.
        for (int i = 0; i < samples.getNumberSamples(); i++)
            most = Math.max(most, ((Number) samples.getSample(i).getMetric(users)).intValue());
        assertEquals("the engine reported its users", 2, most);
        // The engine measures its machine's processor and disks through the Linux counters (/proc).
        int cpu = engine_set.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
        assertTrue(cpu >= 0);
        // Sample 0 must carry a number for CPU %.
        assertTrue("CPU % of the engine", samples.getSample(0).getMetric(cpu) instanceof Number);
        int disk = engine_set.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        assertTrue("Disk % of the engine", disk >= 0 && samples.getSample(0).getMetric(disk) instanceof Number);

        // The console: an unknown command is named, "quit" ends the engine.
        _engine.send("hello");
        _engine.waitFor("Unrecognized command: hello", 10000);
        _engine.send(TextFactory.getText("console.ExitWatcher.quit"));
        // "quit" ends the engine with exit status 0.
        assertEquals(Integer.valueOf(0), _engine.waitForExit(20000));
    }

}
