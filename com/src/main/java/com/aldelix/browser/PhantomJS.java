/*
 * Represents the headless PhantomJS browser as a Browser entry. Recording is unsupported, and
 * clearing the cache or cookies does nothing. Real-browser support follows
 * SystemProperties.enableAllRealBrowsers. Each run gets a PhantomJSBrowserInstance on the
 * executable path found during discovery. findInstallations locates the executable and reads its
 * version by running it with "--version".
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.PhantomJSBrowserInstance;
import com.dalvinia.util.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class PhantomJS extends Browser
{
	private static final long serialVersionUID = 9118892407865366309L;


	/**
	 * Private: instances are created only by findInstallations.
	 */
	private PhantomJS(String name, String version, String path)
	{
		super(name, version, path);
	}
	
	public boolean isRecordingSupported()
	{
		return false;
	}
	
	public void clearCache()
	{
		// XXX implement
	}
	
	public void clearCookies()
	{
		
	}
	
	public boolean isRealBrowsersSupported()
	{	
		return SystemProperties.getInstance().enableAllRealBrowsers();
	}
	
	public BrowserInstance getBrowserInstance(BrowserContext bcontext)
	{
		return new PhantomJSBrowserInstance(getPath());
	}
	
	@Override
	public BrowserType getType() {
		return BrowserType.PhantomJS;
	}
	
	/**
	 * The browser.phantomjs.path system property takes precedence. Without it, a platform-specific
	 * file under the utils "webdriver" folder is chosen for Windows, Linux or OSX. On any other
	 * OS, or when the file does not exist, the list comes back empty; otherwise it holds exactly
	 * one entry.
	 */
	public static ArrayList<Browser> findInstallations()
	{
		ArrayList<Browser> installs = new ArrayList<Browser>();
		String phantomjsExecutable;
	
		// "-Dbrowser.phantomjs.path=/path/to/phantomjs" parameter overrides the default path.
		String paramPath = System.getProperty("browser.phantomjs.path");
		iSystem m_system = SystemFactory.getInstance().getSystem();
		if (paramPath != null) {
			phantomjsExecutable = paramPath;
		}
		else {
			if (m_system.isWindows()) {
				phantomjsExecutable = SystemProperties.getUtilsFile("webdriver/phantomjs.exe").getAbsolutePath();
			}
			else if (m_system.isLinux()) {
				phantomjsExecutable = SystemProperties.getUtilsFile("webdriver/phantomjs-linux64").getAbsolutePath();
			}
			else if (m_system.isOSX()) {
				phantomjsExecutable = SystemProperties.getUtilsFile("webdriver/phantomjs").getAbsolutePath();
			}
			else
				return installs;
		}

		if (new File(phantomjsExecutable).exists()) {
			Process process = null;
			String version;
			try {
				process = new ProcessBuilder(phantomjsExecutable, "--version").start();
				BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// The first output line is the version. Formats that are not all numeric are
				// replaced by "?.?.?". An IOException also gives "?.?.?", and the entry is still
				// added.
				version = in.readLine();
				Version verParsed = new Version(version);
				if (!verParsed.isAllNumeric()) {
					// ignore version formats that are not all numeric
					version = "?.?.?";
				}
			}
			catch (IOException e) {
				if (process != null) {
					Debug.log.out("process.exitValue()=" + process.exitValue());
				}
				Debug.log.out("PhantomJS.findInstallations()", e);
				version = "?.?.?";
			}
			installs.add(new PhantomJS("Headless browser (based on WebKit)", version, phantomjsExecutable));
		}
		return installs;
	}
}
