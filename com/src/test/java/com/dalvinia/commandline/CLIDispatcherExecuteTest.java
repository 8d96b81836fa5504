/*
 * Each test builds a repository with TestRepositories, runs execute through CliRun, then checks
 * the exit code, the printed text, the site's request count and the files left behind. setUp saves
 * user.home and Debug.log before pointing user.home at a fresh folder, and tearDown puts both
 * back, so these JVM-wide settings do not leak into other tests. The refusal cases compare the
 * site's request count before and after the run to prove that no virtual user reached the site.
 */
package com.dalvinia.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.LPValidation;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.aldelix.util.Logger;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.privilege.CurrentLicenseVersion;
import com.dalvinia.privilege.DemoStatus;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.CliRun;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The execute command as the README starts it: CLIDispatcher with
 * "execute -t PROFILE -o OUT.wpt -r REPORT.zip FILE.wpt", running a load test on the local engine
 * against a local site. Without a licence the program runs in its demo mode; the user's home is a
 * temporary folder here, so the demo state (.peltanor/version.txt) and the log are the test's own.
 */
public class CLIDispatcherExecuteTest {

    /**
     * JUnit gives every test a new root folder and deletes it afterwards, so the repositories,
     * outputs and home folder never outlive one test.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private LocalSite _site;
    private File _workspace;
    private File _home;
    /**
     * The value before setUp changed it; tearDown restores it whether the test passed or failed.
     */
    private String _saved_home;
    private Logger _saved_logger;
    /**
     * Printed text of the last run call, overwritten by each call and used as the failure message
     * of most asserts.
     */
    private String _output;

    @Before
    public void setUp() throws Exception {
        // Started first because createRepository builds its page URLs from this site.
        _site = new LocalSite("/index.html");
        _workspace = _temp.newFolder("workspace");
        _home = _temp.newFolder("home");
        _saved_home = System.getProperty("user.home");
        _saved_logger = Debug.log;
        // Set before any run, so every CliRun in the test works against the empty temporary home.
        System.setProperty("user.home", _home.getPath());
    }

    @After
    public void tearDown() {
        _site.close();
        // Restored before the logger, from the values captured in setUp; a logger set during a run
        // does not outlast the test.
        System.setProperty("user.home", _saved_home);
        Debug.setLogger(_saved_logger);
    }

    /** Runs the command through CLIDispatcher, keeping what it printed (both streams) in _output. */
    private int run(String... args) {
        // CliRun returns both the exit code and the combined output; only the output is kept for
        // the asserts.
        CliRun run = CliRun.run(args);
        _output = run.output;
        return run.exit;
    }

    /**
     * A repository of one page of the local site and a profile "load" of the given users. The
     * builder gives each page 10 s of think time, so the test must last a little longer.
     */
    private File createRepository(String name, int users) throws Exception {
        File file = new File(_temp.getRoot(), name);
        // One testcase "pages" holding one page, and a profile "load"; 11000 ms is just over the
        // 10 s think time.
        TestRepositories.create(file, "pages", "load", users, 11000, _site.url("/index.html"));
        return file;
    }


    @Test(timeout = 90000)
    public void runsTheProfileSavesTheResultAndWritesTheReport() throws Exception {
        File file = createRepository("site.wpt", 2);
        File out = new File(_temp.getRoot(), "out.wpt");
        File report = new File(_temp.getRoot(), "report.zip");
        // Read before the run, so the later comparison counts only the requests the execute
        // command made.
        int requests_before = _site.getRequestCount();

        // The -r option makes the command also write the report zip checked below.
        int exit = run("execute", "-w", _workspace.getPath(), "-t", "load", "-o", out.getPath(), "-r", report.getPath(), file.getPath());

        assertEquals(_output, 0, exit);
        assertTrue(_output, _output.contains("DEMO edition"));
        assertTrue("progress is printed: " + _output, _output.contains("active users)"));
        assertTrue(_output, _output.contains("Saving to: " + out.getAbsolutePath()));
        assertTrue(_output, _output.contains("done."));
        // A strict increase is enough here; the exact count depends on how many think-time cycles
        // fit in the run.
        assertTrue("the virtual users asked the site", _site.getRequestCount() > requests_before);

        WptRepository saved = TestRepositories.reopen(out, _temp.getRoot());
        assertEquals(1, saved.getTestcaseList().size());
        assertEquals(1, saved.getTestResultList().size());
        LoadtestResult result = saved.getTestResultList().get(0);
        assertEquals("load", result.getName());
        // Peak users come from the profile's 2 users, not from a measured count.
        assertEquals(2, result.getMaxUsers());
        // The result went to out.wpt through -o; the source repository reopened from disk still
        // holds no result.
        assertEquals("the source repository is left as it was", 0, TestRepositories.reopen(file, _temp.getRoot()).getTestResultList().size());

        // All entries are read into memory, keyed by their path inside the zip, such as
        // report/Summary.html.
        Map<String, byte[]> entries = readZip(report);
        for (String page : new String[] { "index.html", "toc.html", "ExecutiveSummary.html", "Summary.html", "errors.html", "configuration.html" }) {
            assertTrue(page + " in " + entries.keySet(), entries.containsKey("report/" + page));
        }
        String summary = new String(entries.get("report/Summary.html"), StandardCharsets.UTF_8);
        assertTrue(summary, summary.contains("<th>Peak Users</th><td>2</td>"));
        assertTrue(summary, summary.contains("src=\"hps.png"));
        // ImageIO.read returns null for bytes it cannot decode, so a non-null image proves hps.png
        // is a readable picture.
        assertNotNull("a chart is a PNG image", ImageIO.read(new java.io.ByteArrayInputStream(entries.get("report/hps.png"))));
        String csv = new String(entries.get("report/summary.csv"), StandardCharsets.UTF_8);
        assertTrue(csv, csv.startsWith("\"Time\", \"Total Users\""));
        String index = new String(entries.get("report/index.html"), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("src=\"ExecutiveSummary.html\""));

        // Every text of the templates is found (a missing text key shows as <key>).
        Pattern missing_text = Pattern.compile("<[A-Za-z_-]+\\.[A-Za-z_.-]+>");
        // The pattern needs a dot inside the angle brackets, so ordinary tags such as <td> or <th>
        // never match; only key-like text such as <a.b> does.
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (entry.getKey().endsWith(".html")) {
                Matcher m = missing_text.matcher(new String(entry.getValue(), StandardCharsets.UTF_8));
                // The message runs m.find() first, which moves the matcher; find(0) resets it and
                // searches again from the start, so the check does not depend on that call.
                assertFalse(entry.getKey() + ": " + (m.find() ? m.group() : ""), m.find(0));
            }
        }
    }

    /**
     * Entries with the same name overwrite each other in the map; try-with-resources closes the
     * zip even when a read fails.
     */
    private static Map<String, byte[]> readZip(File file) throws Exception {
        Map<String, byte[]> entries = new HashMap<String, byte[]>();
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry entry = e.nextElement();
                entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
            }
        }
        return entries;
    }

    @Test(timeout = 30000)
    public void aProfileNameNotInTheRepositoryIsNamedAndNothingRuns() throws Exception {
        File file = createRepository("site.wpt", 1);
        File out = new File(_temp.getRoot(), "out.wpt");
        int requests_before = _site.getRequestCount();

        int exit = run("execute", "-w", _workspace.getPath(), "-t", "nothing", "-o", out.getPath(), file.getPath());

        // A profile name not found gives exit code -1, as do the other refusals below.
        assertEquals(-1, exit);
        assertTrue(_output, _output.contains("Couldn't find 'nothing' inside 'site.wpt'."));
        // No output file and no new request: the command stopped before the engine started.
        assertFalse(out.exists());
        assertEquals(requests_before, _site.getRequestCount());
    }

    @Test(timeout = 30000)
    public void withoutProfilesOrRepositoryItSaysWhatIsMissing() throws Exception {
        File empty = new File(_temp.getRoot(), "empty.wpt");
        // A repository saved with no testcase and no profile.
        new WptRepository().save(empty);

        // Without -t, and with no profiles to fall back on, the command names the repository file
        // in its message.
        assertEquals(-1, run("execute", "-w", _workspace.getPath(), empty.getPath()));
        assertTrue(_output, _output.contains("The repository (empty.wpt) contains no load configurations"));

        File missing = new File(_temp.getRoot(), "missing.wpt");
        // The message repeats the path as it was given on the command line.
        assertEquals(-1, run("execute", "-w", _workspace.getPath(), "-t", "load", missing.getPath()));
        assertTrue(_output, _output.contains("Couldn't find repository: " + missing.getPath()));
    }

    /** The demo allows 50 users: a profile of more is refused before anything runs. */
    @Test(timeout = 30000)
    public void theDemoRefusesMoreThanFiftyUsers() throws Exception {
        // 51 users, one more than the demo allows.
        File file = createRepository("many.wpt", 51);
        File out = new File(_temp.getRoot(), "out.wpt");
        int requests_before = _site.getRequestCount();

        int exit = run("execute", "-w", _workspace.getPath(), "-t", "load", "-o", out.getPath(), file.getPath());

        assertEquals(-1, exit);
        assertTrue(_output, _output.contains("Test profile does not validate"));
        assertTrue(_output, _output.contains("PLEASE_LICENSE_MORE_VIRTUAL_USERS"));
        assertFalse(out.exists());
        assertEquals(requests_before, _site.getRequestCount());
    }

    /** The limit is the demo's own: 50 users pass the licence check, 51 do not. */
    @Test(timeout = 30000)
    public void fiftyUsersAreWithinTheDemoLimit() throws Exception {
        // LPValidation is called directly here, without CliRun, so the demo status providers are
        // installed first: one reading from file at position 1, the default at position 0.
        DemoStatus.setDemoStatusProvider(1, DemoStatus.FROM_FILE);
        DemoStatus.setDemoStatusProvider(0, DemoStatus.FROM_DEFAULT);
        LoadProfile fifty = TestRepositories.create(new File(_temp.getRoot(), "fifty.wpt"), "pages", "load", 50, 11000, _site.url("/index.html")).getLoadtest("load");
        LoadProfile more = TestRepositories.create(new File(_temp.getRoot(), "more.wpt"), "pages", "load", 51, 11000, _site.url("/index.html")).getLoadtest("load");

        // 50 is the boundary: it is still valid, while 51 is not.
        assertTrue(LPValidation.validateLicensePermissionsForLoadProfile(fifty).isValid());
        assertFalse(LPValidation.validateLicensePermissionsForLoadProfile(more).isValid());
    }

    /** Once the demo time in .peltanor/version.txt has run out, no user is allowed. */
    @Test(timeout = 30000)
    public void anEndedDemoRefusesEvenOneUser() throws Exception {
        File file = createRepository("site.wpt", 1);
        File prefs = new File(_home, ".peltanor");
        prefs.mkdirs();
        // One minute in the past, so the demo period counts as ended.
        long ended = System.currentTimeMillis() - 60000;
        // The file holds the current licence version and the end time in base 36, for example 1295
        // written as "zz".
        Files.write(new File(prefs, "version.txt").toPath(),
                ("v=" + CurrentLicenseVersion.get() + "\nt=" + Long.toString(ended, 36) + "\n").getBytes(StandardCharsets.ISO_8859_1));
        int requests_before = _site.getRequestCount();

        // No -o is given, because the licence check refuses the run before any output would be
        // saved.
        int exit = run("execute", "-w", _workspace.getPath(), "-t", "load", file.getPath());

        assertEquals(-1, exit);
        assertTrue(_output, _output.contains("PLEASE_LICENSE_MORE_VIRTUAL_USERS"));
        assertEquals(requests_before, _site.getRequestCount());
    }
}
