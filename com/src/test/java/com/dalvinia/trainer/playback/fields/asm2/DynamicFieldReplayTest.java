/*
 * Runs a small HTTP server on the loopback address, records a two-request testcase against it,
 * lets FieldAssignmentMapper configure the testcase, and then replays it. The server counts how
 * often the form page was served and keeps the query of every other request, so the test can tell
 * whether the replay sent the recorded token and link value or the ones handed out by the form
 * page that the replay fetched. The server is started before each test on a port the system picks
 * and stopped after it.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.urlasm.UrlAssembler;
import com.aldelix.trainer.model.urlasm.UrlAssemblyRequest;
import com.dalvinia.analyzer.replay.MultipleReplayController;
import com.dalvinia.analyzer.replay.MultipleReplayListener;
import com.dalvinia.realbrowsers.model.testsuite.TestcaseGroup;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A recorded testcase whose second request sends values the server put in a form field and in a
 * link of the first response. After the field assignment mapper has configured the testcase, a replay sends the
 * value the server hands out now, not the recorded one.
 */
public class DynamicFieldReplayTest
{
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * Created anew for each test in startSite; url() reads the port it is bound to.
     */
    private HttpServer _server;
    /**
     * Number of times /form.html was served; the n-th page carries the token "tok<n>x" and the
     * link parameter sid "s<n>y".
     */
    private final AtomicInteger _forms_served = new AtomicInteger();
    /**
     * Raw queries of every request other than the form page, in arrival order; copy-on-write
     * because the server thread adds to it while the test thread reads it.
     */
    private final List<String> _submitted = new CopyOnWriteArrayList<String>();

    @Before
    public void startSite() throws IOException
    {
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    @After
    public void stopSite()
    {
        _server.stop(0);
    }

    /** /form.html hands out a new token each time; /submit.html records the query it got. */
    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body;
        if (path.equals("/form.html"))
        {
            // The first request yields 1, so the recorded page holds "tok1x" and "s1y" and the
            // page fetched during the replay holds "tok2x" and "s2y".
            int token = _forms_served.incrementAndGet();
            body = "<html><body><!-- token form -->\n<form action=\"submit.html\" method=\"get\">\n"
                 + "<input type=\"hidden\" name=\"token\" value=\"tok" + token + "x\">\n"
                 + "<input type=\"text\" name=\"q\" value=\"\">\n</form>\n"
                 + "<a href=\"submit.html?lang=en&amp;sid=s" + token + "y\">help</a></body></html>";
        }
        else
        {
            // Every path other than /form.html counts as a submission; a request without a query
            // is stored as null.
            _submitted.add(exchange.getRequestURI().getRawQuery());
            body = "<html><body>thanks</body></html>";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        // The length is the count of encoded bytes, which is what the fixed-length response needs.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String url(String path_and_query)
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path_and_query;
    }

    @Test(timeout = 60000)
    public void replayCarriesTheFormValueOfTheResponseIntoTheNextRequest() throws Exception
    {
        // "record": the form page, then the submission with the token it held
        UrlAssemblyRequest recording = new UrlAssemblyRequest();
        recording.addUrl(url("/form.html"));
        // The recorded submission carries the values of the first served page, tok1x and s1y, and
        // the constant q=word.
        recording.addUrl(url("/submit.html?token=tok1x&sid=s1y&q=word"));
        HTTPTestCase testcase = UrlAssembler.createTestcaseFromURLs(recording);
        testcase.setName("form");
        // Building the testcase requested the URLs, so the form page has already been served once
        // at this point.
        assertEquals("tok1x recorded", 1, _forms_served.get());

        new FieldAssignmentMapper(new FieldAssignmentDetectorContext(), testcase).assignFields();

        WptRepository repository = new WptRepository();
        repository.save(new File(_temp.getRoot(), "form.wpt"));
        repository.addTestcase(testcase);
        replay(repository, testcase);

        // The replay fetched the form page again, so the server handed out token 2 and sid s2y.
        assertEquals("the form was asked again", 2, _forms_served.get());
        assertEquals(2, _submitted.size());
        // Index 0 is the submission of the recording and index 1 is the one from the replay.
        assertTrue(_submitted.get(1), _submitted.get(1).contains("token=tok2x"));
        assertTrue("the value of a link parameter: " + _submitted.get(1), _submitted.get(1).contains("sid=s2y"));
        // Neither recorded value may appear; "1x" and "1y" are the endings of tok1x and s1y.
        assertFalse(_submitted.get(1), _submitted.get(1).contains("1x") || _submitted.get(1).contains("1y"));
        assertTrue("the constant field is sent as recorded: " + _submitted.get(1), _submitted.get(1).contains("q=word"));
    }

    /** Replays the testcase the way the replay command does and waits for the end. */
    private static void replay(WptRepository repository, HTTPTestCase testcase) throws Exception
    {
        // Wraps the single testcase in a group, starts the replay controller and blocks until its
        // listener reports the end.
        TestcaseGroup group = new TestcaseGroup();
        group.addTestcase(repository, testcase);
        // Counted down in multipleReplayFinished whether or not the replay was aborted or failed;
        // the test's later assertions check what the server received.
        CountDownLatch finished = new CountDownLatch(1);
        MultipleReplayController replay = new MultipleReplayController(group);
        replay.addMultipleReplayListener(new MultipleReplayListener() {
            public void multipleReplayStarted(int replays)
            {
            }

            public void multipleReplayFinished(int replays, boolean aborted, Exception error)
            {
                finished.countDown();
            }

            public void multipleReplayProgressStart(String testcase_name)
            {
            }

            public void multipleReplayProgressFinish(int replays, int total, int replays_failed)
            {
            }
        });
        replay.start();
        // The 45 s limit stays inside the test's 60 s timeout, so a hung replay fails with this
        // message.
        assertTrue("replay finished", finished.await(45, TimeUnit.SECONDS));
    }
}
