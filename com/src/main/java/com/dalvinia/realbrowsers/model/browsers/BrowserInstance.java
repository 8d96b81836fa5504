/*
 * Wraps one WebDriver session whose browser-specific startup lives in createDriver. getDriver
 * starts the browser lazily and records the first window's handle, and switchToNewWindow and
 * returnToPreviousWindow keep a stack of popup handles above that base window. close quits the
 * driver and clears the stack, so a later getDriver starts a fresh browser. The capture methods
 * return null or an empty list when there is nothing to capture.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.openqa.selenium.Alert;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;

public abstract class BrowserInstance {

	/**
	 * A BrowserSetupFailure from createDriver passes through unchanged; any other exception is
	 * logged and wrapped in a BrowserSetupFailure whose message names the browser and how long the
	 * start took.
	 */
	public WebDriver getDriver() throws TestcaseFailure {
		if (_driver == null) {
			long start_time = System.currentTimeMillis();
			try {
				_driver = createDriver();
			} catch (BrowserSetupFailure f) {
				throw f;
			} catch (Exception e) {
				Debug.log.out("BrowserInstance.getDriver()", e);
				throw new BrowserSetupFailure(
						TextFactory.getText("BrowserInstance.start_failure",
							getName(),
							DateUtil.toSimpleSecondsString(System.currentTimeMillis() - start_time)),
						e);
			}
		    // Recorded once per new driver; switchToNewWindow never picks this handle, and
		    // returnToPreviousWindow falls back to it.
		    _base_window_handle = _driver.getWindowHandle();
		}
		return _driver;
	}
	
	protected abstract WebDriver createDriver() throws Exception;
	
	/**
	 * The finally block drops the driver and the window stack even when quit fails, so the next
	 * getDriver call creates a new browser.
	 */
	public synchronized void close() {
		if (getCloseMonitor() != null) {
			getCloseMonitor().closingInternally();
		}
		if (_driver != null) {
			try {
				_driver.quit();
			} catch (UnreachableBrowserException e) {
				// The browser is no longer reachable; nothing left to quit.
			} catch (Exception e) {
				Debug.log.out("BrowserInstance.close()", e);
			} finally {
				_driver = null;
				_window_stack.clear();
			}
		}
	}
	
	public String getPath() {
		return _path;
	}
	
	public void setPath(String path) {
		_path = path;
	}
	
	public boolean isHighlightEnabled() {
		return true;
	}

	protected WebDriver _driver;

	/**
	 * Needs a driver from getDriver first. It takes the first handle, in the driver's iteration
	 * order, that is neither the base window nor already on the stack, pushes it and switches to
	 * it. It returns false when every window is already known.
	 */
	public boolean switchToNewWindow() {
		for (String handle : _driver.getWindowHandles()) {
			if (!handle.equals(_base_window_handle) && !_window_stack.contains(handle)) {
				_window_stack.push(handle);
				_driver.switchTo().window(handle);
				return true;
			}
		}
		return false;
	}

	/**
	 * Pops the current window and switches to the one below it, or to the base window once the
	 * stack is empty: with stack [A, B], the first call switches to A and the second to the base.
	 * The handle stays popped even if the switch fails.
	 */
	public boolean returnToPreviousWindow() {
		if (_window_stack.size() == 0) return false;
		_window_stack.pop();
		String handle;
		if (_window_stack.size() > 0) handle = _window_stack.peek();
		else handle = _base_window_handle;
		try {
			_driver.switchTo().window(handle);
			return true;
		} catch (Exception e) {
			Debug.log.out("BrowserInstance.returnToPreviousWindow()", e);
			return false;
		}
	}

	public String getAlertText() {
		try {
			Alert alert = _driver.switchTo().alert();
			return alert.getText();
		} catch (NoAlertPresentException e) {
			return null;
		}
	}

	/**
	 * Returns null when there is no driver, the driver cannot take screenshots, or capture fails;
	 * with the debug flag set, a copy is also written to a temporary PNG file.
	 */
	public byte[] captureScreenshot() {
		if (_driver != null && _driver instanceof TakesScreenshot) {
			byte[] screenshot;
			try {
				screenshot = ((TakesScreenshot) _driver).getScreenshotAs(OutputType.BYTES);
			} catch (UnreachableBrowserException e) {
				Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because the browser is unreachable");
				return null;
			} catch (UnhandledAlertException e) {
				Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot because it is blocked by a javascript dialog: " + getAlertText());
				return null;
			} catch (WebDriverException e) {
				Debug.log.out("BrowserInstance.captureScreenshot() - unable to capture screenshot for an unexpected reason:", e);
				return null;
			}
			if (screenshot != null && _debug_screensthot_to_disk) {
				try {
					File file = File.createTempFile("screenshot", ".png");
					FileUtilities.saveFile(file, screenshot, screenshot.length);
					Debug.log.out("SteppedBrowserVirtualUser.run() - saved screenshot to: " + file.getAbsolutePath());
				} catch (IOException e) {
					Debug.log.out("BrowserInstance.captureScreenshot() - unable to save screenshot to disk", e);
				}
			}
			return screenshot;
		}
		return null;
	}
	
	protected abstract String getName();

	public String captureHtml() {
		if (_driver == null) return null;
		try {
			return _driver.getPageSource();
		} catch (UnhandledAlertException e) {
			// An open alert blocks reading the page source, so a translated message is returned in
			// place of the HTML.
			return TextFactory.getText("UnexpectedAlertFailure.html_capture_message");
		}
	}

	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
		Debug.log.out("BrowserInstance.captureLogs() - not implemented for this browser: " + getClass().getSimpleName());
		return Collections.emptyList();
	}

	public BrowserInstanceCloseMonitor getCloseMonitor() {
		return null;
	}
	
	private Stack<String> _window_stack = new Stack<String>();
	private String _base_window_handle;
	private String _path;

	public static boolean _debug_screensthot_to_disk = DebugProperties.getDebugState("BrowserInstance.save_screenshot_to_disk");
}
