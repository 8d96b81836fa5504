/*
 * Detects that a non-IE browser has closed by polling WebDriver.getTitle on a background thread
 * that the constructor starts. Any exception other than an open alert or one known Chrome message
 * counts as the browser being gone. It is reported once as an external close, and then the thread
 * ends. The thread also ends when it is interrupted while sleeping or when the driver cannot be
 * obtained.
 */
package com.dalvinia.realbrowsers.model.browsers.monitor;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.IEBrowserInstance;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;

import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;

public class WebdriverGetTitleMonitor extends BrowserInstanceCloseMonitor implements Runnable {
  
  public WebdriverGetTitleMonitor(BrowserInstance browser) {
    // IE instances are refused because this monitor calls the driver from its own thread.
    if (browser instanceof IEBrowserInstance) {
      throw new IllegalArgumentException("can't use this implementation for IE (IEDriverServer is not threadsafe)");
    }
    _browser = browser;
    start();
  }
  
  public void start() {
    _thread = new Thread(this);
    _thread.start();
  }
 
  /** {@inheritDoc} */
  @Override
  public void closingInternally() {
    _thread.interrupt();
    super.closingInternally();
  }

  public void cancel() {
    _thread.interrupt();
  }
  
  @Override
  public void run() {
    // The poll interval is read once when the thread starts; later changes to the setting do not
    // affect a monitor that is already running.
    long interval = SystemProperties.getInstance().getRBBrowserMonitorPollInterval().toMilliSeconds();
    
    while (true) {
      WebDriver driver;
      try {
        driver = _browser.getDriver();
      }
      catch (TestcaseFailure ex) {
        Debug.log.out("RBRecorderBrowserCloseMonitor.run() - unable to monitor the browser", ex);
        return;
      }
      
      try {
        // any failure other than an open alert means the browser is gone
        driver.getTitle();
      }
      catch (UnhandledAlertException ex) {} // an open alert does not mean the browser was closed
      catch (Exception ex) {
        boolean ignore = false;
        // this Chrome error message does not mean the browser was closed
        if (_browser instanceof ChromeBrowserInstance && ex.getMessage().contains("'click' of null")) {
          ignore = true;
        }
        if (!ignore) {
          notify(true);
          return;
        }
      }
      
      try {
        Thread.sleep(interval);
      }
      catch (InterruptedException ex) {
        return;
      }
    }
  }

  private   BrowserInstance   _browser;
  private   Thread            _thread;

}
