/*
 * Keeps a queue of remote WebDriver endpoints, one per URL, and lends each one to at most one
 * browser instance at a time. The constructor turns every URL into a DriverSpec, and logs and
 * drops any URL that is malformed or whose eager driver creation fails. createInstance returns a
 * BrowserInstance whose createDriver takes the next spec off the queue and whose close puts it
 * back with its driver cleared, so specs pass from one instance to the next. A DriverSpec builds
 * its augmented RemoteWebDriver on the first getDriver call and keeps it until it is cleared.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromWebdriver;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Level;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.logging.LoggingPreferences;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

public class RemoteBrowserInstancePool
{
  //
  //   A collection of DriverSpec's, which map a string URL to the class that takes said URI for
  //   the creation of a RemoteWebDriver instance.
  //
  public RemoteBrowserInstancePool(List<String> uris, DesiredCapabilities capabilities, boolean init)
  {
    // The capacity equals the URL count, and only specs that were taken off the queue are
    // returned, so it never fills past that; URLs that fail leave the queue shorter than the list.
    _drivers = new ArrayBlockingQueue<DriverSpec>(uris.size());

    for (String uri : uris)
      {
        try
          {
            // With init true the DriverSpec constructor contacts the remote end at once, which is
            // where a WebDriverException can come from.
            _drivers.add(new DriverSpec(new URL(uri), capabilities, init));
          }
        catch (MalformedURLException e)
          {
            Debug.log.out("RemoteBrowserInstancePool - invalid entry " + uri, e);
          }
        catch (WebDriverException e)
          {
            Debug.log.out("RemoteBrowserInstancePool - unable to initialize driver: " + uri, e);
          }
      }
  }

  public BrowserInstance createInstance()
  {
    return new BrowserInstance() {
      @Override
      protected WebDriver createDriver()
      {
        if (_driver_spec != null)
          {
            throw new IllegalStateException("Driver already created");
          }

        // remove throws NoSuchElementException when other instances hold every spec or no spec was
        // created; the guard above stops one instance from taking two.
        _driver_spec = _drivers.remove();

        return _driver_spec.getDriver();
      }

      @Override
      public synchronized void close()
      {
        if (_driver_spec != null)
          {
            // Clearing drops the cached driver, so the next holder of this spec gets a newly built
            // RemoteWebDriver for the same URL.
            _driver_spec.clearDriver();
            _drivers.add(_driver_spec);

            // Nulling the field makes a second close skip the return, so a spec is never queued
            // twice.
            _driver_spec = null;
          }

        super.close();
      }

      @Override
      protected String getName()
      {
        return "RemoteBrowser";
      }

      @Override
      public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext execution_context)
      {
        List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();

        // Reads the driver and browser log types that DriverSpec enables at INFO; a null result
        // just leaves that log out of the list.
        LogEntries logEntries = _driver.manage().logs().get("driver");
        if (logEntries != null)
          {
            LogCapturedFromWebdriver log = new LogCapturedFromWebdriver(BrowserTestcaseReplayLogType.WebDriver, logEntries, _start_time);
            logs.add(log);
          }

        logEntries = _driver.manage().logs().get("browser");
        if (logEntries != null)
          {
            LogCapturedFromWebdriver log = new LogCapturedFromWebdriver(BrowserTestcaseReplayLogType.Browser, logEntries, _start_time);
            logs.add(log);
          }

        return logs;
      }

      // Set when createInstance builds the anonymous instance, and passed to each captured log as
      // its reference time.
      private long _start_time = System.currentTimeMillis();
      private DriverSpec _driver_spec = null;
    };
  }

  //
  //  A 1:1 mapping between the String that represents the URL of a remote browser instance,
  //  and a RemoteWebDriver object created from such a String.
  //
  private static class DriverSpec
  {
    /**
     * One pool passes the same capabilities object to every spec, so these settings are written
     * into the caller's object once per URL.
     */
    DriverSpec(URL url, DesiredCapabilities capabilities, boolean init)
    {
      _url = url;

      _capabilities = capabilities;

      //  Enable the collection of logs for Firefox/Chrome/whatever when executing under this remote driver.
      capabilities.setCapability(CapabilityType.TAKES_SCREENSHOT, true);
      LoggingPreferences logPrefs = new LoggingPreferences();
      logPrefs.enable(LogType.BROWSER, Level.INFO);
      logPrefs.enable(LogType.DRIVER, Level.INFO);
      capabilities.setCapability(CapabilityType.LOGGING_PREFS, logPrefs);

      //  Turn-on screenshot taking for Firefox/Chrome/whatever
      capabilities.setCapability(CapabilityType.TAKES_SCREENSHOT, true);


      if (init)
        {
          getDriver();
        }
    }

    public WebDriver getDriver()
    {
      if (_active_driver == null)
        {
          RemoteWebDriver object = new RemoteWebDriver(_url, _capabilities);
          // Augmenter wraps the remote driver so that interfaces it supports by capability, such
          // as taking screenshots, can be reached by casting.
          _active_driver = new Augmenter().augment(object);
        }

      return _active_driver;
    }

    public void clearDriver()
    {
      _active_driver = null;
    }

    private final URL _url;
    private final DesiredCapabilities _capabilities;
    private WebDriver _active_driver = null;
  }

  /**
   * Specs that no instance currently holds.
   */
  final Queue<DriverSpec> _drivers;
}
