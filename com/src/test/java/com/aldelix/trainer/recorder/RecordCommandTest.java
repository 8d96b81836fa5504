/*
 * Runs the recorder end to end against a LocalSite. RecordCommand.execute starts a take into a
 * WptRepository, and pages are fetched through the proxy on the recorder's in-use HTTP port. The
 * take ends with setRecording(false). The stop is reported through iHTTPRecorderListener.stopped,
 * so a test that reads the testcase afterwards first waits on a CountDownLatch counted down there;
 * stoppedLatch and stopRecording wrap that pattern. Recorder.getInstance is one shared recorder,
 * so listeners added to it are removed in finally blocks. fetch is the one-page form of the first
 * test's fetch loop.
 */
package com.aldelix.trainer.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.util.Error;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.repository.WptRepository;
import com.dalvinia.testsupport.CliRun;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TestRepositories;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Recording as examples/RecordTestcase.java does: RecordCommand starts the recorder, pages of a
 * local site are fetched through its proxy, recording stops and the testcase is replayed; also
 * recording started again at once after a stop, what the recorder's listeners are told, and the
 * threads waiting for the recording to end.
 */
public class RecordCommandTest {

    /**
     * Holds the repository files and the replay workspace; JUnit deletes the folder after each
     * test.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    /**
     * The timeout bounds the untimed latch awaits, which would otherwise block forever if a stop
     * were never reported.
     */
    @Test(timeout = 90000)
    public void recordsEachPageFetchedThroughTheProxyAndTheTestcaseReplays() throws Exception {
        File file = new File(_temp.getRoot(), "recorded.wpt");
        WptRepository repository = WptRepository.createNewRepository(file);
        try (LocalSite site = new LocalSite("/index.html", "/about.html", "/contact.html")) {
            new RecordCommand("site", repository, NetworkSpeedSettingManager.UNLIMITED).execute();
            Recorder recorder = Recorder.getInstance();
            // Requests sent through this proxy go to the recorder's port instead of straight to
            // the site, so the recorder sees every transaction.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort()));
            String[] urls = { site.url("/index.html"), site.url("/about.html"), site.url("/contact.html") };
            for (String url : urls) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
                try (InputStream in = connection.getInputStream()) {
                    assertEquals(200, connection.getResponseCode());
                    // The body is read in full inside the try, so each response is consumed before
                    // its stream is closed and the next page is asked for.
                    in.readAllBytes();
                }
            }

            CountDownLatch stopped = new CountDownLatch(1);
            // The listener is added before setRecording(false) below, so the stopped event cannot
            // fire before anyone listens for it.
            recorder.addRecorderListener(new iHTTPRecorderListener() {
                public void started() {
                }

                public void stopped() {
                    stopped.countDown();
                }

                public void finishedCommand(HttpTransaction txn) {
                }

                public void finishedWebPage(WebPage page) {
                }
            });
            recorder.setRecording(false);
            // Saving and reading the testcase before the stop is reported could see it without its
            // pages.
            stopped.await();
            // The repository is written to the file, because the CLI replay below opens that file
            // and not this object.
            repository.save();

            HTTPTestCase testcase = repository.getTestCase("site");
            // One page per fetched URL, in the order they were fetched.
            assertEquals(3, testcase.getNumberPages());
            for (int i = 0; i < urls.length; i++) {
                assertEquals(urls[i], testcase.getPage(i).getURL());
            }

            // Taken just before the replay, so the difference below counts only the replay's
            // requests.
            int requests_before = site.getRequestCount();
            // A fresh workspace folder is given to the replay; its output becomes the assertion
            // message when the exit code is not 0.
            CliRun replay = CliRun.run("replay", "-w", _temp.newFolder("workspace").getPath(), file.getPath());
            assertEquals(replay.output, 0, replay.exit);
            assertEquals("every page asked again", 3, site.getRequestCount() - requests_before);
            // The file is opened again, so the replay count checked is the one the replay process
            // wrote to disk.
            assertEquals(1, TestRepositories.reopen(file, _temp.getRoot()).getTestCase("site").getNumberReplays());
        }
    }

    @Test(timeout = 90000)
    public void recordingStoppedAndStartedAgainAtOnceRecordsTheNewTestcase() throws Exception {
        WptRepository repository = WptRepository.createNewRepository(new File(_temp.getRoot(), "restarted.wpt"));
        try (LocalSite site = new LocalSite("/index.html")) {
            new RecordCommand("take0", repository, NetworkSpeedSettingManager.UNLIMITED).execute();
            Recorder recorder = Recorder.getInstance();
            // Counts 20 stops, one for each setRecording(false) in the loop below.
            CountDownLatch stopped = stoppedLatch(recorder, 20);
            // each take started again before the thread stopping the last one has run
            for (int take = 1; take <= 20; take++) {
                recorder.setRecording(false);
                new RecordCommand("take" + take, repository, NetworkSpeedSettingManager.UNLIMITED).execute();
            }
            // The page is fetched only after all 20 stops are reported, so every earlier take has
            // ended before take20 records it.
            stopped.await();
            fetch(recorder, site.url("/index.html"));
            // The 20-stop listener removed itself when its count reached zero, so only the new
            // one-stop latch counts this stop.
            stopRecording(recorder);

            // take20 is the last take started, so it alone should hold the fetched page.
            HTTPTestCase last = repository.getTestCase("take20");
            assertEquals(1, last.getNumberPages());
            assertEquals(site.url("/index.html"), last.getPage(0).getURL());
        }
    }

    @Test(timeout = 90000)
    public void factoryListenersAreGivenTheRecordedTestcase() throws Exception {
        WptRepository repository = WptRepository.createNewRepository(new File(_temp.getRoot(), "completed.wpt"));
        try (LocalSite site = new LocalSite("/index.html")) {
            new RecordCommand("site", repository, NetworkSpeedSettingManager.UNLIMITED).execute();
            Recorder recorder = Recorder.getInstance();
            // Synchronized, since the listener adds to it from whatever thread completes the
            // testcase while the test thread reads it.
            List<HTTPTestCase> completed = Collections.synchronizedList(new ArrayList<HTTPTestCase>());
            CountDownLatch told = new CountDownLatch(1);
            TestcaseFactoryListener listener = new TestcaseFactoryListener() {
                public void testcaseStarted(TestcaseFactory factory, HTTPTestCase testcase) {
                }

                public void testcaseCompleted(TestcaseFactory factory, HTTPTestCase testcase) {
                    completed.add(testcase);
                    told.countDown();
                }
            };
            recorder.addFactoryListener(listener);
            try {
                fetch(recorder, site.url("/index.html"));
                recorder.setRecording(false);
                // Waiting on told rather than on a stop ensures that testcaseCompleted has run
                // before the list is checked.
                told.await();
            } finally {
                recorder.removeFactoryListener(listener);
            }
            assertEquals(1, completed.size());
            // assertSame: the listener is given the very object the repository holds, not an equal
            // one.
            assertSame(repository.getTestCase("site"), completed.get(0));
        }
    }

    @Test(timeout = 90000)
    public void eachPageFetchedIsOneRequestStartAndOneResponseStartOnTheBrowserConnection() throws Exception {
        WptRepository repository = WptRepository.createNewRepository(new File(_temp.getRoot(), "events.wpt"));
        try (LocalSite site = new LocalSite("/index.html")) {
            new RecordCommand("site", repository, NetworkSpeedSettingManager.UNLIMITED).execute();
            Recorder recorder = Recorder.getInstance();
            // Synchronized for the same reason as above: the events are added by the recorder's
            // threads.
            List<String> events = Collections.synchronizedList(new ArrayList<String>());
            TransactionListener counter = new TransactionListener() {
                public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
                    events.add("requestStarted");
                }

                public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
                }

                public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
                }

                public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
                    events.add("responseStarted");
                }

                public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
                }

                public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
                }
            };
            // The recorder tells this listener when a browser connection opens; it then puts the
            // counter on that connection's handler, so only transactions on browser-side
            // connections are counted.
            ConnectionListener browser_connections = new ConnectionListener() {
                public void connectionInitiated(ChannelConnectionHandler handler) {
                }

                public void connectionOpened(ChannelConnectionHandler handler) {
                    handler.addTransactionListener(counter);
                }

                public void connectionClosed(ChannelConnectionHandler handler, Error error) {
                }
            };
            recorder.addConnectionListener(browser_connections);
            try {
                fetch(recorder, site.url("/index.html"));
                stopRecording(recorder);
            } finally {
                recorder.removeConnectionListener(browser_connections);
            }
            // The exact list, so a repeated or restarted transaction for the single fetch would
            // add entries and fail the test.
            assertEquals("[requestStarted, responseStarted]", events.toString());
        }
    }

    @Test(timeout = 90000)
    public void aBrowserClosingItsConnectionIsHeardByTheConnectionsListeners() throws Exception {
        WptRepository repository = WptRepository.createNewRepository(new File(_temp.getRoot(), "closed.wpt"));
        try (LocalSite site = new LocalSite("/index.html")) {
            new RecordCommand("site", repository, NetworkSpeedSettingManager.UNLIMITED).execute();
            Recorder recorder = Recorder.getInstance();
            CountDownLatch closed = new CountDownLatch(1);
            ConnectionListener browser_connections = new ConnectionListener() {
                public void connectionInitiated(ChannelConnectionHandler handler) {
                }

                public void connectionOpened(ChannelConnectionHandler handler) {
                    // The recorder-level listener only hears the open; registering itself on the
                    // handler is how the same listener hears that connection close.
                    handler.addConnectionListener(this);
                }

                public void connectionClosed(ChannelConnectionHandler handler, Error error) {
                    closed.countDown();
                }
            };
            recorder.addConnectionListener(browser_connections);
            try {
                URL url = new URL(site.url("/index.html"));
                // A raw socket lets the test decide when the browser side closes:
                // try-with-resources closes it once the status line has been read.
                try (Socket socket = new Socket("127.0.0.1", recorder.getInUseHttpPort())) {
                    // The request line carries the absolute URL, as a request sent to a proxy
                    // does, with the Host header taken from the URL's authority.
                    socket.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: " + url.getAuthority() + "\r\n\r\n").getBytes());
                    assertEquals("HTTP/1.1 200 OK", new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                }
                // The timed await returns false instead of blocking, so a close that is never
                // heard fails with this message.
                assertTrue("connectionClosed heard", closed.await(20, TimeUnit.SECONDS));
            } finally {
                recorder.removeConnectionListener(browser_connections);
                // Stopping in finally leaves the recorder stopped even when an assertion above
                // fails.
                stopRecording(recorder);
            }
        }
    }

    @Test(timeout = 90000)
    public void everyThreadWaitingForTheEndOfRecordingIsReleasedWhenItStops() throws Exception {
        WptRepository repository = WptRepository.createNewRepository(new File(_temp.getRoot(), "waited.wpt"));
        // No site and no fetches: this test only needs a recording in progress.
        new RecordCommand("site", repository, NetworkSpeedSettingManager.UNLIMITED).execute();
        Recorder recorder = Recorder.getInstance();
        List<Thread> waiters = new ArrayList<Thread>();
        for (int i = 0; i < 2; i++) {
            // Each waiter blocks in waitUntilEndOfRecording; an interrupt ends the thread quietly.
            Thread waiter = new Thread(() -> {
                try {
                    recorder.waitUntilEndOfRecording();
                } catch (InterruptedException e) {
                }
            });
            // Daemon threads, so a waiter left blocked cannot keep the JVM alive after the test.
            waiter.setDaemon(true);
            waiter.start();
            waiters.add(waiter);
        }
        for (Thread waiter : waiters) {
            // Polls until both threads are in the WAITING state, so the stop comes after they
            // block; stopping earlier could let a thread start waiting only after the recording
            // had already ended.
            while (waiter.getState() != Thread.State.WAITING)
                Thread.sleep(10);
        }
        stopRecording(recorder);
        for (Thread waiter : waiters) {
            // Each thread gets up to 5 s to return before it is checked as still alive.
            waiter.join(5000);
            assertFalse("a waiting thread is still blocked", waiter.isAlive());
        }
    }

    private static void fetch(Recorder recorder, String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", recorder.getInUseHttpPort()));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            in.readAllBytes();
        }
    }

    /** Counts down once each time the recorder reports a recording stopped. */
    private static CountDownLatch stoppedLatch(Recorder recorder, int stops) {
        // The listener removes itself from the shared recorder once the count reaches zero, so
        // later stops are not counted and listeners do not pile up across calls.
        CountDownLatch stopped = new CountDownLatch(stops);
        recorder.addRecorderListener(new iHTTPRecorderListener() {
            public void started() {
            }

            public void stopped() {
                stopped.countDown();
                if (stopped.getCount() == 0)
                    recorder.removeRecorderListener(this);
            }

            public void finishedCommand(HttpTransaction txn) {
            }

            public void finishedWebPage(WebPage page) {
            }
        });
        return stopped;
    }

    /** Stops recording and waits until the recorded pages are in the testcase. */
    private static void stopRecording(Recorder recorder) throws InterruptedException {
        // The latch is registered before the stop is requested, so a quick stop cannot be missed.
        CountDownLatch stopped = stoppedLatch(recorder, 1);
        recorder.setRecording(false);
        stopped.await();
    }
}
