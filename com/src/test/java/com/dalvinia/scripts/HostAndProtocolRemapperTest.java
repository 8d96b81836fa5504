/*
 * Runs HostAndProtocolRemapper's main against a repository file built fresh for each test, then
 * checks the result by reading the saved file back. setUp records one testcase, "site", with two
 * transactions from a local server. remap passes the file path first and captures what main
 * prints. saved reloads the file and reports each transaction's Host header and secure flag per
 * testcase name. The tests cover prefixed copies and their replacement, changes made in place, the
 * order in which host= options apply, and an unknown argument.
 */
package com.dalvinia.scripts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.trainer.model.TrainerFile;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HostAndProtocolRemapper REPOSITORY.wpt host=... | host=OLD/NEW protocol=... prefix=...: rewrites
 * the Host headers and the secure flag of a repository's transactions, in place or in prefixed
 * copies.
 */
public class HostAndProtocolRemapperTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    private File _file;
    private String _host;
    private String _output;

    @Before
    public void setUp() throws Exception {
        // A new file per test under the temporary folder, so each test starts from the unchanged
        // repository.
        _file = new File(_temp.getRoot(), "site.wpt");
        try (LocalSite site = new LocalSite("/a.html", "/b.html")) {
            // Two URLs give the testcase two transactions, which is why both() builds two-entry
            // lists; the pages are fetched here, while the site is still open.
            TestRepositories.create(_file, "site", "load", 1, 2000, site.url("/a.html"), site.url("/b.html"));
            _host = site.url("").substring("http://".length());
        }
    }

    private void remap(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        args[0] = _file.getPath();
        System.arraycopy(options, 0, args, 1, options.length);
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            HostAndProtocolRemapper.main(args);
        } finally {
            // Restoring System.out in finally keeps later tests printing normally even when main
            // throws; the captured text is still kept in _output and echoed to the real output.
            System.setOut(original);
            _output = new String(captured.toByteArray(), StandardCharsets.UTF_8);
            original.print(_output);
        }
    }

    /** Each testcase of the saved file: its name to "host secure" of every transaction. */
    private Map<String, List<String>> saved() throws Exception {
        TrainerFile file = new TrainerFile();
        file.restoreFromDisk(_file);
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
        // The map keeps the file's testcase order; each value lists the transactions in
        // enumeration order as "host secure", e.g. "localhost:8443 true".
        for (Enumeration<?> e = file.getTestCases().elements(); e.hasMoreElements();) {
            HTTPTestCase testcase = (HTTPTestCase) e.nextElement();
            final List<String> transactions = new ArrayList<String>();
            new TestCaseEnumerator(testcase, new TestCaseEnumerationAdapter() {
                @Override
                public void transaction(HttpTransaction trx, int index) {
                    transactions.add(trx.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST) + " " + trx.isSecure());
                }
            }).enumerate();
            result.put(testcase.getName(), transactions);
        }
        return result;
    }

    private static List<String> both(String host_and_secure) {
        List<String> list = new ArrayList<String>();
        list.add(host_and_secure);
        list.add(host_and_secure);
        return list;
    }

    @Test(timeout = 60000)
    public void aPrefixMakesRemappedCopiesThatTheNextRunReplaces() throws Exception {
        remap("host=" + _host + "/localhost:8443", "protocol=https", "prefix=secure");

        assertTrue(_output, _output.contains("Making copies"));
        Map<String, List<String>> testcases = saved();
        assertEquals(2, testcases.size());
        assertEquals("the original stays", both(_host + " false"), testcases.get("site"));
        assertEquals(both("localhost:8443 true"), testcases.get("secure site"));

        // A second run with the same prefix first removes the earlier "secure site" copy and
        // copies the original again, so the new host applies to the original's transactions and,
        // with no protocol=, their secure flag stays false.
        remap("host=other.test", "prefix=secure");

        assertTrue(_output, _output.contains("Removed 1 testcases"));
        assertTrue(_output, _output.contains("Copied 1 testcases"));
        testcases = saved();
        assertEquals(2, testcases.size());
        assertEquals(both(_host + " false"), testcases.get("site"));
        assertEquals("copied anew from the original", both("other.test false"), testcases.get("secure site"));
    }

    @Test(timeout = 60000)
    public void withoutAPrefixTheTransactionsChangeInPlace() throws Exception {
        // No transaction has host unknown.test, so only protocol=HTTPS (upper case accepted)
        // changes anything, turning the secure flag on.
        remap("host=unknown.test/x.test", "protocol=HTTPS");

        assertTrue(_output, _output.contains("NOT Making copies!"));
        assertEquals("only the named old host is mapped", both(_host + " true"), saved().get("site"));

        remap("host=" + _host + "/mapped.test");
        assertEquals("no protocol= keeps the secure flag", both("mapped.test true"), saved().get("site"));

        // host=plain.test rewrites every host first, so afterwards no transaction still has
        // mapped.test and the OLD/NEW pair matches nothing.
        remap("host=plain.test", "host=mapped.test/ignored.test", "protocol=http");
        Map<String, List<String>> testcases = saved();
        assertEquals(1, testcases.size());
        assertEquals("host=NEW sets every host, before any OLD/NEW", both("plain.test false"), testcases.get("site"));
    }

    @Test(timeout = 60000)
    public void anUnknownArgumentStopsBeforeTheFileIsRead() throws Exception {
        byte[] before = Files.readAllBytes(_file.toPath());
        try {
            // hosts= is not a known option: main throws IllegalArgumentException with the argument
            // as its message, and the byte comparison below shows the file was not written.
            remap("host=a.test", "hosts=b.test");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("hosts=b.test", e.getMessage());
        }
        assertArrayEquals(before, Files.readAllBytes(_file.toPath()));
    }
}
