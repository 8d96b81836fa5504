package com.dalvinia.realbrowsers.model.browsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldelix.browser.Chrome;
import com.aldelix.browser.Mozilla;
import com.dalvinia.net.http.ReplayMode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;

/**
 * The headless browser's driver service, built as PhantomJSBrowserInstance builds it, starts with
 * the Guava of the build: it runs the executable and waits for the driver's status URL. No
 * browser is installed here, so a script stands for the executable and the test answers the
 * status URL itself. The Chrome and Firefox launches go through the browser entries the same way:
 * a script stands for chromedriver or Firefox and tells the test its port, and the test answers
 * there as the driver.
 */
public class DriverServiceStartTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void theServiceRunsTheExecutableAndWaitsForItsStatusUrl() throws Exception {
        File executable = _temp.newFile("phantomjs");
        Files.write(executable.toPath(), "#!/bin/sh\nexec sleep 30\n".getBytes());
        executable.setExecutable(true);

        PhantomJSDriverService service = new PhantomJSDriverService.Builder()
                .usingAnyFreePort()
                .usingPhantomJSExecutable(executable)
                .usingCommandLineArguments(new String[] { "--web-security=no" })
                .build();
        DriverServiceIPv6Fixer.fixForIPv6Localhost(service);
        URL url = service.getUrl();
        assertEquals("127.0.0.1", url.getHost());

        HttpServer driver = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        driver.createContext("/status", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        driver.start();
        try {
            service.start();
            assertTrue(service.isRunning());
            service.stop();
            assertFalse(service.isRunning());
        } finally {
            driver.stop(0);
        }
    }

    /**
     * Runs the launch on another thread, waits for the script to write what it was started with,
     * answers as the driver on the port found in it, and returns what the script wrote.
     */
    private String launch(final BrowserInstance browser, File written, Pattern port) throws Exception {
        ExecutorService launcher = Executors.newSingleThreadExecutor();
        try {
            Future<WebDriver> driver = launcher.submit(new Callable<WebDriver>() {
                public WebDriver call() throws Exception {
                    return browser.getDriver();
                }
            });
            while (!written.exists() && !driver.isDone()) {
                Thread.sleep(50);
            }
            if (driver.isDone()) driver.get();
            String text = new String(Files.readAllBytes(written.toPath())).trim();
            written.delete();
            Matcher matcher = port.matcher(text);
            assertTrue(text, matcher.find());
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(matcher.group(1))), 0);
            server.createContext("/", exchange -> {
                // A new session answers its capabilities, every other command a window handle.
                String value = exchange.getRequestURI().getPath().endsWith("/session") ? "{}" : "\"fake\"";
                byte[] answer = ("{\"sessionId\":\"fake\",\"status\":0,\"value\":" + value + "}").getBytes();
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            try {
                assertNotNull(driver.get());
                browser.close();
            } finally {
                server.stop(0);
            }
            return text;
        } finally {
            launcher.shutdownNow();
        }
    }

    /** A script that writes what the command prints into the file written, whole, then waits. */
    private File script(String name, String command, File written) throws Exception {
        File executable = _temp.newFile(name);
        String body = command + " > " + written + ".tmp && mv " + written + ".tmp " + written;
        Files.write(executable.toPath(), ("#!/bin/sh\n" + body + "\nexec sleep 30\n").getBytes());
        executable.setExecutable(true);
        return executable;
    }

    @Test(timeout = 60000)
    public void aLocalChromeOffWindowsAndOSXRunsTheDriverNamedByTheDriverProperty() throws Exception {
        File written = new File(_temp.getRoot(), "arguments");
        File driver = script("chromedriver", "echo \"$@\"", written);
        BrowserContext context = new BrowserContext();
        context.setReplayMode(ReplayMode.UNATTENDED);
        String property = System.getProperty("webdriver.chrome.driver");
        System.setProperty("webdriver.chrome.driver", driver.getPath());
        try {
            BrowserInstance chrome = new Chrome("Chrome", "40", new File(_temp.getRoot(), "chrome")).getBrowserInstance(context);
            launch(chrome, written, Pattern.compile("--port=(\\d+)"));
        } finally {
            if (property == null) System.clearProperty("webdriver.chrome.driver");
            else System.setProperty("webdriver.chrome.driver", property);
        }
    }

    /**
     * Launches of one context share one private browsing profile, laid out once, which the
     * Firefox resource manager removes when the virtual user ends.
     */
    @Test(timeout = 90000)
    public void firefoxLaunchesOfOneContextShareOnePrivateProfile() throws Exception {
        File written = new File(_temp.getRoot(), "profile");
        File firefox = script("firefox", "{ echo \"$XRE_PROFILE_PATH\"; grep webdriver_firefox_port \"$XRE_PROFILE_PATH/user.js\"; }", written);
        BrowserContext context = new BrowserContext();
        context.setReplayMode(ReplayMode.UNATTENDED);
        Mozilla browser = new Mozilla("Firefox", "45", firefox.getPath());
        Pattern port = Pattern.compile("\"webdriver_firefox_port\", (\\d+)");

        String first = launch(browser.getBrowserInstance(context), written, port).split("\n")[0];
        assertNotNull("the profile is kept in the context", context.getUserProfileLocation());
        assertEquals(context.getUserProfileLocation().getPath(), first);
        String preferences = new String(Files.readAllBytes(new File(first, "user.js").toPath()));
        assertTrue(preferences, preferences.contains("\"browser.privatebrowsing.autostart\", true"));
        assertEquals("the second launch reuses the profile", first, launch(browser.getBrowserInstance(context), written, port).split("\n")[0]);

        BrowserResourceManager.create(new BrowserSpecification(BrowserType.Firefox), context).cleanupVUResources();
        assertFalse(new File(first).exists());
    }
}
