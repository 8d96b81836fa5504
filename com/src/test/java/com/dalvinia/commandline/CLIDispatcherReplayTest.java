/*
 * Each test builds site.wpt with a testcase "pages" holding three pages of a LocalSite, runs
 * replay through CliRun, and checks the exit code, the printed lines, the number of requests the
 * site received and the replay record saved back into the file. Removing pages from the site turns
 * a replay into a failure; the exit code then equals the number of failed testcases, while bad
 * arguments give -1 and a repository that cannot be opened gives 1.
 */
package com.dalvinia.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.CliRun;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The replay command as the README starts it: CLIDispatcher with "replay [-t testcase] FILE.wpt",
 * replaying testcases recorded from a local site.
 */
public class CLIDispatcherReplayTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private LocalSite _site;
    private File _workspace;
    private String _output;

    @Before
    public void setUp() throws Exception {
        // All three pages are served at first; tests remove some of them to make a replay fail.
        _site = new LocalSite("/index.html", "/about.html", "/contact.html");
        _workspace = _temp.newFolder("workspace");
    }

    @After
    public void tearDown() {
        _site.close();
    }

    /** Runs the command through CLIDispatcher, keeping what it printed in _output. */
    private int run(String... args) {
        CliRun run = CliRun.run(args);
        _output = run.output;
        return run.exit;
    }

    /**
     * The profile "load" and its numbers are not used by replay, which replays only the testcase
     * "pages".
     */
    private File createRepository() throws Exception {
        File file = new File(_temp.getRoot(), "site.wpt");
        TestRepositories.create(file, "pages", "load", 1, 2000,
                _site.url("/index.html"), _site.url("/about.html"), _site.url("/contact.html"));
        return file;
    }


    @Test(timeout = 60000)
    public void replaysTheRepositoryAgainstItsSiteAndSavesTheResult() throws Exception {
        File file = createRepository();
        int requests_before = _site.getRequestCount();

        // Without an output option, the replay record is written back into the same file, as the
        // reopen below shows.
        int exit = run("replay", "-w", _workspace.getPath(), file.getPath());

        assertEquals(0, exit);
        assertTrue(_output, _output.contains("replay started - 1 testcases total."));
        assertTrue(_output, _output.contains("replay finished - 1 testcases completed."));
        // Exactly one request per recorded page: 3 pages give 3 requests.
        assertEquals("every page asked again", 3, _site.getRequestCount() - requests_before);
        HTTPTestCase testcase = TestRepositories.reopen(file, _temp.getRoot()).getTestCase("pages");
        assertEquals("the replay is saved in the file", 1, testcase.getNumberReplays());
        assertTrue(testcase.lastReplayIsSuccessful());
    }

    @Test(timeout = 60000)
    public void aPageGoneFromTheSiteIsAFailureAndTheExitCode() throws Exception {
        File file = createRepository();
        // The second page now fails, so the single testcase fails.
        _site.remove("/about.html");

        int exit = run("replay", "-w", _workspace.getPath(), file.getPath());

        // One failed testcase gives exit code 1.
        assertEquals(1, exit);
        assertTrue(_output, _output.contains("failed testcases: 1"));
        HTTPTestCase testcase = TestRepositories.reopen(file, _temp.getRoot()).getTestCase("pages");
        assertEquals(1, testcase.getNumberReplays());
        assertFalse(testcase.lastReplayIsSuccessful());
    }

    @Test(timeout = 90000)
    public void theExitCodeCountsFailedTestcasesAndTReplaysOnlyTheNamedOne() throws Exception {
        File file = createRepository();
        // A second testcase "contact" is added and the repository is saved and closed before the
        // copy, so named.wpt holds both testcases and no replays yet.
        WptRepository repository = WptRepository.openExistingRepository(file, null);
        new UrlListTestcaseBuilder(repository, "contact", new String[] { _site.url("/contact.html") }).build();
        repository.save();
        repository.close();
        File named = new File(_temp.getRoot(), "named.wpt");
        Files.copy(file.toPath(), named.toPath());
        // Each testcase now has a missing page: "pages" loses index.html and "contact" loses
        // contact.html.
        _site.remove("/index.html");
        _site.remove("/contact.html");

        assertEquals("two testcases failed", 2, run("replay", "-w", _workspace.getPath(), file.getPath()));
        assertTrue(_output, _output.contains("replay started - 2 testcases total."));

        // -t limits the run to "contact", so only its one failure counts toward the exit code.
        assertEquals(1, run("replay", "-w", _workspace.getPath(), "-t", "contact", named.getPath()));
        assertTrue(_output, _output.contains("replay started - 1 testcases total."));
        repository = TestRepositories.reopen(named, _temp.getRoot());
        assertEquals(1, repository.getTestCase("contact").getNumberReplays());
        assertEquals("-t leaves the other testcase alone", 0, repository.getTestCase("pages").getNumberReplays());
    }

    @Test(timeout = 30000)
    public void aTestcaseNameThatMatchesNothingFinishesWithNothingReplayed() throws Exception {
        File file = createRepository();
        int requests_before = _site.getRequestCount();

        // A name that matches no testcase is not an error: nothing runs and the exit code is 0.
        int exit = run("replay", "-w", _workspace.getPath(), "-t", "no such testcase", file.getPath());

        assertEquals(0, exit);
        assertTrue(_output, _output.contains("replay started - 0 testcases total."));
        assertTrue(_output, _output.contains("replay finished - 0 testcases completed."));
        assertEquals(requests_before, _site.getRequestCount());
    }

    @Test(timeout = 30000)
    public void aRepositoryThatCannotBeOpenedSaysWhyAndExitsOne() throws Exception {
        File missing = new File(_temp.getRoot(), "missing.wpt");
        assertEquals(1, run("replay", "-w", _workspace.getPath(), missing.getPath()));
        assertTrue(_output, _output.contains("File does not exist: " + missing.getAbsolutePath()));

        // The file exists but its content is not a repository, which gives the second message.
        File junk = _temp.newFile("junk.wpt");
        Files.write(junk.toPath(), "not a repository".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, run("replay", "-w", _workspace.getPath(), junk.getPath()));
        assertTrue(_output, _output.contains("Unable to open file: " + junk.getAbsolutePath()));
    }

    @Test(timeout = 30000)
    public void noCommandAnUnknownOneOrNoRepositoryPrintsTheUsage() {
        // No arguments at all print the general usage.
        assertEquals(-1, run());
        assertTrue(_output, _output.contains("Usage: cli COMMAND"));

        // An unknown command lists the known commands instead.
        assertEquals(-1, run("frobnicate"));
        assertTrue(_output, _output.contains("replay - replay one or more testcases"));

        // A command with no repository argument prints that command's own usage.
        assertEquals(-1, run("replay", "-w", _workspace.getPath()));
        assertTrue(_output, _output.contains("usage: cli replay [options] repository"));
    }
}
