package com.dalvinia.realbrowsers.model.browsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;

/**
 * The headless browser's driver service, built as PhantomJSBrowserInstance builds it, starts with
 * the Guava of the build: it runs the executable and waits for the driver's status URL. No
 * browser is installed here, so a script stands for the executable and the test answers the
 * status URL itself.
 */
public class DriverServiceStartTest {

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Test(timeout = 30000)
    public void theServiceRunsTheExecutableAndWaitsForItsStatusUrl() throws Exception {
        File executable = _temp.newFile("phantomjs");
        // The script stays alive until the service stops it, standing in for the running browser.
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

        // The stub takes the service's own port and answers /status with 200 and no body (-1),
        // which the start waits for.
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
            // Stopped in finally so the port is freed even if the start fails.
            driver.stop(0);
        }
    }
}
