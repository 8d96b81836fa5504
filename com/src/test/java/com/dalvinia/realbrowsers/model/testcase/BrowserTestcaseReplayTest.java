/*
 * Runs the command line replay on a repository that holds a browser testcase built from recorded
 * events against a local two-page site, then reopens the file to read the saved replay. setUp
 * starts the site, points the preferences at a workspace folder and registers HtmlUnitAsChrome,
 * which tearDown removes again. recordRepository builds the three-step testcase and saves it, and
 * run invokes the command and keeps its output. The tests cover a passing and a failing
 * verification, picking testcases with -t and the order of both kinds, and a load-test virtual
 * user whose startup delay is set while its thread waits to be played.
 */
package com.dalvinia.realbrowsers.model.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.Chrome;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.realbrowsers.recording.RealBrowserTestcaseBuilder;
import com.dalvinia.realbrowsers.recording.events.RecordedBrowserEvent;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.CliRun;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;
import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.htmlunit.HtmlUnitDriver;

/**
 * "cli replay" of a browser testcase recorded from a local site: the recorder's events build the
 * steps (RealBrowserTestcaseBuilder), the replay runs them in a SteppedBrowserVirtualUser through
 * BrowserProvider. The browser is Selenium's HtmlUnitDriver, configured as the Chrome entry, so the
 * test needs no installed browser (no Chrome or chromedriver is installed here, and the code finds
 * no Chrome on Linux).
 */
public class BrowserTestcaseReplayTest {

    /**
     * A new folder for each test, holding the workspace, the repository file and its copy.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * Serves /index.html and /about.html; its request count shows whether the replay opened the
     * pages.
     */
    private LocalSite _site;
    private File _workspace;
    /**
     * Output of the last run, used as the assertion message so that a failure shows what the
     * command printed.
     */
    private String _output;
    /**
     * The one instance registered in setUp and deleted in tearDown by the same reference; it is
     * also the browser specification of the load-test user.
     */
    private final Chrome _browser = new HtmlUnitAsChrome();

    /** The browser entry the replay finds for Chrome testcases; it drives HtmlUnit. */
    private static class HtmlUnitAsChrome extends Chrome {
        HtmlUnitAsChrome() {
            super("HtmlUnit (test)", "0", new File("htmlunit"));
        }

        /**
         * Ignores the context and returns a BrowserInstance whose driver is a new HtmlUnitDriver,
         * so every launch of this entry drives HtmlUnit inside the JVM.
         */
        @Override
        public BrowserInstance getBrowserInstance(BrowserContext context) {
            return new BrowserInstance() {
                @Override
                protected WebDriver createDriver() {
                    return new HtmlUnitDriver();
                }

                @Override
                protected String getName() {
                    return "HtmlUnit";
                }
            };
        }
    }

    @Before
    public void setUp() throws Exception {
        // A new site for each test, closed in tearDown.
        _site = new LocalSite("/index.html", "/about.html");
        _workspace = _temp.newFolder("workspace");
        // The preferences folder the replay command uses for this workspace, so the browser list
        // is saved there and not in the checkout.
        File preferences = new File(_workspace, ".metadata/.plugins/com.dalvinia.util");
        preferences.mkdirs();
        SystemProperties.setPreferencesFileLocation(preferences.getPath());
        // The entry is registered after the preferences location is set, so the browser list it
        // saves goes under the workspace.
        BrowserConfigurationManager.getInstance().addBrowser(_browser);
    }

    @After
    public void tearDown() {
        // Removing the entry keeps later tests from finding it; each test registers its own.
        BrowserConfigurationManager.getInstance().delete(_browser);
        _site.close();
    }

    private int run(String... args) {
        // CliRun runs the command and returns its exit code and output; the output stays in
        // _output for the caller's assertions.
        CliRun run = CliRun.run(args);
        _output = run.output;
        return run.exit;
    }

    /** A repository holding the testcase "recorded": open index.html, verify a text, open about.html. */
    private File recordRepository(String verifiedText) throws Exception {
        RealBrowserTestcaseBuilder builder = new RealBrowserTestcaseBuilder();
        String index = _site.url("/index.html");
        String about = _site.url("/about.html");
        // Each page comes from an onBeforeNavigate and an onCommitted of a typed navigation, and
        // add_verify adds a check for the selected text on index.html; the builder turns these
        // into the three steps checked below.
        String[] events = {
            "{\"type\":\"onBeforeNavigate\",\"url\":\"" + index + "\"}",
            "{\"type\":\"onCommitted\",\"url\":\"" + index + "\",\"transitionType\":\"typed\"}",
            "{\"type\":\"add_verify\",\"url\":\"" + index + "\",\"verify_type\":\"selection_on_page\",\"verify_text\":\"" + verifiedText + "\"}",
            "{\"type\":\"onBeforeNavigate\",\"url\":\"" + about + "\"}",
            "{\"type\":\"onCommitted\",\"url\":\"" + about + "\",\"transitionType\":\"typed\"}",
        };
        for (String event : events) {
            builder.processEvent(RecordedBrowserEvent.parseEvent(event));
        }
        builder.finishRecording();
        SteppedTestcase testcase = builder.getTestcase();
        // savedReplay and the -t option look the testcase up by this name.
        testcase.setName("recorded");
        assertEquals(3, testcase.getChildSteps().size());

        // The repository file lives in the temporary root, outside the workspace.
        File file = new File(_temp.getRoot(), "browser.wpt");
        WptRepository repository = new WptRepository();
        repository.save(file);
        repository.addBrowserTestcase(testcase);
        repository.save(file);
        repository.close();
        return file;
    }

    private BrowserTestcaseReplay savedReplay(File file) throws Exception {
        // Reopens the file the command wrote, so the replay found here is the one the run saved,
        // not an object held in memory.
        BrowserTestcaseReplay replay = ((SteppedTestcase) TestRepositories.reopen(file, _temp.getRoot()).getBrowserTestcase("recorded")).getLastReplay();
        assertNotNull("the replay is saved in the file", replay);
        return replay;
    }

    @Test(timeout = 60000)
    public void aRecordedBrowserTestcaseReplaysItsStepsAgainstTheSite() throws Exception {
        File file = recordRepository("page /index.html");
        // Requests are counted before the run, so only the replay's requests make up the
        // difference.
        int requests_before = _site.getRequestCount();

        // Runs every testcase of the repository with the workspace's preferences.
        int exit = run("replay", "-w", _workspace.getPath(), file.getPath());

        assertEquals(_output, 0, exit);
        assertTrue(_output, _output.contains("replay finished - 1 testcases completed."));
        assertFalse(_output, _output.contains("failed testcases"));
        // At least one request for each of the two pages.
        assertTrue("both pages were opened", _site.getRequestCount() - requests_before >= 2);
        BrowserTestcaseReplay replay = savedReplay(file);
        assertTrue(replay.getErrors().toString(), replay.getErrors().isEmpty());
        String log = replay.getTestcaseLog().toString();
        // The log names the Go to step of about.html with its full URL.
        assertTrue(log, log.contains("Go to \"" + _site.url("/about.html") + "\""));
        assertTrue(log, log.contains("Testcase finished"));
    }

    @Test(timeout = 60000)
    public void aVerificationThatFailsFailsTheTestcaseAndTheExitCode() throws Exception {
        // The verified text is not on the page, so the verify step, the second of three, fails.
        File file = recordRepository("not on the page");

        int exit = run("replay", "-w", _workspace.getPath(), file.getPath());

        // Exit code 1 marks the failed testcase.
        assertEquals(_output, 1, exit);
        assertTrue(_output, _output.contains("failed testcases: 1"));
        BrowserTestcaseReplay replay = savedReplay(file);
        assertEquals(1, replay.getErrors().size());
        assertTrue(replay.getErrors().toString(), replay.getErrors().get(0).toString().contains("Verification failed"));
        assertFalse("the steps after the failure are not run",
                replay.getTestcaseLog().toString().contains("Started step: Go to \"" + _site.url("/about.html") + "\""));
    }

    @Test(timeout = 90000)
    public void tPicksTheBrowserTestcaseByNameAndAllTakesBothKinds() throws Exception {
        File file = recordRepository("page /index.html");
        WptRepository repository = WptRepository.openExistingRepository(file, null);
        // Adds a URL-list testcase named pages with the about.html URL, so the repository holds
        // one testcase of each kind.
        new UrlListTestcaseBuilder(repository, "pages", new String[] { _site.url("/about.html") }).build();
        repository.save();
        repository.close();

        // A replayed repository stays locked, so each run gets its own copy.
        File all = new File(_temp.getRoot(), "all.wpt");
        Files.copy(file.toPath(), all.toPath());

        // -t recorded selects the browser testcase alone, so one testcase is reported.
        int exit = run("replay", "-w", _workspace.getPath(), "-t", "recorded", file.getPath());
        assertEquals(_output, 0, exit);
        assertTrue(_output, _output.contains("replay started - 1 testcases total."));
        assertTrue(_output, _output.contains("started testcase recorded"));

        // Runs on the copy taken before the first run; both testcases run.
        exit = run("replay", "-w", _workspace.getPath(), all.getPath());
        assertEquals(_output, 0, exit);
        assertTrue(_output, _output.contains("replay started - 2 testcases total."));
        assertTrue("browser testcases run first: " + _output,
                _output.indexOf("started testcase recorded") < _output.indexOf("started testcase pages"));
    }

    /**
     * As a load test starts a browser user: it is built, given its startup delay and then played;
     * the delay is set once its thread is already waiting to be played.
     */
    @Test(timeout = 60000)
    public void aStartupDelaySetBeforePlayHoldsBackTheTestcase() throws Exception {
        // The testcase is reopened from the saved file before the profile is built on it.
        SteppedTestcase testcase = (SteppedTestcase) TestRepositories.reopen(recordRepository("page /index.html"), _temp.getRoot()).getBrowserTestcase("recorded");
        // As a load test does: a one-entry profile on the recorded testcase with this test's
        // browser entry as its default, prepared, then a result, a user context and a metrics
        // accumulator built from it.
        LoadProfileEntry entry = new LoadProfileEntry(testcase);
        LoadProfile profile = LoadProfile.prepareSingleEntryProfile("profile", entry, new ParameterSetProvider());
        profile.setDefaultBrowserSpec(new BrowserSpecification(_browser));
        profile.prepareForTest();
        LoadtestResult result = new LoadtestResult(profile);
        UserContext context = entry.createUserContext(null, ReplayMode.UNATTENDED);
        context.setReplayContext(new ReplayContext());
        VUMetricsAccumulator accumulator = new VUMetricsAccumulator(new VUConfigurationData(result), context.getReplayContext(), null);
        accumulator.setStartTime(System.currentTimeMillis());
        // Built from the result's first profile entry definition, which matches the single entry
        // above; its thread already exists when the constructor returns.
        SteppedBrowserVirtualUser user = new SteppedBrowserVirtualUser(new VUGroup(), result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0),
                new BrowserSpecification(_browser), context, new ParameterProvider(new ParameterSetProvider()), accumulator);
        CountDownLatch started = new CountDownLatch(1);
        // bcStarted marks the start of the testcase; the latch lets the test wait for it.
        user.addVUEventListener(new BaseVUListener() {
            public void bcStarted() { started.countDown(); }
        });
        // Polls until the user's thread waits to be played, so the delay below is set on a thread
        // that is already parked, which is the case under test; the test timeout bounds the loop.
        while (user.getThread().getState() != Thread.State.WAITING)
            Thread.sleep(10);

        // Four seconds, measured from just before play.
        user.setStartupDelay(4000);
        long played = System.currentTimeMillis();
        user.play();
        started.await();
        long waited = System.currentTimeMillis() - played;
        // Stops the user and waits for its thread, so it has ended before tearDown removes the
        // browser entry and closes the site.
        user.requestStop();
        user.getThread().join();
        // The latch was released no sooner than 4000 ms after play, so the delay that was set late
        // still held back the testcase.
        assertTrue("the testcase started after " + waited + " ms", waited >= 4000);
    }
}
