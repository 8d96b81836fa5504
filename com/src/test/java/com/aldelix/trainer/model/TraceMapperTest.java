/*
 * The class setup runs the load test once, so both tests map the same archive. It builds a
 * two-page repository against a local site, saves it, writes a settings file that turns on session
 * logging into a new workspace, and runs "execute" on that workspace through CLIDispatcher. Each
 * test then writes its own dump folder with a summary.txt, calls TraceMapper.main with the archive
 * and that folder, and inspects the files in the TXN folders. The helpers build the dump folder,
 * list matching file names, collect the archive's log.txt files recursively and read files as
 * UTF-8.
 */
package com.aldelix.trainer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldelix.net.WebPage;
import com.dalvinia.commandline.CLIDispatcher;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TraceMapper ARCHIVE DUMP: maps the session-log archive an engine writes (SessionLoggingEnabled
 * in the settings) onto a dump folder's summary.txt, copying each logged transaction into its TXN
 * folder. The archive comes from a short local load test ("execute", one user for 3 seconds)
 * against a site that closes the connection after each response.
 */
public class TraceMapperTest {

    /**
     * Static so that the archive and workspace made in the class setup outlive each test.
     */
    @ClassRule
    public static TemporaryFolder _temp = new TemporaryFolder();

    private static LocalSite _site;
    private static File _archive;

    @BeforeClass
    public static void runALoadTestWithSessionLogging() throws Exception {
        _site = new LocalSite("/a.html", "/dir/b.html");
        File file = new File(_temp.getRoot(), "site.wpt");
        // One user, and a second page with the query x=1 so that its query parameters appear in
        // the logged request.
        WptRepository repository = TestRepositories.create(file, "site", "load", 1, 3000,
                _site.url("/a.html"), _site.url("/dir/b.html") + "?x=1");
        for (WebPage page : repository.getTestCase("site").getWebPages())
            page.setTimeDelay(200);
        // Saved again after the page delays change, so the run reads them from the file.
        repository.save(file);
        _site.closeConnections();

        _archive = new File(_temp.getRoot(), "sessionlogs");
        File workspace = _temp.newFolder("workspace");
        // The settings file goes into the workspace's metadata folder, which the run started with
        // -w below reads.
        File settings = new File(workspace, ".metadata/.plugins/com.dalvinia.util/" + SystemProperties.FILENAME);
        settings.getParentFile().mkdirs();
        // Backslashes are doubled because the properties format treats a backslash as an escape,
        // which would otherwise drop the separators of a Windows path.
        Files.write(settings.toPath(), ("SessionLoggingEnabled=true\nSessionLoggingLocation="
                + _archive.getAbsolutePath().replace("\\", "\\\\") + "\n").getBytes(StandardCharsets.ISO_8859_1));

        int exit = new CLIDispatcher().execute(new String[] { "execute", "-w", workspace.getPath(), "-t", "load", file.getPath() });
        // A non-zero exit fails the class setup, and with it both tests.
        assertEquals(0, exit);
    }

    @AfterClass
    public static void tearDown() {
        if (_site != null)
            _site.close();
        // the workspace's settings (session logging) no longer apply
        SystemProperties.setPreferencesFileLocation(SystemProperties.DEFAULT_PREFERENCES_LOCATION);
    }

    /** A dump folder GRANDPARENT/name/dump whose summary.txt lists the given lines. */
    private static File dump(String name, String... summary_lines) throws Exception {
        // Lines in summary.txt name folders from the grandparent, as name/dump/TC0001/..., so the
        // dump sits one level below a folder called name.
        File dump = new File(_temp.newFolder(name), "dump");
        // Empty TXN folders for both pages, into which the mapper copies files.
        new File(dump, "TC0001/W0000/TXN0001").mkdirs();
        new File(dump, "TC0001/W0001/TXN0001").mkdirs();
        StringBuilder summary = new StringBuilder();
        for (String line : summary_lines)
            summary.append(line).append("\r\n");
        Files.write(new File(dump, "summary.txt").toPath(), summary.toString().getBytes(StandardCharsets.UTF_8));
        return dump;
    }

    private static List<String> filesIn(File folder, String regex) {
        List<String> names = new ArrayList<String>();
        // Pattern.matches needs the whole file name to match the expression.
        for (String name : folder.list())
            if (Pattern.matches(regex, name))
                names.add(name);
        return names;
    }

    /** The log.txt files of all repeats in the archive (T#/BC#/VU#/R#/log.txt). */
    private static List<File> logs(File folder) {
        List<File> logs = new ArrayList<File>();
        // Descends into every subfolder, so log.txt files at any depth are found.
        for (File file : folder.listFiles()) {
            if (file.isDirectory())
                logs.addAll(logs(file));
            else if (file.getName().equals("log.txt"))
                logs.add(file);
        }
        return logs;
    }

    private static String read(File folder, String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    @Test(timeout = 60000)
    public void mapsEveryLoggedTransactionOntoItsDumpFolder() throws Exception {
        String a = _site.url("/a.html");
        String b = _site.url("/dir/b.html") + "?x=1";
        File dump = dump("mapped",
                "1) Testcase site in directory mapped/dump/TC0001",
                a + " in dir mapped/dump/TC0001/W0000/TXN0001",
                b + " in dir mapped/dump/TC0001/W0001/TXN0001");

        TraceMapper.main(new String[] { _archive.getPath(), dump.getPath() });

        for (File log : logs(_archive))
            assertTrue("each repeat's times count from its own start: " + log,
                    read(log.getParentFile(), "log.txt").startsWith("0:00:0"));

        File first = new File(dump, "TC0001/W0000/TXN0001");
        File second = new File(dump, "TC0001/W0001/TXN0001");
        // Names look like request_T<n>_VU0_R<n>.txt, with VU0 because the run has a single user.
        List<String> requests = filesIn(first, "request_T\\d+_VU0_R\\d+\\.txt");
        assertTrue("the user's first repeat: " + requests, requests.stream().anyMatch(n -> n.endsWith("_R0.txt")));
        assertTrue("and a later one (its log starts with the testcase): " + requests, requests.size() >= 2);
        for (String request : requests) {
            // The matching response file: request_T1_VU0_R0.txt pairs with response_T1_VU0_R0.log.
            String response = request.replace("request_", "response_").replace(".txt", ".log");
            String request_text = read(first, request);
            assertTrue(request_text, request_text.startsWith("GET /a.html HTTP/1.1\r\n"));
            // Splitting with limit -1 keeps trailing empty pieces, so n occurrences always give n
            // + 1 pieces, even when the text ends with a match.
            assertEquals("logged once: " + request_text, 1, request_text.split("GET /a.html", -1).length - 1);
            String response_text = read(first, response);
            assertTrue(response_text, response_text.startsWith("HTTP/1.1 200 OK\r\n"));
            assertEquals("logged once: " + response_text, 1, response_text.split("HTTP/1.1 200 OK", -1).length - 1);
            assertTrue(response_text, response_text.endsWith("<html><body>page /a.html</body></html>"));
            // The second page's request from the same repeat has the same file name in the W0001
            // folder.
            String query_request = read(second, request);
            assertTrue(query_request, query_request.startsWith("GET /dir/b.html?x=1 HTTP/1.1\r\n"));
            assertEquals("logged once on its reopened connection: " + query_request, 1, query_request.split("GET /dir/b.html", -1).length - 1);
            assertTrue("the query, one parameter a line: " + query_request,
                    query_request.contains("[Query Parameters]----------------------\r\nx=1\r\n"));
            assertTrue(read(second, response).endsWith("<html><body>page /dir/b.html</body></html>"));
        }
    }

    @Test(timeout = 60000)
    public void aTestcaseMissingFromTheSummaryStopsTheMapping() throws Exception {
        // The summary names testcase another, while the archive holds testcase site.
        File dump = dump("other",
                "1) Testcase another in directory other/dump/TC0001",
                _site.url("/a.html") + " in dir other/dump/TC0001/W0000/TXN0001");
        try {
            TraceMapper.main(new String[] { _archive.getPath(), dump.getPath() });
            fail();
        } catch (IllegalStateException e) {
            // no match for "site" in summary.txt
        }
        // The mapping stopped before copying anything into the TXN folder.
        assertEquals(0, new File(dump, "TC0001/W0000/TXN0001").list().length);
    }
}
