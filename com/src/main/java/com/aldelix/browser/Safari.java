/*
 * Supports Safari on macOS. It is launched with "open -W -F -a <app> <url>", and installations are
 * found as Safari.app under /Applications and ~/Applications, with the version read from
 * Contents/Info.plist. clearCookies and close work as a pair. clearCookies unloads the cookied
 * launch agent and sets ApplePersistenceIgnoreState to YES; close sets that value back to NO and
 * loads the agent again. Each command's output is forwarded, and error output is buffered into the
 * debug log because _debug_browser_launch is set.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.util.FileUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Safari browser support on Mac OSX.
 * 
 * 
 */
public class Safari extends Browser
{
	private static final long serialVersionUID = 8477540084573803310L;

    /**
     * Returns <code>true</code> when browser's version is considered to be
     * using system proxy settings by default, or <code>false</code> otherwise.
     */
    private boolean browserVersionDefaultsToUseSystemSettings() {
        boolean res = false;
        // extractVersion may return null for a version it cannot parse; that case is treated as
        // not using system settings.
        ExtractedVersion ev = Browser.extractVersion(getVersion());
        if (ev != null && ev.atLeast(3, 6, 4)) {
            res = true;
        }
        return res;
    }

	// constructor
	protected Safari(String version, String path)
	{
		// The name is always "Safari". The defaults are: clear the cache but not cookies, act as
		// the system default browser, and keep recording after the launched process exits. The
		// library path is ~/Library/Safari.
		super(SAFARI_NAME, version, path);

		setArgs(new ArrayList<String>());
		setUseSystemSettings(browserVersionDefaultsToUseSystemSettings());
		setContinueRecordingAfterProcessExit(true);
		_debug_browser_launch = true;
		setSystemDefault(true);
		setClearCache(true);
		setClearCookies(false);
		setLibraryPath(new File(System.getProperty("user.home"), SAFARI_LIBRARY_DIR).getAbsolutePath());
		_settingsOriginal = new BrowserProxySettings(); // XXX set system defaults
	}

	/**
	 * Replaces the superclass arguments with an open command. -W makes open wait until Safari
	 * quits, so the launched process lasts as long as the browser. -F opens fresh without
	 * restoring windows. -a names the application bundle path. Calling without the path throws
	 * IllegalArgumentException.
	 */
	@Override
	protected List<String> getExecutionArguments(boolean include_path, String url, BrowserLaunchContext context) {
		if (include_path == false) {
			throw new IllegalArgumentException("path required on Mac");
		}
		List<String> list = super.getExecutionArguments(include_path, url, context);
		list.clear();
		list.add("open");
		list.add("-W");
		list.add("-F");
		list.add("-a");
		list.add(getPath());
		list.add(url);
		return list;
	}

	public void clearCache()
	{
		// Recursively deletes $HOME/Library/Caches/com.apple.Safari.
		String strCacheDir = System.getenv("HOME") + SAFARI_CACHE_DIR;
		FileUtilities.deleteDirectoryAndContents(new File(strCacheDir));
	}

	/**
	 * Runs after the superclass close. It undoes the changes made by clearCookies: first
	 * ApplePersistenceIgnoreState is set back to NO, then the cookied launch agent is loaded
	 * again. Failures are logged and not rethrown.
	 */
	public void close(boolean force)
	{
		super.close(force);

		try {
			List<String> args = new ArrayList<String>();

			args.add("defaults");
			args.add("write");
			args.add("com.apple.Safari");
			args.add("ApplePersistenceIgnoreState");
			args.add("NO");

			Process procLauncher = new ProcessBuilder(args).start();

			// forward process output
			StreamUtils.asyncTransfer(procLauncher.getInputStream(), System.out, 128, false);
	
			// capture error output when debugging
			OutputStream os = System.err;
			if (_debug_browser_launch)
				os = new ByteArrayOutputStream(512);
			
			StreamUtils.asyncTransfer(procLauncher.getErrorStream(), os, 128, false);
			
			if (_debug_browser_launch)
				Debug.log.out("Browser Close Output: "+os.toString());
			
			procLauncher.waitFor();

			args = new ArrayList<String>();

			args.add("launchctl");
			args.add("load");
			args.add("/System/Library/LaunchAgents/com.apple.cookied.plist");

			procLauncher = new ProcessBuilder(args).start();
			procLauncher.waitFor();
		}
		catch (Exception e)
		{
			Debug.log.out("Safari.close(): ", e);
		}
	}
	
	public void clearCookies()
	{
		// The cookie agent is unloaded first, then window-state restoration is turned off. Each
		// step waits for its command to finish before the next starts.
		try {
			List<String> args = new ArrayList<String>();

			args.add("launchctl");
			args.add("unload");
			args.add("/System/Library/LaunchAgents/com.apple.cookied.plist");

			Process procLauncher = new ProcessBuilder(args).start();

			// forward process output
			StreamUtils.asyncTransfer(procLauncher.getInputStream(), System.out, 128, false);
	
			// capture error output when debugging
			OutputStream os = System.err;
			if (_debug_browser_launch)
				os = new ByteArrayOutputStream(512);
			
			StreamUtils.asyncTransfer(procLauncher.getErrorStream(), os, 128, false);
			
			if (_debug_browser_launch)
				Debug.log.out("Browser Close Output: "+os.toString());
			
			procLauncher.waitFor();
			
			args = new ArrayList<String>();
			
			args.add("defaults");
			args.add("write");
			args.add("com.apple.Safari");
			args.add("ApplePersistenceIgnoreState");
			args.add("YES");

			procLauncher = new ProcessBuilder(args).start();
	
			// forward process output
			StreamUtils.asyncTransfer(procLauncher.getInputStream(), System.out, 128, false);
	
			// capture error output when debugging
			os = System.err;
			if (_debug_browser_launch)
				os = new ByteArrayOutputStream(512);
			
			StreamUtils.asyncTransfer(procLauncher.getErrorStream(), os, 128, false);
			
			if (_debug_browser_launch)
				Debug.log.out("Browser Close Output: "+os.toString());
			
			procLauncher.waitFor();
		}
		catch (Exception e)
		{
			Debug.log.out("Safari.clearCookies(): ", e);
		}
	}

	public void setLibraryPath(String strLibraryPath) {
		_strLibraryPath = strLibraryPath;
	}

	/**
	 * Returns null, not an empty list, on systems other than OSX, so callers must handle null.
	 */
	public static ArrayList<Browser> findInstallations()
	{
		iSystem m_system = SystemFactory.getInstance().getSystem();
		if (m_system.isOSX()) {
			return findInstallationsOSX(SAFARI_EXECUTABLE_OSX);
		} else {
			return null; // discovery is only supported on OSX
		}
	}

	/**
	 * Mac OSX installation discovery.
	 */
	protected static ArrayList findInstallationsOSX(String[] executables)
	{
		ArrayList dirs = new ArrayList();
		dirs.add("/Applications/");
		String home = System.getenv("HOME");
		dirs.add(home + "/Applications/");

		ArrayList installs = new ArrayList();
		if (executables == null)
			return installs;

		if (executables.length < 1)
			return installs;
		String executable = executables[0];

		String dir_iter;
		for (Iterator iter = dirs.iterator(); iter.hasNext();) {
			dir_iter = (String) iter.next();
			File file = new File(dir_iter, executable);
			if (file.exists()) {

				try {
					OSXVersionParser parser = new OSXVersionParser();
					parser.parse(file.getCanonicalPath() + "/Contents/Info.plist");
					String version = parser.getVersion();

					if (_debug_discovery)
						Debug.log.out("Found Safari installation (" + version
								+ ") at " + file.getAbsolutePath());

					Safari safari = new Safari(version, file.getCanonicalPath());
					// discovered installations clear cookies
					safari.setClearCookies(true);
					installs.add(safari);
				} catch (Exception e) {
					Debug.log.out("Chrome.findInstallations()", e);
				}
			}
		}
		return installs;
	}

	/**
	 * Read once when the class loads, from the "Browser.discovery" debug property.
	 */
	public static boolean _debug_discovery = DebugProperties
			.getDebugState("Browser.discovery");

	// Safari
	private static final String SAFARI_NAME = "Safari";
	private static final String SAFARI_CACHE_DIR = "/Library/Caches/com.apple.Safari";
	private static final String[] SAFARI_EXECUTABLE_OSX = { "Safari.app" };
	private static final String SAFARI_LIBRARY_DIR = "/Library/Safari";

	/** The library directory save cookies and other settings for Safari. */
	protected String _strLibraryPath;
}
