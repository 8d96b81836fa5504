package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *
 * A Browser represents an installation of a certain web browser executable on
 * the computer.  It primarily tracks the version and pathname used to
 * execute the browser.
 */
public abstract class Browser implements Serializable {

    /**
     * Creates a new Browser.
     *
     * @param name String;
     * @param version String;
     * @param path String;
     */
    protected Browser(String name, String version, String path) {
        //initialize stuff:
        _name = name;
        _version = version;
        _path = path;

        // The launch queue is transient, so it has to be created here as well as after
        // deserialization; without it displayURL would fail on a null queue.
        initializeTransientFields();
    }

    /**
     * This method announces that this object has been
     * deserialized, allowing it to properly initialize the
     * fields that aren't serialized.*
     *
     * @param stream ObjectInputStream to read from
     * @throws IOException if an I/O error occurs with
     * the stream.
     */
    private void readObject(ObjectInputStream stream) throws
            IOException, ClassNotFoundException {
        // Default reading must come first so the serializable fields are filled before transient
        // ones are rebuilt; the launch queue is never read from the stream.
        stream.defaultReadObject();
        initializeTransientFields();
    }

    /**
     * Initializes the fields of this object that are not serialized.  This
     * method is called both from the constructors of this object and
     * also during the deserialization process.
     */
    private void initializeTransientFields() {
        _launched_browsers = new ConcurrentLinkedQueue<Process>();
    }

    protected Browser(String name, String version, File file) {
        _name = name;
        _version = version;
        try {
            // The canonical path resolves links and "." or ".." parts, so the same executable
            // reached by different routes gets one path. If that fails, the absolute path is used
            // instead and the browser is still created.
            _path = file.getCanonicalPath();
        } catch (IOException e) {
            Debug.log.out("Browser<init> - unable to resolve canonical file path:", e);
            _path = file.getAbsolutePath();
        }
        initializeTransientFields();
    }

    /**
     * This method is used during startup to try to read the current system
     * proxy settings for the desired browsers.  Note that this method may
     * need to be overridden on a browser-by-browser basis -- not all
     * browsers pick up system-wide proxy settings automatically, and not
     * all browsers store their proxy settings in exactly the same way.
     */
    public void reinitializeOriginalProxySettings() throws Exception {
        //Only read system-wide proxy settings for browsers that use
        //the system-wide proxy settings:
        if (this.getUseSystemSettings()) {
            //System-wide settings are only read on Windows and OSX:
            iSystem system = SystemFactory.getInstance().getSystem();
            if (system.isWindows()) {
                // On Windows the original settings are stored before the user preferences are
                // attached to them. The OSX branch does the same two steps in the other order,
                // which has the same effect because the same object is shared.
                BrowserProxySettings original = WindowsProxySettings.readOriginalWindowsSystemwideProxySettings();
                this.setOriginalProxySettings(original);
                original.setBrowserUserPreferences(loadOverwritableUserPreferences());
            } else if (system.isOSX()) {
                //HTTP/HTTPS are handled by the following routine:
                BrowserProxySettings original = OSXProxySettings.getOSXSystemProxySettings();
                original.setBrowserUserPreferences(loadOverwritableUserPreferences());
                setOriginalProxySettings(original);
            }
        }
    }

    public String getName() {
        return _name;
    }

    public String getVersion() {
        return _version;
    }

    public boolean isRecordingSupported() {
        return true;
    }

    public boolean isRealBrowsersSupported() {
        return false;
    }

    public static final class ExtractedVersion {

        public ExtractedVersion(long major, long minor, long patch) {
            this._major = major;
            this._minor = minor;
            this._patch = patch;
        }

        /**
         * Compares field by field: major, then minor, then patch, and equal counts as at least.
         * For a version of 3.2.0, atLeast(3,1,9) is true, atLeast(3,2,0) is true and
         * atLeast(3,2,1) is false.
         */
        public boolean atLeast(long major, long minor, long patch) {
            if (_major > major) {
                return true;
            } else if (_major < major) {
                return false;
            } else if (_minor > minor) {
                return true;
            } else if (_minor < minor) {
                return false;
            } else if (_patch >= patch) {
                return true;
            }
            return false;
        }

        public final long _major;
        public final long _minor;
        public final long _patch;
    }

    public static ExtractedVersion extractVersion(String s) {
        // The three-part pattern is tried first. A two-part pattern also matches the front of
        // "1.2.3", so trying it first would lose the patch number.
        Matcher matcher = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(s);
        Matcher matcher2 = Pattern.compile("(\\d+)\\.(\\d+)").matcher(s);

        try {
            if (matcher.find()) {
                // find() takes the first match anywhere in the text. "Version 10.0.1 build 5"
                // gives 10, 0, 1, and "v2.5" gives 2, 5, 0. A text with no digit pair returns
                // null.
                return new ExtractedVersion(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2)), Long.parseLong(matcher.group(3)));
            } else if (matcher2.find()) {
                return new ExtractedVersion(Long.parseLong(matcher2.group(1)), Long.parseLong(matcher2.group(2)), 0);
            } else {
                return null;
            }
        } catch (IllegalStateException ex) {
            //In this case, matcher was not initialised through a match operation, or a previous match operation failed
            return null;
        } catch (IndexOutOfBoundsException ex) {
            //Regex pattern has fewer capturing groups than requested
            return null;
        } catch (NumberFormatException ex) {
            //Version number cannot be converted to long
            return null;
        }
    }

    public String getDescription() {
        return _name + " (" + _version + ")";
    }

    public String getPath() {
        return _path;
    }

    public void setPath(String path) {
        this._path = path;
    }

    public void setArgs(ArrayList<String> argParam) {
        _args = argParam;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * Indicates whether this browser should be detected
     * (either automatically, or by user request) to
     * become the default browser selected for new web
     * jobs.
     *
     * @return boolean
     */
    public boolean isSystemDefault() {
        return _is_system_default;
    }

    public void setSystemDefault(boolean __is_system_default) {
        this._is_system_default = __is_system_default;
    }

    /**
     * Returns the system settings variable.  If this variable
     * is true, this browser is to use the currently-defined system-wide
     * proxy settings as specified with the conventional proxies (HTTP,
     * HTTPS, etc).
     *
     * @return boolean
     */
    public boolean getUseSystemSettings() {
        return _use_system_settings;
    }

    public void setUseSystemSettings(boolean __use_systemsettings) {
        this._use_system_settings = __use_systemsettings;
    }

    /**
     * Indicates whether this executable should be allowed to continue recording after
     * the browser process(es) have been terminated. For example, if you are working with
     * an executable browser wrapper that exits immediately but launches other processes,
     * you may want to continue recording. Otherwise, recording will be automatically
     * stopped when this process exits.
     *
     * @return boolean
     */
    public boolean getContinueRecordingAfterProcessExit() {
        return _continue_recording_after_process_exit;
    }

    public void setContinueRecordingAfterProcessExit(boolean __continue_recording_after_process_exit) {
        this._continue_recording_after_process_exit = __continue_recording_after_process_exit;
    }

    public boolean isAutoDiscovered() {
        return _auto_discovered;
    }

    public void setAutoDiscovered(boolean __auto_discovered) {
        this._auto_discovered = __auto_discovered;
    }

    public void setVersion(String ver) {
        this._version = ver;
    }

    public boolean getClearCache() {
        return _clearCache;
    }

    public void setClearCache(boolean clearCache) {
        this._clearCache = clearCache;
    }

    public boolean getClearCookies() {
        return _clearCookies;
    }

    public void setClearCookies(boolean clearCookies) {
        this._clearCookies = clearCookies;
    }

    public void setIsDefault(boolean isDefault) {
        this._isDefault = isDefault;
    }

    public boolean getIsDefault() {
        return this._isDefault;
    }

    public void setIsWebDriverDefault(boolean isDefault) {
        this._isWebDriverDefault = isDefault;
    }

    public boolean getIsWebDriverDefault() {
        return this._isWebDriverDefault;
    }

    public BrowserProxySettings getProxySettings() {
        return this._settings;
    }

    public void setProxySettings(BrowserProxySettings settings) {
        this._settings = settings;
    }

    public BrowserProxySettings getOriginalProxySettings() {
        return this._settingsOriginal;
    }

    public void setOriginalProxySettings(BrowserProxySettings settings) {
        this._settingsOriginal = settings;
    }

    @Override
    public String toString() {
        String result = this._name + " " + this._version + "  (" + this._path + ")";
        if (_settings == null) {
            return result;
        } else {
            return result + this._settings.toString();
        }
    }

    public SystemCertificateStore getRootCertificateStore() throws java.io.IOException {
        if (!getUseSystemSettings()) {
            return null;
        }

        iSystem system = SystemFactory.getInstance().getSystem();
        return system.getRootCertificateStore(true);
    }

    @Override
    public boolean equals(Object o) {
        // Browsers are equal by name only, but hashCode also mixes in the class. Two browsers of
        // different subclasses with the same name are therefore equal but usually hash
        // differently, so hashed collections may keep both.
        if (!(o instanceof Browser)) {
            return false;
        }
        //Key compare on the name here.  Used protect from auto-detect
        //adding multiple instances of the same target:
        return this.getName().equals(((Browser) o).getName());
    }

    /**
     * This method is additionally defined since this object defines equals.
     *
     * @return int
     */
    @Override
    public int hashCode() {
        // Needs a non-null name, just like equals does.
        return this.getName().hashCode() ^ this.getClass().hashCode();
    }

    /**
     * Displays the specified URL in this browser.  This method should
     * return without blocking on a process.
     *
     * @param s String
     * @param context context of this browser being launched
     * @return Process The process that was launched in order to display the URL.
     *
     * @throws IOException if the URL could not be displayed.
     */
    public Process displayURL(String s,
            BrowserLaunchContext context) throws IOException {

        Process process = launchNewBrowser(s, context);

        //Easy way to drain the process streams so they don't fill up
        //and block the process from exiting -- just start some threads
        //that are guaranteed to quit once the process exits:
        StreamUtils.asyncTransfer(process.getInputStream(), System.out, 128, false);
        OutputStream estream = System.err;
        if (_debug_browser_launch) {
            // With launch debugging on, stderr goes into a buffer instead of the console. The log
            // line below reads the buffer straight away, so it only shows whatever had arrived by
            // then.
            estream = new ByteArrayOutputStream(512);
        }
        StreamUtils.asyncTransfer(process.getErrorStream(), estream, 128, false);

        if (_debug_browser_launch) {
            Debug.log.out("Browser Launch Output: " + estream.toString());
        }

        //Accrue a link to all browsers launched.  This allows a kill-all
        //at some later point if something weird happened during the recording
        //or analysis and the process didn't go away by itself:
        _launched_browsers.offer(process);

        return process;
    }

    protected Process launchNewBrowser(String s, BrowserLaunchContext context) throws IOException {
        return launchExternalProcess(this, s, context);
    }

    static Process launchExternalProcess(Browser browser, String s,
            BrowserLaunchContext context) throws IOException {

        iSystem system = SystemFactory.getInstance().getSystem();

        if (system instanceof WindowsSystem) {
            //On Windows, the executable is passed separately from its arguments:
            List<String> command = browser.getExecutionArguments(false, s, context);
            File exe = new File(browser.getPath());

            if (_debug_browser_launch) {
                Debug.log.out("Launching browser \"" + exe + "\" with arguments:" + command);
            }

            return ((WindowsSystem) system).createProcess(exe, command, false,
                    0, null, null, null);
        } else {
            //Elsewhere the command list starts with the executable path:
            List<String> command = browser.getExecutionArguments(true, s, context);
            if (_debug_browser_launch) {
                Debug.log.out("Browser Launch Command: " + command);
            }

            //On any system other than windows, we can just launch the browser
            //through ProcessBuilder:
            return new ProcessBuilder(command).start();
        }
    }

    /**
     * Returns any arguments that should be specified to activate this
     * browser, along with the url to display.
     *
     * @param include_path whether the executable path leads the list
     * @param s String URL
     * @param context context of this browser being launched
     * @return List;
     */
    protected List<String> getExecutionArguments(boolean include_path,
            String s, BrowserLaunchContext context) {
        List<String> result = new ArrayList<String>();
        if (include_path) {
            // Order is executable (if asked for), then user arguments, then URL. A null URL
            // launches without a target, and null _args are skipped.
            result.add(this.getPath());
        }
        if (_args != null) {
            //user-specified arguments:
            result.addAll(_args);
        }
        if (s != null) {
            //target URL:
            result.add(s);
        }
        return result;
    }

    /**
     * Returns the BrowserInstance for this browser.
     *
     * @param bc BrowserContext
     * @return BrowserInstance
     */
    public BrowserInstance getBrowserInstance(BrowserContext bc) {
        // The default always throws. Subclasses that report isRealBrowsersSupported() as true are
        // expected to override this.
        throw new IllegalArgumentException("Cannot get real browser instance for browser class: "
                + this.getClass().getSimpleName());
    }

    /**
     * Retrieve the BrowserType corresponding to this browser, or null
     * if there is no corresponding BrowserType.
     *
     * @return BrowserType
     */
    public BrowserType getType() {
        return null;
    }

    /**
     * Closes all browsers that were previously launched.  This does not
     * get all browsers -- only those started with displayURL.
     *
     * @param terminateGracefully whether a graceful termination through the
     * process killer should be tried first
     */
    public void close(boolean terminateGracefully) {
        iSystem system = SystemFactory.getInstance().getSystem();

        // on Mac, the quitbrowser script asks the application to quit
        if (system.isOSX()) {
            try {
                List<String> cmd = new ArrayList<String>();

                // construct the script location first
                cmd.add(SystemProperties.getApplicationDirectory() + "quitbrowser");

                // now the browser name we need to pass as a parameter
                cmd.add(this.getName());

                Process p = new ProcessBuilder(cmd).start();

                // dump its output streams
                StreamUtils.asyncTransfer(p.getInputStream(), System.out, 128, false);
                ByteArrayOutputStream estream = new ByteArrayOutputStream(512);
                StreamUtils.asyncTransfer(p.getErrorStream(), estream, 128, false);
                // This logs the buffer right after the copy starts, so it may still be empty.
                // waitFor below blocks until the script exits.
                Debug.log.out("Browser Close Output: " + estream.toString());

                //call .waitFor() to wait for the processs to finish
                p.waitFor();
            } catch (Exception ex) {
                Debug.log.out("Encountered something unexpected while trying to get browser to quit.", ex);
            }
        } else {
            ProcessKiller pk = system.getProcessKiller();
            Process process;
            // Each process is taken off the queue as it is handled, so a second close only acts on
            // browsers launched since the first.
            while ((process = _launched_browsers.poll()) != null) {
                boolean exited = false;
                //poll() yields null if processes are not available or no more processes are available:
                try {
                    // exitValue throws while the process is still running. Getting a value back
                    // means it has already exited, so there is nothing to kill.
                    process.exitValue();
                    exited = true;
                } catch (Exception e) {
                }
                if (exited) {
                    continue;
                }

                boolean destroyed = false;

                if (terminateGracefully
                        && pk != null
                        && process instanceof WindowsProcess) {
                    try {
                        WindowsProcess wp = (WindowsProcess) process;
                        // A graceful kill is tried only when asked for, when a killer exists, and
                        // for Windows processes, since it needs the native process id. Any failure
                        // falls through to destroy().
                        pk.kill(new ProcessKillerTarget(wp.getProcessId(), false));
                        destroyed = true;
                    } catch (Exception e) {
                        Debug.log.out("Browser.close - graceful browser termination failed: ", e);
                        //Fall through to usual kill process:
                    }
                }

                //If this is not a windows process or the previous destroy
                //was not successful, proceed to just kill the process the old-fashioned
                //way:
                if (!destroyed) {
                    process.destroy();
                }
            }
        }
    }

    // Add an iProxyIgnoreCalculator for more advanced IgnoreHost functionality
    protected iProxyIgnoreCalculator _proxyIgnoreCalculator = null;

    void setProxyIgnoreCalculator(iProxyIgnoreCalculator calculator) {
        _proxyIgnoreCalculator = calculator;
    }

    /**
     * Explicitly applies the current system-wide/user proxy settings.
     * This is useful for allowing the user of the program
     * to change the active configuration.
     */
    public void setCurrentProxySettings(BrowserLaunchContext context) throws Exception {
        if (this.getUseSystemSettings()) {
            //Apply these settings to the system settings
            //wherever necessary:
            if (SystemFactory.getInstance().getSystem().isWindows()) {
                WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, context);
            } else //save OSX proxy settings
            {
                // Any non-Windows system takes this branch, not only OSX.
                OSXProxySettings.setOSXSystemHTTPProxy(getProxySettings());
            }

        }
        //Let the specific browser settings be saved as necessary:

        saveOverwritableUserPreferences(getProxySettings().getBrowserUserPreferences());
    }

    /**
     * Clears the cache for this browser, if possible.
     */
    public abstract void clearCache();

    /**
     * Clears the cookies for this browser, if possible.
     */
    public abstract void clearCookies();

    /**
     * Merges detected browsers into a mutable browser list.
     *
     * @param mutable_browser_list Collection receiving the browsers
     * @param detected_browsers Collection of browsers to merge in
     * @param replace_same_name_browsers whether same-named browsers are replaced
     * @return whether the list was changed
     */
    public static boolean mergeBrowsers(Collection<Browser> mutable_browser_list,
            Collection<Browser> detected_browsers, boolean replace_same_name_browsers) {
        boolean changes_made = false;
        Browser b;
        Iterator<Browser> ite;
        for (Iterator<Browser> detected_ite = detected_browsers.iterator(); detected_ite.hasNext();) {
            b = detected_ite.next(); //detected browser
            String browser_exe_path = b.getPath();
            // Detected browsers are skipped if their path is set but missing on disk. A null path,
            // as with the artificial proxy entries, is let through.
            if (browser_exe_path != null && !(new File(browser_exe_path).exists())) {
                Debug.log.out("Refusing to auto-detect Browser with non-existant path: " + browser_exe_path);
                continue;
            }
            boolean same_name = false;
            Browser bb;
            for (ite = mutable_browser_list.iterator(); ite.hasNext();) {
                bb = ite.next();
                // With replace on, every earlier entry with the same name is removed and its
                // default flag moves to the new browser. With replace off, or if the same object
                // is already listed, the detected one is dropped. Names must be non-null.
                if (bb.getName().equals(b.getName())) {
                    //Don't add the detected browser if same-named browsers
                    //are kept, or if it is already the very same object:
                    if (!replace_same_name_browsers || bb == b) {
                        same_name = true;
                        break;
                    }
                    //Remove every same-named browser:
                    ite.remove();
                    b.setIsDefault(bb.getIsDefault());
                }
            }

            if (!same_name) {
                // The return value is true only if add() reports that the list changed; removals
                // alone do not make it true.
                changes_made |= mutable_browser_list.add(b);
            }
        }

        return changes_made;
    }

    /**
     * Auto-detects any instances of browsers that are installed on the system.
     *
     * @return List
     */
    public static List<Browser> findInstalledBrowsers() {
        List<Browser> result = new ArrayList<Browser>();

        //Windows Browsers:
        try {
            ArrayList<Browser> ie_browsers = InternetExplorer.findInstallations();
            if (ie_browsers != null) {
                // Each browser family is searched separately and merged without replacing, so the
                // first family to report a name wins. A failure in one family is logged and does
                // not stop the others.
                Browser.mergeBrowsers(result, ie_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Internet Explorer)", e);
        }

        try {
            ArrayList<Browser> safari_browsers = Safari.findInstallations();
            if (safari_browsers != null && safari_browsers.size() > 0) {
                Browser.mergeBrowsers(result, safari_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Safari browser)", e);
        }

        try {
            ArrayList<Browser> mozilla_browsers = Mozilla.findInstallations();
            if (mozilla_browsers != null && mozilla_browsers.size() > 0) {
                Browser.mergeBrowsers(result, mozilla_browsers, false);
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Mozilla-like browsers)", e);
        }

        try {
            ArrayList<Browser> chrome_browsers = Chrome.findInstallations();
            if (chrome_browsers != null && chrome_browsers.size() > 0) {
                Browser.mergeBrowsers(result, chrome_browsers, false);
            }
        } catch (Exception ex) {
            Debug.log.out("Autodetection failed (while looking for Chrome)", ex);
        }
        
        try {
            ArrayList<Browser> phantomjs_browsers = PhantomJS.findInstallations();
            if (phantomjs_browsers != null && phantomjs_browsers.size() > 0) {
                Browser.mergeBrowsers(result, phantomjs_browsers, false);
            }
        } catch (Exception ex) {
            Debug.log.out("Autodetection failed (while looking for PhantomJS)", ex);
        }

        //Everything else:
        try {
            ArrayList<Browser> other_browsers = findOtherBrowserInstallations();
            if (other_browsers != null) {
                Browser.mergeBrowsers(result, other_browsers, false);
            }
        } catch (Exception ex) {
            Debug.log.out("Autodetection failed (while looking for browsers in the \"other\" category)", ex);
        }

        if (_debug_discovery) {
            //Just dump the configuration as a sanity-check.
            //This level of output is only useful for debugging the
            //auto-detection software:
            StringBuilder sb = new StringBuilder(1024);
            sb.append("--[Detected Browser Configuration Summary]--");
            sb.append(Utils.EOL);
            for (Object b : result) {
                sb.append(b);
                sb.append(Utils.EOL);
            }
            sb.append("--[End Browser Configuration Summary]--");

            Debug.log.out(sb.toString());
        }

        return result;
    }

    public static ArrayList<Browser> findOtherBrowserInstallations() {
        //Try to find other windows default installed browsers:
        ArrayList<Browser> result = new ArrayList<Browser>();
        Browser browser_object;

        String programfiles = System.getenv("PROGRAMFILES");
        String programfiles_x86 = System.getenv("PROGRAMFILES(X86)");
        try {
            //Safari:
            if (programfiles != null) {
                File safari_file = new File(programfiles, "Safari/Safari.exe");
                if (safari_file.exists()) {
                    try {
                        browser_object = CustomBrowser.newAutodiscoveredBrowser("Safari", safari_file.getCanonicalPath());
                        result.add(browser_object);
                    } catch (Exception ex) {
                        Debug.log.out(ex.toString());
                    }
                }
            }
            //Get Safari x86:
            if (programfiles_x86 != null) {
                // The x86 folder is searched only if it is a different directory, so the same
                // Safari install is not listed twice.
                if (!programfiles_x86.equals(programfiles)) {
                    File safari_file = new File(programfiles_x86, "Safari/Safari.exe");
                    if (safari_file.exists()) {
                        try {
                            browser_object = CustomBrowser.newAutodiscoveredBrowser("Safari (x86)", safari_file.getCanonicalPath());
                            result.add(browser_object);
                        } catch (Exception ex) {
                            Debug.log.out(ex.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.log.out("Autodetection failed (while looking for Apple/Safari browsers)");
        }

        //Artificial proxy options:
        Browser artificial = new NoBrowser(TextFactory.getText("NoBrowser.systemwide_proxy"));
        artificial.setUseSystemSettings(true);
        Browser artificial_no_proxy = new NoBrowser(TextFactory.getText("NoBrowser.no_proxy"));
        artificial_no_proxy.setUseSystemSettings(false);
        result.add(artificial);
        result.add(artificial_no_proxy);

        return result;
    }

    /**
     * loads up some user preferences for a browser and returns them in a map<br>
     * The default implementation returns an empty map.<br>
     * Subclasses can override this map to return a valid map<br>
     * These settings will be used during recording. Then after recording the mappings in the
     * return value will be "rolled back".
     *
     * @return the existing user Preferences
     */
    public Map<String, Serializable> getUserPreferencesForRecording() {
        return Collections.emptyMap();
    }

    /**
     * Load overwritable proxy user preferences from the browser. These will be stored in the proxy settings
     * during the read of original settings.
     */
    protected Map<String, Serializable> loadOverwritableUserPreferences() throws IOException {
        return Collections.emptyMap();
    }

    /**
     * Saves overwritable proxy user preferences from the proxy settings to the
     * browser as those settings are applied.
     */
    protected void saveOverwritableUserPreferences(Map<String, Serializable> preferences) throws IOException {
        return;
    }

    /**
     * Gets the proxy settings for recording. For browsers using the system settings on Windows,
     * the system-wide settings for recording are returned; otherwise a copy of the original
     * proxy settings, or null if there are none.
     */
    public BrowserProxySettings loadSettingsForRecorder() {
        // default to using the system proxy configuration
        if (this.getUseSystemSettings()) {
            //Only windows has a "system" default proxy setting read here.
            //If the system isn't windows then just ignore these settings:
            if (SystemFactory.getInstance().getSystem().isWindows()) {
                // use the system wide proxy settings
                return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
            }
        }
        // otherwise, just get a copy of the original proxy settings
        return getOriginalProxySettings() == null ? null : getOriginalProxySettings().getClone();
    }

    private ArrayList<String> _args = new ArrayList<String>();
    private boolean _isDefault, _isWebDriverDefault, _clearCache, _clearCookies;
    private boolean _auto_discovered = true; //whether this browser was auto-detected or user-configured.
    private boolean _is_system_default = false; //whether this browser is the default browser
    private boolean _use_system_settings = false; //whether this browser is supposed use system-wide proxy settings

    private boolean _continue_recording_after_process_exit = false; // whether this browser is to be allowed to continue recording after the initial processes have terminated

    protected BrowserProxySettings _settings;
    protected BrowserProxySettings _settingsOriginal;
    //Processes this browser has launched.  This is useful for
    //killing the browser at a later time if it didn't exit cleanly:
    private transient Queue<Process> _launched_browsers;

    private String _name, _version, _path;
    /**
     * If these values are set, some routines will emit additional
     * status messages about browser launches and the discovered browser configuration.
     */
    public static boolean _debug_browser_launch = DebugProperties.getDebugState("Browser.launch");
    public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");
    /**
     * Defines the serialVersionUID used for serializing and deserializing
     * this object.
     */
    private static final long serialVersionUID = 2492164892073648608L;
    
    /**
     * Checks to see if a browser software upgrade is available and 
     * and performs any minor preference fix-ups that may be needed.
     * The default implementation does nothing.
     */
    public void scanForUpgrade() throws java.io.IOException {
    }
    
    /**
     * This method returns a boolean that indicates whether configuration is allowed while a 
     * browser is currently running or not. The default is to return true unless otherwise
     * specified.
     */
    public boolean allowConfigureWhileRunning(boolean browser_instance_active) {
        return true;
    }
    
    /**
     * This method returns whether the browser's software needs to be updated.
     * 
     * @return Whether the browser's software needs updated or not
     */
    public boolean needsSoftwareUpdate() {
        return false;
    }
    
    /**
     * Get the set of process names to monitor for process stops and starts. Depending
     * on the browser and how the monitor decides to monitor process starts and stops, these can 
     * contain particular processes and/or process names. But they generally only refer to processes
     * related to the running of the browser.
     * 
     * @return the process names to monitor
     */
    public Set<String> getProcessNames() {
        Set<String> names = new LinkedHashSet<String>();
        // By default only the file name of the executable is watched. For "C:\x\chrome.exe" that
        // is "chrome.exe". getPath() must not be null.
        names.add(new File(getPath()).getName());
        return names;
    }

}
