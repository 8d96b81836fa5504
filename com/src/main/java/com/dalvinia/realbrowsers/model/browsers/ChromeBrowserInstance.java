/*
 * Starts Chrome through a ChromeDriverService built from a BrowserContext. createInstance hands
 * out either a new instance or one from a prepared RemoteBrowserInstancePool, which is loaded from
 * chrome-servers.txt when the class loads. createDriver picks the bundled driver executable, sends
 * the driver log into the profile folder and passes options from createDesiredCapabilities.
 * captureLogs later reads the driver log and Chrome's debug log back from that folder, and the
 * close monitor is created lazily.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.DesiredCapabilities;

public class ChromeBrowserInstance extends BrowserInstance {

	public static BrowserInstance createInstance(String path, BrowserContext context) {
		// Interactive replay always gets a directly created instance; the pool is used only in
		// other modes, and only when its file was loaded.
		if (context.getReplayMode().equals(ReplayMode.INTERACTIVE) || PREPARED_INSTANCE_POOL == null) {
			return new ChromeBrowserInstance(path, context);
		} else {
			return PREPARED_INSTANCE_POOL.createInstance();
		}
	}
	
	private ChromeBrowserInstance(String path, BrowserContext context) {
		setPath(path);
		_context = context;
	}

	/**
	 * Null when no profile folder is set; createDriver writes the driver log to this path and
	 * captureLogs reads it back.
	 */
	private File getDriverLogLocation() {
		if (_context.getUserProfileLocation() == null) return null;
		return new File(_context.getUserProfileLocation(), "chromedriver.log");
	}
	
	protected WebDriver createDriver() {
		File driver_executable = null;
		iSystem sys = SystemFactory.getInstance().getSystem();
		// On platforms other than Windows and OS X no driver executable is chosen, and the builder
		// finds chromedriver through the webdriver.chrome.driver property or the PATH.
		if (sys.isWindows()) {
			driver_executable = SystemProperties.getUtilsFile("webdriver/chromedriver.exe");
		} else if (sys.isOSX()) {
			driver_executable = SystemProperties.getUtilsFile("webdriver/chromedriver");
		}
		ChromeDriverService.Builder chrome_service_builder = new ChromeDriverService.Builder()
			.usingAnyFreePort();
		if (driver_executable != null) chrome_service_builder = chrome_service_builder.usingDriverExecutable(driver_executable);
		File log_file = getDriverLogLocation();
		// Log to the user profile folder when one is set.
		if (log_file != null) chrome_service_builder = chrome_service_builder.withLogFile(log_file);
		ChromeDriverService service = chrome_service_builder.build();
		DriverServiceIPv6Fixer.fixForIPv6Localhost(service);
		// Passing false selects the configured profile folder rather than the incognito template
		// settings.
		return new ChromeDriver(service,  createDesiredCapabilities(false, getPath(), _context));
	}
	
	/**
	 * The pool calls this with is_template true and a null path and context, so the context is
	 * only dereferenced where it is checked for null or where is_template is false.
	 */
	private static DesiredCapabilities createDesiredCapabilities(boolean is_template, String chrome_path, BrowserContext context) {
		ChromeOptions options = new ChromeOptions();
		if (chrome_path != null) {
			options.setBinary(chrome_path);
		}
		options.addArguments("--test-type");
		// Template capabilities use a fresh incognito profile; otherwise use the configured profile folder.
		if (is_template) {
			options.addArguments("-incognito");
			options.addArguments("--user-data-dir=");
		} else {
			if (context.getUserProfileLocation() != null) {
				options.addArguments("--user-data-dir=" + context.getUserProfileLocation().getAbsolutePath());
			}
		}
		if (context != null && context.getRecordingExtensionPath() != null) {
			options.addArguments("--load-extension=" + context.getRecordingExtensionPath());
		}
		
		// Evaluates to --window-size=1280,1024 from the constants below.
		options.addArguments(INITIAL_WINDOW_SIZE_ARGUMENT);
		
		options.setExperimentalOption("prefs", getPreferenceFileSettings(context));
		
		DesiredCapabilities capabilities = DesiredCapabilities.chrome();
		capabilities.setCapability("chromeOptions", options);

		return capabilities;
	}

	private static Map<String, Object> getPreferenceFileSettings(BrowserContext context) {
		// Chrome preferences; empty unless a downloads folder is set.
		Map<String, Object> result = new HashMap<String, Object>();
		// For a downloads folder /data/dl, this yields a "download" entry holding
		// prompt_for_download false and default_directory /data/dl.
		if (context != null && context.getDownloadsFolder() != null) {
			Map<String, Object> download_preferences = new HashMap<String, Object>();
			result.put("download", download_preferences);
			// don't ask where to put the file, put it here.
			download_preferences.put("prompt_for_download", false);
			download_preferences.put("default_directory", context.getDownloadsFolder().getAbsolutePath());
		}
		return result;
	}
	
	/**
	 * A missing or unreadable file yields null, which makes createInstance create instances
	 * directly; each line of the file is passed to the pool.
	 */
	private static RemoteBrowserInstancePool loadPool(File chrome_server_file) {
		if (!chrome_server_file.exists()) return null;
		try {
			ArrayList<String> lines = FileUtilities.readTextLines(chrome_server_file);
			return new RemoteBrowserInstancePool(lines, createDesiredCapabilities(true, null, null), false);
		} catch (IOException e) {
			Debug.log.out("IEBrowserInstance.loadPool - error reading instance file:", e);
			return null;
		}
	}
	
	protected String getName() {
		return "Chrome";
	}
	
	public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
		List<BrowserTestcaseLog> result = new ArrayList<BrowserTestcaseLog>();

		File driver_log_file = getDriverLogLocation();
		if (driver_log_file != null && driver_log_file.exists()) {
			result.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, driver_log_file));
		}

		// The profile folder here comes from the execution context's browser context, not from the
		// one this instance was built with.
		File profile_location = context.getBrowserContext().getUserProfileLocation();
		if (profile_location != null && profile_location.exists()) {
			// Add the browser's debug log.
			File chrome_log_file = new File(profile_location, "chrome_debug.log");
			if (chrome_log_file.exists()) {
				result.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser, chrome_log_file));
			}
		}

		return result;
	}
	
	
	@Override
	public BrowserInstanceCloseMonitor getCloseMonitor() {
		// Created on first request and kept, so close and other callers share one monitor.
		if (_monitor == null) {
			_monitor = new WebdriverGetTitleMonitor(this);
		}
		return _monitor;
	}

	private BrowserInstanceCloseMonitor _monitor = null;

	private BrowserContext _context;

	public static final int DEFAULT_WIDTH = 1280;
	public static final int DEFAULT_HEIGHT = 1024;
	public static final String INITIAL_WINDOW_SIZE_ARGUMENT = "--window-size=" + DEFAULT_WIDTH + "," + DEFAULT_HEIGHT;

	/**
	 * Loaded once at class initialization; the relative name resolves against the process working
	 * directory.
	 */
	private static final RemoteBrowserInstancePool PREPARED_INSTANCE_POOL = loadPool(new File("chrome-servers.txt"));

}
