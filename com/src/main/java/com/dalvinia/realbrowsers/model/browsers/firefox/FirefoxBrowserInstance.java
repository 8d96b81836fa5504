/*
 * Launches and wraps a local Firefox through WebDriver, with a WPFirefoxProfile whose layout
 * reuses one profile directory kept in the BrowserContext. createDriver builds the binary path
 * from the configured browser location, appending the executable inside the bundle on OS X, and
 * reports the launch's start and end times to FirefoxLaunchTracker. captureLogs looks for driver
 * and browser log files in the running driver's profile folder, which getProfileFolder reaches by
 * reflection, and falls back to the parent's logs when that fails.
 */
package com.dalvinia.realbrowsers.model.browsers.firefox;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.WPFirefoxProfile;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.CommandExecutor;

public class FirefoxBrowserInstance extends BrowserInstance
{
    public FirefoxBrowserInstance(String browser_location, BrowserContext context)
    {
        _context = context;
        setPath(browser_location);
    }

    @Override
    protected WebDriver createDriver()
    {
        return createDriver(_context, getPath());
    }

    /**
     * Static synchronized locks on the class, so launches from all instances run one at a time.
     */
    public synchronized static WebDriver createDriver(BrowserContext context, String browser_location)
    {
        try
        {
            FirefoxLaunchTracker.getInstance().recordBrowserLaunchStart(System.currentTimeMillis());

            FirefoxProfile profile = new WPFirefoxProfile(context);

            String path = browser_location;
            // On OS X the location is the application bundle, so the executable inside it is
            // appended; a location ending in Firefox.app, for example, becomes
            // Firefox.app/Contents/MacOS/firefox-bin.
            if (SystemFactory.getInstance().getSystem().isOSX())
                path += "/Contents/MacOS/firefox-bin";
            FirefoxBinary firefox = new FirefoxBinary(new File(path));

            WebDriver driver = new FirefoxDriver(firefox, profile);

            return driver;
        }
        finally
        {
            // This runs in finally, so a failed launch still records its end; without it the
            // tracker would count that launch as still starting until the event aged out of its
            // window.
            FirefoxLaunchTracker.getInstance().recordBrowserLaunchEnd(System.currentTimeMillis());
        }
    }

    @Override
    public BrowserInstanceCloseMonitor getCloseMonitor()
    {
        //  1 monitor instance per browser is enough.
        if (_monitor == null)
            _monitor = new WebdriverGetTitleMonitor(this);

        return _monitor;
    }

    @Override
    protected String getName()
    {
        return "Firefox";
    }

    //  The logs are found in the profile folder, whose location is extracted from the WebDriver by reflection.
    @Override
    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext execution_context)
    {
        File logs_location = getProfileFolder();
        // Null means the reflection failed, so the parent's captureLogs is used instead.
        if (logs_location == null)
        {
            return super.captureLogs(execution_context);
        }

        List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();

        // The match is by name prefix, so a suffixed file name is still found; when no file is
        // found, that log is left out.
        File file = FileUtilities.findFileStartingWith(logs_location, "driver_log");
        if (file != null && file.exists())
        {
            LogCapturedFromFile log = new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, file);
            logs.add(log);
        }

        file = FileUtilities.findFileStartingWith(logs_location, "browser_log");
        if (file != null && file.exists())
        {
            LogCapturedFromFile log = new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser, file);
            logs.add(log);
        }

        return logs;
    }

    private File getProfileFolder()
    {
        try
        {
            CommandExecutor executor = ((FirefoxDriver) _driver).getCommandExecutor();
            // Reads the private connection field of the executor's concrete class, then that
            // object's profileDir field; getDeclaredField only sees fields declared on that exact
            // class, so any other layout throws and ends up in the catch.
            Field cef = executor.getClass().getDeclaredField("connection");
            cef.setAccessible(true);
            Object connectionContainer = cef.get(executor);
            cef = connectionContainer.getClass().getDeclaredField("profileDir");
            cef.setAccessible(true);
            return (File) cef.get(connectionContainer);
        }
        catch (Exception exception)
        {
            Debug.log.out("FirefoxBrowserInstance.getProfileFolder() - Unable to extract the profile location", exception);
            return null;
        }
    }

    private BrowserContext _context;
    /**
     * Created on the first getCloseMonitor call and returned by every later call.
     */
    private BrowserInstanceCloseMonitor _monitor = null;
}
