/*
 * Describes an installed Google Chrome for recording on Windows and OS X. It finds installations,
 * reads their versions, checks whether a version is supported and builds the command line used to
 * launch it. The static setupBrowserExtensions copies the recorder extension and start page into
 * the workspace and writes the recorder URL into the extension script. It sets the shared
 * SETUP_COMPLETE flag when it finishes. Launch arguments depend on the clear-cache and
 * clear-cookies settings, which the constructor turns on.
 */
package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Chrome extends Browser {

	/**
	 * Becomes true only after setupBrowserExtensions finishes every copy and the URL injection; if
	 * any of those steps throws IOException it keeps its previous value.
	 */
	public static boolean SETUP_COMPLETE = false;

	/**
	 * Clearing cache and cookies is on from the start, so getChromeConfigurationArgs adds
	 * --incognito unless both are later turned off.
	 */
	public Chrome(String name, String version, File path) {
		super(name, version, path);
		setUseSystemSettings(true);
		setClearCache(true);
		setClearCookies(true);
	}

	/**
	 * The order matters: the browser directory is copied first, then the URL is written into the
	 * copied chrome/wprecorder.js under the workspace, so the file in sourceDirPath keeps its
	 * placeholder. The start page is then copied into the workspace root under its own file name.
	 */
	public static void setupBrowserExtensions(String sourceDirPath) throws IOException {

		String systemBrowserDirPath = SystemProperties.getWorkspaceLocation() + "/browser/";

		File systemBrowserDir = new File(systemBrowserDirPath);

		String sourceBrowserDirPath = sourceDirPath + "/browser";

		FileUtilities.copyDirectory(new File(sourceBrowserDirPath), systemBrowserDir);

		String url = RealBrowserRecorder.getInstance().getRecorderURL();

		injectUrlIntoExtensionSource(SystemProperties.getWorkspaceLocation() + "/browser/chrome/wprecorder.js", url);

		String destPath = SystemProperties.getWorkspaceLocation() + "/" + SystemProperties.getInstance().getRealBrowserStartPage().getName();

		FileUtilities.copyFile(SystemProperties.getInstance().getRealBrowserStartPage(), new File(destPath));

		SETUP_COMPLETE = true;

	}

	/**
	 * Returns workspace/browser/chrome, the directory that setupBrowserExtensions fills, so setup
	 * must have run before anything loads the extension from here.
	 */
	public static String getBrowserExtensionLocation() {

		String systemBrowserDirPath = SystemProperties.getWorkspaceLocation() + "/browser";

		return systemBrowserDirPath + "/chrome";

	}

	@Override
	public boolean isRealBrowsersSupported() {
		return true;
	}

	@Override
	public boolean needsSoftwareUpdate() {
		// Any version whose text does not begin with one of COMPATIBLE_VERSION_PREFIXES is
		// reported as needing an update.
		return !isRealBrowsersVersionCompatible();
	}

	/**
	 * The test is a plain string prefix match rather than a numeric one: "38.0.2125.104" matches
	 * "38", while "41.0" matches nothing and returns false.
	 */
	public boolean isRealBrowsersVersionCompatible() {
		for (String prefix : COMPATIBLE_VERSION_PREFIXES) {
			if (this.getVersion().startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On OS X the stored path is the .app bundle, so the executable inside the bundle is appended
	 * before the instance is created.
	 */
	@Override
	public BrowserInstance getBrowserInstance(BrowserContext context) {

		String path = getPath();

		iSystem sys = SystemFactory.getInstance().getSystem();
		if (sys.isOSX()) {
			path += "/Contents/MacOS/Google Chrome";
		}

		return ChromeBrowserInstance.createInstance(path, context);
	}

	@Override
	public BrowserType getType() {
		return BrowserType.Chrome;
	}

	@Override
	public void clearCache() {
		//Chrome / Chromium clears its cache semi-automatically since we launch using incognito mode.
	}

	@Override
	public void clearCookies() {
		//Chrome / Chromium clears its cookies semi-automatically since we launch using incognito mode.
	}

	@Override
	public void scanForUpgrade() throws IOException {
		if (SystemFactory.getInstance().getSystem().isOSX()) {
			// On OS X the stored path is the .app bundle, so the version is read from its Info.plist.
			try {
				OSXVersionParser vp = new OSXVersionParser();
				vp.parse(new File(getPath()).getCanonicalPath() + "/Contents/Info.plist");
				setVersion(vp.getVersion());
			} catch (Exception ex) {
				Debug.log.out("Chrome.scanForUpgrade()", ex);
			}
			return;
		}
		// On other systems the version comes from the versioned directories next to the executable
		// and may be set to null when none is found.
		setVersion(determineVersion(new File(getPath())));
	}

	@Override
	public boolean allowConfigureWhileRunning(boolean browser_instance_active) {
		// Configuration is allowed only while no browser instance is active.
		return !browser_instance_active;
	}

	/**
	 * On Windows the result is [path] [--incognito] [url]. On OS X it is open -W -a path,
	 * followed, when there are options, by --args --incognito --disable-restore-session-state url.
	 * On any other system the list is empty.
	 */
	@Override
	protected List<String> getExecutionArguments(boolean include_path, String autobahn_url, BrowserLaunchContext launch_context) {

		List<String> result = new ArrayList<String>();

		iSystem sys = SystemFactory.getInstance().getSystem();

		if (sys.isWindows()) {

			if (include_path) {
				result.add(getPath());
			}

			result.addAll(getChromeConfigurationArgs());

			if (autobahn_url != null) {
				result.add(autobahn_url);
			}

		} else if (sys.isOSX()) {

			// The Mac launch goes through "open -a", which needs the bundle path, so a call
			// without the path is rejected.
			if (!include_path) {
				throw new IllegalArgumentException("path required on Mac");
			}

			result.clear();
			result.add("open");
			// The -W flag makes open wait until the application quits, so the started process
			// lasts as long as the browser.
			result.add("-W");
			result.add("-a");
			result.add(getPath());

			List<String> launch_options = getChromeConfigurationArgs();

			// With no configuration options, neither --args nor the URL is added, so Chrome opens
			// without the recording URL.
			if (!launch_options.isEmpty()) {
				result.add("--args");
				result.addAll(launch_options);
				result.add("--disable-restore-session-state");
				if (autobahn_url != null) {
					result.add(autobahn_url);
				}
			}

		}

		return result;
	}

	/**
	 * Either clear flag alone is enough to add --incognito, because incognito mode covers both the
	 * cache and the cookies.
	 */
	private List<String> getChromeConfigurationArgs() {
		List<String> result = new LinkedList<String>();

		if (getClearCache() || getClearCookies()) {
			result.add("--incognito");
		}

		return result;
	}

	/**
	 * Returns null on a system that is neither Windows nor OS X. The usage feature count goes up
	 * only when at least one installation is found.
	 */
	public static ArrayList<Browser> findInstallations() {

		iSystem sys = SystemFactory.getInstance().getSystem();

		ArrayList<Browser> results = null;

		if (sys.isWindows()) {
			results = findInstallationsWindows();
		}

		if (sys.isOSX()) {
			results = findInstallationsOSX(new String[]{"Google Chrome.app"});
		}

		if (results != null && results.size() > 0) {
			//add to usage log feature counts
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.HAS_SUPPORTED_RB_BROWSER);
		}

		return results;
	}

	/**
	 * Only the first entry of result_criteria is searched for, under /Applications and
	 * $HOME/Applications. A null or empty array gives an empty list. If HOME is unset, the second
	 * location becomes "null/Applications/".
	 */
	protected static ArrayList<Browser> findInstallationsOSX(String result_criteria[]) {

		ArrayList<String> base_locations = new ArrayList<String>();

		base_locations.add("/Applications/");

		String homedir = System.getenv("HOME");

		base_locations.add(homedir + "/Applications/");

		ArrayList<Browser> result = new ArrayList<Browser>();

		if (result_criteria == null) {
			return result;
		}
		if (result_criteria.length < 1) {
			return result;
		}

		String desired_file = result_criteria[0];

		for (String base : base_locations) {

			File browser_base_location = new File(base, desired_file);

			if (!browser_base_location.exists()) {
				continue;
			}

			// A bundle whose Info.plist cannot be parsed is logged and skipped, so the other
			// location is still checked.
			try {
				OSXVersionParser vp = new OSXVersionParser();
				vp.parse(browser_base_location.getCanonicalPath() + "/Contents/Info.plist");
				String version = vp.getVersion();
				if (_debug_discovery)
					Debug.log.out("Found Safari installation (" + version + ") at " + browser_base_location.getAbsolutePath());
				result.add(new Chrome(Chrome.NAME, version, browser_base_location));
			} catch (Exception ex) {
				Debug.log.out("Chrome.findInstallations()", ex);
			}

		}

		return result;

	}

	/**
	 * Each of the three environment variables that is set is checked for
	 * Google\Chrome\Application\chrome.exe. Every hit adds its own entry, and entries are not
	 * deduplicated.
	 */
	public static ArrayList<Browser> findInstallationsWindows() {

		ArrayList<String> probable_locations = new ArrayList<String>();
		probable_locations.add("LOCALAPPDATA");
		probable_locations.add("PROGRAMFILES");
		probable_locations.add("PROGRAMFILES(X86)");

		ArrayList<Browser> results = new ArrayList<Browser>();

		for (String variable : probable_locations) {

			String probable_value = System.getenv(variable);

			if (probable_value != null) {
				File desired_file = new File(probable_value, "Google\\Chrome\\Application\\chrome.exe");

				if (desired_file.exists()) {

					if (_debug_discovery)
						Debug.log.out("Chrome.findInstallations() - chrome is in " + desired_file.getParentFile());

					String version = determineVersion(desired_file);

					// No parsable version directory next to the executable gives "unknown" rather
					// than null.
					if (version == null) {
						version = "unknown";
					}

					results.add(new Chrome(NAME, version, desired_file));
				}
			}
		}

		return results;
	}

	/**
	 * Scans the executable's parent directory for subdirectories whose names parse as a
	 * BrowserVersion and keeps the highest one using atLeast. For example, entries "37.0.1",
	 * "38.0.2" and "Locales" give the string of 38.0.2. An unreadable directory, or one with no
	 * match, gives null.
	 */
	private static String determineVersion(File programExecutable) {
		File versionContainingDir = programExecutable.getParentFile();

		File[] possible_versions = versionContainingDir.listFiles();

		BrowserVersion bestVersion = null;
		if (possible_versions != null) {
			for (File candidate : possible_versions) {
				BrowserVersion test_version = BrowserVersion.parse(candidate.getName());
				if (!candidate.isDirectory() || test_version == null) {
					continue;
				}
				if (bestVersion == null) {
					bestVersion = test_version;
				} else {

					if (test_version.atLeast(bestVersion)) {
						bestVersion = test_version;
					}
				}
			}

		}

		String version = bestVersion == null ? null : bestVersion.toString();

		return version;
	}

	/**
	 * Rewrites the file in place and replaces every occurrence of the ##RecorderURL## placeholder,
	 * not just the first.
	 */
	public static void injectUrlIntoExtensionSource(String filePath, String url) throws IOException {

		File f = new File(filePath);

		String theSource = FileUtilities.loadTextFile(f);

		String result = theSource.replace("##RecorderURL##", url);

		FileUtilities.saveTextFile(f, result);
	}

	public static final String NAME = TextFactory.getText("Google_Chrome");

	private static final String COMPATIBLE_VERSION_PREFIXES[] = {"36", "37", "38", "39", "40"};

	private static final long serialVersionUID = -8367640417209481942L;

}
