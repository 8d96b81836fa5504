/*
 * Each test first records a repository file from a local site that is shut down before anything is
 * served, so every body must come from the recording. One test restores the file, starts the
 * server on a free port and fetches pages over HTTP. Another runs main with a missing testcase, a
 * missing file and too few arguments and compares what it printed. The last calls findTestcase by
 * reflection to check exact, prefix and substring lookup and the notice printed for the last two.
 */
package com.dalvinia.net.http.server.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.trainer.model.urlasm.UrlListTestcaseBuilder;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DiagnosticWebServer REPOSITORY.wpt TESTCASE: serves a testcase's recorded responses over HTTP.
 * The server is started as main starts it, on a free port instead of 80.
 */
public class DiagnosticWebServerTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * Holds what the latest runMain call printed; each call replaces it.
     */
    private String _output;

    /** Records "site" (and "checkout flow") from a local site that is closed afterwards. */
    private File createRepository() throws Exception {
        File file = new File(_temp.getRoot(), "site.wpt");
        // The site is closed when this block ends, after the file is saved.
        try (LocalSite site = new LocalSite("/a.html", "/dir/b.html", "/pay.html")) {
            // The second page is recorded with the query ?x=1, which is why the server test asks
            // for /dir/b.html?x=1.
            WptRepository repository = TestRepositories.create(file, "site", "load", 1, 2000,
                    site.url("/a.html"), site.url("/dir/b.html") + "?x=1");
            new UrlListTestcaseBuilder(repository, "checkout flow", new String[] { site.url("/pay.html") }).build();
            repository.save(file);
        }
        return file;
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Five-second timeouts make a server that never answers fail the fetch instead of hanging
        // until the test's 60-second timeout.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // HttpURLConnection throws from getInputStream on error statuses such as 404, so a page
        // the server cannot serve fails here before the status assert.
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private void runMain(String... args) {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            DiagnosticWebServer.main(args);
        } finally {
            // System.out is put back first so later output is not swallowed even if main throws;
            // the captured text is then echoed to the real stream so it still shows in the test
            // log.
            System.setOut(original);
            _output = new String(captured.toByteArray(), StandardCharsets.UTF_8);
            original.print(_output);
        }
    }

    @Test(timeout = 60000)
    public void servesTheRecordedBodiesAfterTheSiteIsGone() throws Exception {
        File file = createRepository();
        TrainerFile trainer_file = new TrainerFile();
        trainer_file.restoreFromDisk(file, (iProcessListener) null);
        HTTPTestCase testcase = trainer_file.getTestCases().getTestCase("site");

        DiagnosticWebServer server = new DiagnosticWebServer(new NetworkContext(), new TestcaseDrivenResponseSource(testcase));
        // Port 0 asks for any free port; getPort then gives the port actually bound, which the
        // base URL below is built from.
        server.setPort(0);
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getPort();
            assertEquals("<html><body>page /a.html</body></html>", fetch(base + "/a.html"));
            assertEquals("<html><body>page /dir/b.html</body></html>", fetch(base + "/dir/b.html?x=1"));
            // The repeated fetch checks that a recorded response is served again and not used up
            // by the first request.
            assertEquals("asked again", "<html><body>page /a.html</body></html>", fetch(base + "/a.html"));
        } finally {
            server.stop();
        }
    }

    @Test(timeout = 60000)
    public void aTestcaseOrFileThatIsNotThereIsSaidAndNothingIsServed() throws Exception {
        File file = createRepository();

        runMain(file.getPath(), "no such testcase");
        assertEquals("Unable to find 'no such testcase' in " + file.getPath(), _output.trim());

        File missing = new File(_temp.getRoot(), "missing.wpt");
        runMain(missing.getPath(), "site");
        // Both messages appear for a missing file, so main goes on to the lookup after reporting
        // that the file does not exist.
        assertTrue(_output, _output.contains(missing.getPath() + " does not exist."));
        assertTrue(_output, _output.contains("Unable to find 'site' in " + missing.getPath()));

        runMain(file.getPath());
        assertEquals("Usage: DiagnosticWebServer filename casename", _output.trim());
    }

    @Test(timeout = 60000)
    public void aNameIsLookedUpExactlyThenAsAPrefixThenAsAPart() throws Exception {
        File file = createRepository();
        Method find = DiagnosticWebServer.class.getDeclaredMethod("findTestcase", String.class, String.class);
        // invoke is called with a null receiver, so findTestcase is static; setAccessible lets the
        // test call it whatever its declared access.
        find.setAccessible(true);

        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        HTTPTestCase exact, prefix, part;
        try {
            exact = (HTTPTestCase) find.invoke(null, file.getPath(), "site");
            prefix = (HTTPTestCase) find.invoke(null, file.getPath(), "check");
            part = (HTTPTestCase) find.invoke(null, file.getPath(), "flow");
        } finally {
            System.setOut(original);
        }
        String output = new String(captured.toByteArray(), StandardCharsets.UTF_8);

        assertEquals("site", exact.getName());
        assertEquals("checkout flow", prefix.getName());
        assertEquals("checkout flow", part.getName());
        assertFalse("an exact name says nothing", output.contains("'site' not found"));
        // check is a prefix of checkout flow and flow only a part of it; each fallback prints a
        // notice naming the testcase used instead, while the exact match prints none.
        assertTrue(output, output.contains("testcase 'check' not found - using 'checkout flow'"));
        assertTrue(output, output.contains("testcase 'flow' not found - using 'checkout flow'"));
        // A name that matches nothing gives null; this call runs after System.out is restored, so
        // anything it prints goes to the real stream.
        assertNull(find.invoke(null, file.getPath(), "nothing like it"));
    }
}
