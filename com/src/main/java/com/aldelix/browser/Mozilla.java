/*
 * Represents a Mozilla-family browser (Mozilla, Netscape, Firefox, Minefield). It finds installed
 * copies and their profiles on Windows, Unix and macOS, reads and rewrites the profile's prefs.js
 * to get and set proxy settings, clears cache folders and cookie files, and builds launch
 * arguments. Discovery creates a Mozilla, calls setProfilePath and setPrefsFilename, then
 * readPreferenceFile, which parses prefs.js into _prefs and derives the proxy settings. A later
 * setCurrentProxySettings writes _prefs back with the proxy entries replaced from the inherited
 * _settings, so a successful read must come before any write.
 */
package com.aldelix.browser;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NameValuePairArray;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.MozillaIgnoreListProxyCalculator;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxBrowserInstance;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.security.NSSCertificateStore;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;

public class Mozilla extends Browser {

    /**
     * Starts every instance with only the -no-remote argument, with cache and cookie clearing on,
     * and with system proxy settings on only for versions that default to them.
     */
    public Mozilla(String name, String version, String path) {
        super(name, version, path);

        // use no-remote command line argument
        ArrayList<String> use_args = new ArrayList<String>();
        // Firefox's -no-remote flag starts a separate process rather than passing the URL to a
        // copy that is already running.
        use_args.add("-no-remote");
        setArgs(use_args);

        // set default browser properties
        setUseSystemSettings(browserVersionDefaultsToUseSystemSettings());
        setClearCache(true);
        setClearCookies(true);

    }

    @Override
    public boolean isRealBrowsersSupported() {
        return true;
    }

    @Override
    public BrowserInstance getBrowserInstance(BrowserContext context) {
        // The launched instance uses the executable path that discovery stored as this browser's
        // path.
        return new FirefoxBrowserInstance(getPath(), context);
    }

    @Override
    public BrowserType getType() {
        return BrowserType.Firefox;
    }
    
    /**
     * Returns false when the version string cannot be parsed (extractVersion gives null), so an
     * unknown version is treated as not defaulting to system settings.
     */
    private boolean browserVersionDefaultsToUseSystemSettings() {
        // Mozilla 3.6.4 or higher
        Browser.ExtractedVersion intVersion = Browser.extractVersion(getVersion());
        return intVersion != null && intVersion.atLeast(3, 6, 4);
    }

    /* *************************************************
      Browser Proxy Settings Methods
   ***************************************************/

    /**
    * Overridden because Mozilla browser stores proxy settings in
    * profile folder
    */
    @Override
    public void setCurrentProxySettings(BrowserLaunchContext context) throws Exception {
        // With system settings on, the superclass applies them. Otherwise prefs.js is rewritten
        // from _settings, which needs _prefs from an earlier readPreferenceFile.
        if (getUseSystemSettings()) {
            super.setCurrentProxySettings(context);
        }
        else {
            writePreferenceFile();
        }
    }

    /**
    * Overridden because original proxy settings may be stored
    * in the preferences file
    */
    @Override
    public void reinitializeOriginalProxySettings() throws Exception {
        // The preferences file is parsed again and both the original and current settings are
        // reset from it. The method fails only when no _prefs exists, for example when prefs.js
        // could not be opened on the first parse.
        if (!readPreferenceFile()) {
            throw new Exception("Could not determine proxy settings from preferences file "+_prefs_filename);
        }
        // The system-settings flag is copied from the settings now held. When it is set, the
        // superclass restores its own original settings as well.
        setUseSystemSettings(_settings.getUseSystemSettings());
        if (_settings.getUseSystemSettings()) {
            super.reinitializeOriginalProxySettings();
        }
    }

    @Override
    protected List<String> getExecutionArguments(boolean include_path,
            String urlString, BrowserLaunchContext browserLaunchContext) {
        // The arguments from the superclass are built first. On macOS they are all discarded,
        // including -no-remote.
        List<String> args = super.getExecutionArguments(include_path, urlString, browserLaunchContext);
        if (SystemFactory.getInstance().getSystem().isOSX()) {
            // Only a call that includes the path can build the open command. Other calls are
            // rejected here instead of building an incomplete command.
            if (!include_path) {
                throw new IllegalArgumentException("path required on Mac");
            }

            args.clear();
            args.add("open");
            args.add("-W");
            args.add("-a");
            args.add(getPath());
            args.add(urlString);
        }
        return args;
    }

    /* *************************************************
        Mozilla-Specific Browser Cleanup Methods
    *************************************************** */

  /**
   * Overriding method of superclass.
   */
  public void clearCache() {
    // These are candidate roots for the local cache copy of the profile. Unset variables are
    // skipped below.
    final String[] CACHE_BASE_OPTIONS = new String[] {
      System.getenv("LOCALAPPDATA"), //Win 7, Win Vista
      System.getenv("APPDATA"), //Win 7, Win Vista
      System.getenv("USERPROFILE") + "\\Local Settings\\Application Data\\"}; //XP
    final String[] CACHE_BASE_DIRS = new String[] {
      CACHE_DIRNAME1, CACHE_DIRNAME2, CACHE_DIRNAME3};

    File profile_folder = new File(_profile_path);
    try {
      // A profile path with fewer than three ancestors, or a null _profile_path, throws here. The
      // catch below logs it and nothing is deleted.
      File parent1 = profile_folder.getParentFile();
      File parent2 = parent1.getParentFile();
      File parent3 = parent2.getParentFile();

      for (int i=0; i < CACHE_BASE_OPTIONS.length; i++) {
        if (CACHE_BASE_OPTIONS[i] == null || CACHE_BASE_OPTIONS[i].length() == 0) {
          continue;
        }

        String path1 = CACHE_BASE_OPTIONS[i] + "\\" + parent3.getName();
        String path2 = path1 + "\\" + parent2.getName();
        String path3 = path2 + "\\" + parent1.getName();
        String path4 = path3 + "\\" + profile_folder.getName();

        for (int j=0; j < CACHE_BASE_DIRS.length; j++) {
          // Validate that the cache path is at least 9 levels deep
          // and that the LAST level is a cache folder, then:
          File cache_folder = new File(path4,CACHE_BASE_DIRS[j]).getCanonicalFile();
          if (cache_folder.getName().equals(CACHE_DIRNAME1) ||
              cache_folder.getName().equals(CACHE_DIRNAME2) ||
              cache_folder.getName().equals(CACHE_DIRNAME3)) {
            File cur_path = cache_folder;
            int PathDepth = 0;
            while (cur_path != null) {
              cur_path = cur_path.getParentFile();
              PathDepth++;
            }
            if (PathDepth >= 9) {
              if (cache_folder.exists()) {
                // Only the contents are removed, and only for folders that already exist. The
                // cache folder itself stays.
                FileUtilities.deleteDirectoryContents(cache_folder);
              }
            }
          }
        }
      }
    } catch (Exception ioe){
      Debug.log.out("Encountered something unexpected while trying to delete Firefox cache.", ioe);
    }
  }


  /**
   * Deletes every file in the profile folder whose name contains COOKIE_FILENAME_MATCH. The
   * results of delete are ignored, so a locked file stays quietly.
   */
  public void clearCookies() {

    try {
      String ls = System.getProperty("file.separator");
      String profile_dir = _profile_path + ls;
      // If the profile folder is missing, listFiles returns null and reading length throws. The
      // catch below only logs it.
      File[] cookie_files = findCookieFiles(new File(profile_dir), COOKIE_FILENAME_MATCH);
      for (int i=0; i < cookie_files.length; i++) {
        File cookie_file = cookie_files[i];
        if (cookie_file.exists()) {
          cookie_file.delete();
        }
      }
    } catch (Exception ioe){
      Debug.log.out("Mozilla.clearCookies(): ", ioe);
    }
  }

  /**
   * Lists the files in the profile folder whose names contain the given text.
   */
  public static File[] findCookieFiles(File profile_dir_File, final String match_str) {
    return profile_dir_File.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.getName().contains(match_str);
      }
    });
  }

    /* *************************************************
       Mozilla/Firefox Preferences (Proxy) Methods
    *************************************************** */


    protected boolean readPreferenceFile() {
        parsePreferenceFile();
        if (_prefs == null) {
            return false;
        }

        boolean use_proxy = false;
        ArrayList<String> proxy_protocol = new ArrayList<String>();
        ArrayList<String> exceptions = null;

        // Unquoted numbers are stored as Integer by parsePreferenceFile, so the type key normally
        // holds an Integer or is absent.
        Integer proxy_type = (Integer)_prefs.getValue(PREFS_PROXY_TYPE);
        if ((proxy_type == null && browserVersionDefaultsToUseSystemSettings()) ||
            (proxy_type != null && proxy_type.intValue() == 5)) {
            // This early return leaves the current proxy ignore calculator unchanged.
            BrowserProxySettings pc = BrowserProxySettings.newUsingSystemSettings("Mozilla");
            setOriginalProxySettings(pc);
            setProxySettings(pc);
            return true;
        }
        // Both manual (1) and auto-config (2) count as using a proxy. Type 0 or any other value
        // leaves use_proxy false, but the host entries are still collected.
        if (proxy_type != null && (proxy_type.intValue() == 1 || proxy_type.intValue() == 2)) {
            if (_debug_discovery) {
                Debug.log.out("  use_proxy = true");
            }
            use_proxy = true;
        }

        // find protocols

        String proxy_http = (String)_prefs.getValue(PREFS_PROXY_HTTP);
        if (proxy_http != null) {
            // Builds a protocol entry such as http=proxy.local:8080 from the host and port keys.
            // writePreferenceFile parses this same format back.
            String http_proxy_setting = "http" + "=" + proxy_http + ":" + _prefs.getValue(PREFS_PROXY_HTTP_PORT);
            if (_debug_discovery) {
                if (use_proxy) {
                    Debug.log.out("  HTTP proxy: "+http_proxy_setting);
                }
            }
            proxy_protocol.add(http_proxy_setting);
        }

        String proxy_ssl = (String)_prefs.getValue(PREFS_PROXY_SSL);
        if (proxy_ssl != null) {
            String ssl_proxy_setting = "https" + "=" + proxy_ssl + ":" + _prefs.getValue(PREFS_PROXY_SSL_PORT);
            if (_debug_discovery) {
                if (use_proxy) {
                    Debug.log.out("  SSL proxy: "+ssl_proxy_setting);
                }
            }
            proxy_protocol.add(ssl_proxy_setting);
        }

        String proxy_socks = (String)_prefs.getValue(PREFS_PROXY_SOCKS);
        if (proxy_socks != null) {
            String socks_proxy_setting = "socks" + "=" + proxy_socks + ":" + _prefs.getValue(PREFS_PROXY_SOCKS_PORT);
            if (_debug_discovery) {
                if (use_proxy) {
                    Debug.log.out("  Socks proxy: "+socks_proxy_setting);
                }
            }
            proxy_protocol.add(socks_proxy_setting);
        }

        // find exceptions
        exceptions = new ArrayList<String>();
        String proxy_class_exceptions = (String)_prefs.getValue(PREFS_PROXY_EXCEPTIONS);
        if (proxy_class_exceptions != null) {
            StringTokenizer st = new StringTokenizer(proxy_class_exceptions,", ");
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                exceptions.add(tok);
            }
        }

        // check for auto-proxy config
        String autoproxy = (String)_prefs.getValue(PREFS_PROXY_AUTOCONFIG);
        // When an auto-config URL is present, it is kept alongside the manual protocol list.
        // Auto-proxy is used when the type is 2 or missing.
        if (autoproxy != null && autoproxy.length() > 0) {
            // Both branches build the same settings object. This branch also records the URL and
            // chooses auto-proxy when the type is 2 or absent.
            BrowserProxySettings pc = new BrowserProxySettings(use_proxy, proxy_protocol, exceptions, false, false, "Mozilla");
            pc.setAutoProxy(autoproxy);
            pc.setUseAutoProxy(proxy_type == null || proxy_type.intValue() == 2);

            // both the original and current settings come from the preferences file
            setOriginalProxySettings(pc);
            setProxySettings(pc);
        }
        else {
            BrowserProxySettings pc = new BrowserProxySettings(use_proxy, proxy_protocol, exceptions, false, false, "Mozilla");

            // both the original and current settings come from the preferences file
            setOriginalProxySettings(pc);
            setProxySettings(pc);
        }

        // The ignore calculator is replaced on every manual or auto read, and cleared when the
        // file lists no exceptions.
        if (exceptions.size() > 0) {
            setProxyIgnoreCalculator(new MozillaIgnoreListProxyCalculator(exceptions));
        }
        else {
            setProxyIgnoreCalculator(null);
        }
        return true;
    }

    /**
     * Rewrites prefs.js in the profile folder. Lines kept from the last parse are written back
     * unchanged, then the proxy keys are written from _settings.
     */
    private void writePreferenceFile() {
        // Later checks override earlier ones, so the order of precedence is system settings (5),
        // then auto-config (2), then manual (1), then direct (0).
        Integer proxy_type = 0; //"0" == direct connection
        if (_settings.useProxy()) {
            proxy_type = 1; //"1" == manual proxy configuration
        }
        if (_settings.useAutoProxy()) {
            proxy_type = 2; //"2" == proxy auto-configuration URL
        }
        if (_settings.getUseSystemSettings()) {
            proxy_type = 5; //"5" == use system settings
        }
        String moz_exceptions = null;
        if (_settings.getProxyExceptions() != null) {
            Iterator<String> itr = _settings.getProxyExceptions().iterator();
            while (itr.hasNext()) {
                moz_exceptions = (moz_exceptions==null)?"":moz_exceptions+", ";
                moz_exceptions += itr.next();
            }
        }

        String proxy_http = null;
        Integer proxy_http_port = null;
        String proxy_ssl = null;
        Integer proxy_ssl_port = null;
        // socks proxies are not written
        ArrayList<String> protocols = _settings.getProxyProtocols();
        if (protocols != null) {
            Iterator<String> itr = protocols.iterator();
            while (itr.hasNext()) {
                String proxy_setting = itr.next();
                // Splitting on "=" and ":" turns https=proxy:3128 into https, proxy and 3128. If
                // two entries share a protocol, the later one wins.
                StringTokenizer st = new StringTokenizer(proxy_setting,"=:");
                st.nextToken(); // protocol name
                String host = st.nextToken();
                String port = st.nextToken();
                if (proxy_setting.startsWith("http=")) {
                    proxy_http = host;
                    proxy_http_port = new Integer(port);
                }
                else if (proxy_setting.startsWith("https=")) {
                    proxy_ssl = host;
                    proxy_ssl_port = new Integer(port);
                }
            }
        }

        PrintWriter pw = null;
        try {
            String prefs_path = _profile_path + System.getProperties().getProperty("file.separator") + _prefs_filename;
            // Opening a FileOutputStream truncates the existing prefs.js, so every preference must
            // be written again from _prefs.
            pw = new PrintWriter(new FileOutputStream(prefs_path));
            if (_debug_browser_launch) {
                Debug.log.out("Mozilla.writePreferenceFile(): "+prefs_path);
            }
            // Entries are written in parse order. Proxy keys read earlier are skipped here, so any
            // that _settings does not supply again, such as SOCKS, are dropped from the file.
            for (Enumeration<?> e = _prefs.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                Object value = _prefs.getValue(key);

                // if this preference is not a key/value pair
                // just output it back exactly as it was before
                if (key instanceof NullPlaceHolder) {
                    pw.println(value);
                }
                else if (key.equals(PREFS_PROXY_TYPE) ||
                        key.equals(PREFS_PROXY_EXCEPTIONS) ||
                        key.equals(PREFS_PROXY_HTTP) ||
                        key.equals(PREFS_PROXY_SSL) ||
                        key.equals(PREFS_PROXY_HTTP_PORT) ||
                        key.equals(PREFS_PROXY_SSL_PORT) ||
                        key.equals(PREFS_PROXY_SOCKS) ||
                        key.equals(PREFS_PROXY_SOCKS_PORT) ||
                        key.equals(PREFS_PROXY_AUTOCONFIG)) {
                    // proxy preferences are written below
                }
                else {
                    writePref(pw,key,value);
                }
            }
            if (proxy_http != null) {
                writePref(pw,PREFS_PROXY_HTTP,proxy_http);
                writePref(pw,PREFS_PROXY_HTTP_PORT,proxy_http_port);
            }
            if (proxy_ssl != null) {
                writePref(pw,PREFS_PROXY_SSL,proxy_ssl);
                writePref(pw,PREFS_PROXY_SSL_PORT,proxy_ssl_port);
            }
            if (moz_exceptions != null) {
                writePref(pw,PREFS_PROXY_EXCEPTIONS,moz_exceptions);
            }
            if (_settings.getAutoProxy() != null) {
                writePref(pw,PREFS_PROXY_AUTOCONFIG,_settings.getAutoProxy());
            }
            // The type is always written last, even when no other proxy key was written.
            writePref(pw,PREFS_PROXY_TYPE,proxy_type);
        } catch (FileNotFoundException e) {
            // If the file cannot be created, the method returns without writing anything and
            // without reporting it.
            return;
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Strings are wrapped in double quotes and other values are printed with toString. For
     * example, network.proxy.http with "proxy" gives user_pref("network.proxy.http", "proxy"); and
     * Boolean true prints as true.
     */
    private void writePref(PrintWriter pw, Object key, Object value) {
        // Example: user_pref("network.proxy.http_port", 8080);
        pw.print("user_pref(\"");
        pw.print(key);
        pw.print("\", ");
        if (value instanceof String) {
            pw.print("\"");
            pw.print(value);
            pw.print("\"");
        }
        else {
            pw.print(value);
        }
        pw.print(");\n");
    }

    /**
     * Loads prefs.js into a new _prefs, keeping file order. Only user_pref lines whose key starts
     * with network are stored as key and value, and every other line is kept word for word under
     * its own placeholder key.
     */
    private void parsePreferenceFile() {
        LineNumberReader lnr = null;
        String prefs_path = _profile_path + System.getProperties().getProperty("file.separator") + _prefs_filename;
        if (_debug_browser_launch) {
            Debug.log.out("Mozilla.parsePreferenceFile(): "+prefs_path);
        }
        try {
            // If the file cannot be opened, the exception skips the next line, so _prefs keeps
            // what an earlier parse left, or null before any parse.
            lnr = new LineNumberReader(new FileReader(new File(prefs_path)));
            _prefs = new NameValuePairArray();
            for (String line = lnr.readLine(); line != null; line = lnr.readLine()) {
                try {
                    // Example: user_pref("network.proxy.http_port", 8080);
                    if (!line.startsWith("user")) {
                        _prefs.put(new NullPlaceHolder(),line);
                    }
                    else {
                        // Splitting on parentheses turns user_pref("network.proxy.type", 1); into
                        // user_pref, "network.proxy.type", 1 and ;. The middle token is then cut
                        // at its first comma into key and value.
                        StringTokenizer st = new StringTokenizer(line,"()");
                        if (st.hasMoreTokens()) {
                            st.nextToken();
                            if (st.hasMoreTokens()) {
                                String key_value = st.nextToken();
                                int i = key_value.indexOf(",");
                                String key = null;
                                if (i >= 0) {
                                    key = key_value.substring(0,i);
                                    if (key.charAt(0) == '"') {
                                        key = key.substring(1, key.length()-1);
                                    }
                                }
                                if (key==null || !key.startsWith("network")) {
                                    // this preference is not related to the local proxy server
                                    // return it back to the original state
                                    _prefs.put(new NullPlaceHolder(),line);
                                }
                                else {
                                    // Skipping two characters assumes one space after the comma,
                                    // so ", 1" yields "1".
                                    String value_str = key_value.substring(i+2);
                                    Object value = "?";
                                    if (value_str.charAt(0) == '\"') {
                                        value = value_str.substring(1, value_str.length()-1);
                                    }
                                    else {
                                        try {
                                            value = new Integer(value_str);
                                        }
                                        catch (NumberFormatException nfe) {
                                            try {
                                                // Boolean.valueOf gives true for "true" in any case
                                                // and false for any other text.
                                                value = Boolean.valueOf(value_str);
                                            }
                                            catch (Exception e) {
                                                Debug.log.out("Mozilla.readPreferenceFile() - unknown data type: "+key+"="+value_str);
                                            }
                                        }
                                    }
                                    _prefs.put(key, value);
                                }
                            }
                            else {
                                // this preference is not related to the local proxy server
                                // return it back to the original state
                                _prefs.put(new NullPlaceHolder(),line);
                            }
                        }
                        else {
                            // nothing to keep from this line
                            _prefs.put(new NullPlaceHolder(),"");
                        }
                    }
                }
                catch (Exception e) {
                    // A line that throws while being parsed, for example one with an empty key, is
                    // logged and not stored. It is therefore missing from any later rewrite.
                    Debug.log.out("Mozilla.parsePreferenceFile() - unable to parse preferences line: "+line, e);
                }
            }
        }
        catch (IOException e) {
            Debug.log.out("Mozilla.parsePreferenceFile() - unable to read prefs ("+prefs_path+")", e);
        }
        finally {
            if (lnr != null) {
                try {
                    lnr.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /* *************************************************
            Getters and Setters
    *************************************************** */

    public void setProfilePath(String profile_path) {
        // This must be set before any read, write or clearing. Every file operation here builds
        // its paths from this folder.
        _profile_path = profile_path;
    }

    public void setPrefsFilename(String prefs_filename) {
        _prefs_filename = prefs_filename;
    }

    /**
     * Profile folder holding prefs.js and the cookie files. It also anchors the cache search and
     * the NSS certificate store.
     */
    protected String _profile_path;
    protected String _prefs_filename;
    /**
     * Parsed preferences in file order. Keys are network.* names mapped to String, Integer or
     * Boolean values, or placeholders mapped to a line to copy word for word.
     */
    protected NameValuePairArray _prefs = null;

  private static final long serialVersionUID = 8477540084573803310L;

    /* *************************************************
          Browser Auto-Detection Methods
    *************************************************** */

    public static ArrayList<Browser> findInstallations() {
        iSystem system = SystemFactory.getInstance().getSystem();
        if (system.isWindows()) {
            return findInstallationsWindows();
        }
        else if (system.isLinux() || system.isSolaris()) {
            return findInstallationsUnix();
        }
        else if (system.isOSX()) {
            return findInstallationsOSX();
        }
		return null;
    }
 
    public static ArrayList<Browser> findInstallationsWindows() {
        ArrayList<Browser> al = new ArrayList<Browser>(5);
        // Each installation type adds its own finds to the shared list. A missing registry entry
        // shows up as NoSuchElementException.
        for (MozillaInstallation type : MOZILLA_INSTALLATION_TYPES) {
            try {
                type.discoverWindowsInstallations(al);
            }
            catch (NoSuchElementException e) {
                // this is ok, it is normal to not find an entry
            }
            catch (IOException e) {
                if (_debug_discovery) {
                    Debug.log.out("Mozilla.findInstallationsWindows() - error searching for "+ type._name, e);
                }
            }
        }
        // remove installations found more than once (same path)
        Set<String> instances = new HashSet<String>();
        // Entries are removed when their path has already been seen. Every profile of one
        // executable shares that executable's path, so only the first profile found for each
        // executable is kept.
        for (Iterator<Browser> i = al.iterator(); i.hasNext();) {
            Browser browser = i.next();
            String path = browser.getPath();
            if (instances.contains(path)) {
                i.remove();
            }
            else {
                instances.add(path);
            }
        }
        return al;
    }

    /**
     * Scans ~/.mozilla once per installation type. For each profile folder it gets a version from
     * the executable's -v output and the executable path from which. Profiles without both, or
     * whose prefs.js cannot be read, are skipped.
     */
    public static ArrayList findInstallationsUnix()  {
        ArrayList installations = null;
        Browser system_default = null;
        for (int i=0; i < MOZILLA_INSTALLATION_TYPES.length; i++) {
            Collection<File> profile_folders = findProfileFoldersInFolder(new File(System.getProperty("user.home"), MOZILLA_PROFILE_BASE_UNIX),
                    MOZILLA_INSTALLATION_TYPES[i]._profile_struct);
            for (File moz_prefs : profile_folders) {
                String name = MOZILLA_INSTALLATION_TYPES[i]._name;
                String path = moz_prefs.getAbsolutePath();
                iSystem sys = SystemFactory.getInstance().getSystem();
                String version = null;
                try {
                    if (i==0) {
                        String p = sys.executeAndRead(MOZILLA_EXECUTABLE_UNIX[i]+" -v");
                        StringTokenizer st = new StringTokenizer(p,"\n\r");
                        while (st.hasMoreTokens()) {
                            String tok = st.nextToken();
                            // For a line like Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7), the
                            // text inside the parentheses is split on ';' and the fifth field,
                            // rv:1.7, gives 1.7 after the colon.
                            if (tok.startsWith("Mozilla/")) {
                                StringTokenizer st2 =new StringTokenizer(tok,"()\n\r");
                                st2.nextToken();
                                tok = st2.nextToken();
                                st2 = new StringTokenizer(tok,";");
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                tok = st2.nextToken();
                                version = tok.substring(tok.indexOf(':')+1);
                            }
                            else if (tok.startsWith("Mozilla ")) {
                                StringTokenizer st2 = new StringTokenizer(tok," ,\n\r");
                                st2.nextToken();
                                version = st2.nextToken();
                            }
                        }
                    }
                    else {
                        String p = sys.executeAndRead(MOZILLA_EXECUTABLE_UNIX[i]+" -v");
                        StringTokenizer st = new StringTokenizer(p,"\n\r");
                        while (st.hasMoreTokens()) {
                            String tok = st.nextToken();
                            if (tok.startsWith("Mozilla")) {
                                StringTokenizer st2 =new StringTokenizer(tok,", ");
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                st2.nextToken();
                                // The ninth token split on ", " is expected to look like
                                // Netscape/7.2, which gives name Netscape and version 7.2.
                                tok = st2.nextToken();
                                st2 = new StringTokenizer(tok,"/");
                                name = st2.nextToken();
                                version = st2.nextToken();
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                } catch (IOException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                }

                String exe_file = null;
                try {
                    // The first word that which prints is used as the executable path.
                    String p = sys.executeAndRead("which " + MOZILLA_EXECUTABLE_UNIX[i]);
                    StringTokenizer st = new StringTokenizer(p," \n\r");
                    exe_file = st.nextToken();
                } catch (RuntimeException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                } catch (IOException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                }

                if (version != null && exe_file != null) {
                    // The profile's parent folder name is added to the display name, so profiles
                    // under different folders can be told apart.
                    name = name + " (" + moz_prefs.getParentFile().getName() + ")";
                    Mozilla br = new Mozilla(name,version,exe_file);
                    br.setProfilePath(path);
                    br.setPrefsFilename(MOZ_PREFS_FILENAME);
                    if (_debug_discovery) {
                        Debug.log.out("Found Mozilla installation ("+version+") at "+exe_file);
                        Debug.log.out("  profile path is "+path);
                    }
                    boolean valid = br.readPreferenceFile();
                    if (valid) {
                        if (installations == null) installations = new ArrayList();
                        installations.add(br);

                        if (system_default == null) {
                            system_default = br;
                        }
                        // keep the browser with the lowest version number
                        else if (system_default.getVersion().compareTo(br.getVersion()) > 0) {
                            system_default = br;
                        }
                    }
                    else {
                        if (_debug_discovery) {
                            Debug.log.out("  ...invalid :(");
                        }
                    }
                }
            }
        }
        if (system_default != null) {
            system_default.setSystemDefault(true);
            if (_debug_discovery) {
                Debug.log.out("Mozilla.findInstallationsUnix() - setting the system default browser: "+system_default.toString());
            }
        }
        return installations;
    }

    /**
     * For each macOS app name it takes the first path that locate prints and reads the version
     * from the app's Info.plist. It adds one browser per profile folder found under the user's
     * Firefox profiles folder.
     */
    private static ArrayList findInstallationsOSX()  {
        ArrayList installations = null;

        try {
            iSystem sys = SystemFactory.getInstance().getSystem();
            // exe_file is reset for each app, and an app that locate does not find is skipped.
            for (int i = 0; i < MOZILLA_EXECUTABLE_OSX.length; ++i) {
                String exe_file = null;
                try {
                    String p = sys.executeAndRead("locate " + MOZILLA_EXECUTABLE_OSX[i]);
                    LineNumberReader lnr = new LineNumberReader(new StringReader(p));
                    String firstLine = lnr.readLine();
                    if (firstLine != null) {
                        exe_file = firstLine;
                    }
                } catch (RuntimeException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                } catch (IOException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                }
                
                if (exe_file == null) {
                    continue;
                }
                OSXVersionParser p = new OSXVersionParser();
                p.parse(exe_file + MOZILLA_OSX_INFO);

                // The display name and profile-structure flag come from MOZILLA_INSTALLATION_TYPES
                // at the same index as the app name. Every app searches the same profiles folder.
                String name = MOZILLA_INSTALLATION_TYPES[i]._name;
                String version = p.getVersion();
                File appProfileFolder = new File(System.getProperty("user.home"), MOZILLA_PROFILE_BASE_OSX);
                Collection<File> profile_folders = findProfileFoldersInFolder(appProfileFolder,
                        MOZILLA_INSTALLATION_TYPES[i]._profile_struct);

                    for (File moz_prefs : profile_folders) {

                    String path = moz_prefs.getAbsolutePath();

                    // If the Info.plist gives no version, every profile for this app is skipped.
                    if (version != null && exe_file != null) {
                        Mozilla br = new Mozilla(name,version,exe_file);
                        br.setProfilePath(path);
                        br.setPrefsFilename(MOZ_PREFS_FILENAME);
                        if (_debug_discovery) {
                            Debug.log.out("Found Mozilla installation ("+version+") at "+exe_file);
                            Debug.log.out("  profile path is "+appProfileFolder);
                        }
                        boolean valid = br.readPreferenceFile();
                        if (valid) {
                            if (installations == null) {
                                installations = new ArrayList();
                            }
                            installations.add(br);
                        }
                        else {
                          if (_debug_discovery) {
                              Debug.log.out("  ...invalid :(");
                          }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the scan of the remaining apps. Whatever was already collected
            // is still returned.
            Debug.log.out("Mozilla.findInstallationsUnix() - failed to read configuration." , e);
        }

        return installations;
    }

    /**
     * Reads every Path= line of profiles.ini in the given folder. Only values that currently exist
     * as directories are kept. A missing ini file or a read error gives what was collected so far,
     * possibly nothing.
     */
    static Collection<File> findProfilesFromINI(File mozillaFolder) {
        Collection<File> result = new ArrayList<File>();
        File iniFile = new File(mozillaFolder, "profiles.ini");

        if (iniFile.exists()) {
            String path_marker = "Path=";
            try {
                LineNumberReader lnr = new LineNumberReader(new FileReader(iniFile));
                for (String line = lnr.readLine(); line != null; line = lnr.readLine()) {
                    if (line.startsWith(path_marker)) {
                        line = line.substring(path_marker.length());
                        File profile = new File(line);
                        if (!profile.exists() || !profile.isDirectory()) {
                            continue;
                        }
                        result.add(profile);
                    }
                }
            }
            catch (Exception e) {
                Debug.log.out("Mozilla.findProfilesFromINI()", e);
            }
        }
        return result;
    }

    /**
     * Looks exactly two levels down. When typeFlag is set, each grandchild whose name ends in .slt
     * is a profile. Otherwise each child folder that directly holds prefs.js is a profile. For
     * example, folder/abc.default/prefs.js adds abc.default.
     */
    static Collection<File> findProfileFoldersInFolder(File folder, boolean typeFlag) {
        if (! folder.exists() || ! folder.isDirectory()) {
            // This empty set cannot be changed. The Windows caller copies it before adding to it.
            return Collections.emptySet();
        }
        Collection<File> result = new ArrayList<File>();
        File[] files = folder.listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                File[] moreFiles = file.listFiles();
                if (moreFiles != null) {
                    for (File morefile : moreFiles) {
                        if (typeFlag) {
                            // profile-structured installations keep profiles in ".slt" folders
                            if (morefile.getName().endsWith(".slt")) {
                                result.add(morefile);
                            }
                        }
                        else {
                            if (morefile.getName().equals("prefs.js")) {
                                result.add(file);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public SystemCertificateStore getRootCertificateStore() throws IOException {
        if (SystemFactory.getInstance().getSystem().isWindows()) {
            return new NSSCertificateStore(new File(_profile_path));
        }
        return null;
    }

    @Override
    public boolean allowConfigureWhileRunning(boolean running) {
        // Returns false whether or not the browser is running.
        return false;
    }


  /* *************************************************
          Installation Types
  ***************************************************/
  static class MozillaInstallation {

    MozillaInstallation(String name, String reg_root, boolean profile_struct, String moz_subfolder_name) {
      _name = name;
      _windows_registry_root = reg_root;
      _profile_struct = profile_struct;
      _windows_profile_base = moz_subfolder_name;
    }

    public final String _name;
    private final String _windows_registry_root;
    private final String _windows_profile_base;
    public final boolean _profile_struct;

    /**
     * Tries every root and registry view. Each subkey under the product path is treated as one
     * install: its name becomes the version string, and its Main\PathToExe value gives the
     * executable. Only executables that exist on disk go on to profile discovery.
     */
    public void discoverWindowsInstallations(Collection<Browser> al) throws IOException {
      final List<Integer> bits;
      if (SystemFactory.getInstance().getSystem() instanceof XPSystem) {
        // on XP check both the 32 bit (512) and 64 bit (256) registry views
        bits = new ArrayList<Integer>();
        bits.add(RegistryKey.KEY_WOW64_32KEY);
        bits.add(RegistryKey.KEY_WOW64_64KEY);
      }
      else {
        // other systems: default registry view only
        bits = new ArrayList<Integer>();
        bits.add(0);
      }

      RegistryKey[] roots = new RegistryKey[]{RegistryRoot.HKEY_LOCAL_MACHINE,RegistryRoot.openRegistryCurrentUser(131072)};
      for (RegistryKey key : roots) {
        for (Integer bit : bits) {
          RegistryKey search_key;
          try {
              // A root or view without the product key is skipped. Other roots and views are still
              // searched.
              search_key = key.openSubKey(_windows_registry_root, RegistryKey.KEY_ENUMERATE_SUB_KEYS | bit);
          } catch (NoSuchElementException e) {
              // key may not exist
              continue;
          }
          try {
            Collection<String> sub_keys = search_key.getAvailableSubKeys();
            for (String sub_key : sub_keys) {
              String exe_file = null;
              try {
                  RegistryKey main_key = search_key.openSubKey(sub_key + "\\Main", RegistryKey.KEY_QUERY_VALUE | bit);
                  try {
                      exe_file = main_key.resolveStringValue("PathToExe");
                  } catch (NoSuchElementException e) {
                      // the key doesn't exist
                      exe_file = null;
                  } finally {
                      main_key.close();
                  }
                if (exe_file != null && new File(exe_file).exists()) {
                  String bit_str = "";
                  // Only the 64-bit view adds a suffix. Installs found through the default view
                  // (0) or the 32-bit view get no suffix.
                  if (bit.intValue() == RegistryKey.KEY_WOW64_64KEY) {
                    bit_str = " (64-bit)";
                  }
                  discoverWindowsInstallations(al,exe_file, sub_key,bit_str);
                }
              } catch (IOException e) {
                Debug.log.out("Mozilla.findInstallationsWindows() - error reading key " + _windows_registry_root + '\\' + sub_key+"\\Main", e);
              }
            }
          } finally {
              // The search key is closed even when a subkey fails. An IOException for one subkey
              // is logged above and the loop moves on.
              search_key.close();
          }
        }
      }
    }

    private File getWindowsProfilePath() {
      String env_dir = System.getenv("APPDATA");
      if (env_dir == null) {
        env_dir = System.getProperty("user.home") + File.separatorChar + "Application Data";
      }
      return new File(env_dir, _windows_profile_base);
    }

    private File getWindowsFirefoxDataPath() {
      return getWindowsProfilePath().getParentFile();
    }

    private void discoverWindowsInstallations(Collection<Browser> al, String exe_file, String version, String bit_str) {
      // Copied into a modifiable list, since findProfileFoldersInFolder returns an immutable
      // empty set when the profile folder is missing.
      Collection<File> profile_folders = new ArrayList<File>(findProfileFoldersInFolder(getWindowsProfilePath(), _profile_struct));

      // Profiles listed in profiles.ini are added after those found by the folder scan. A folder
      // found both ways appears twice.
      profile_folders.addAll(findProfilesFromINI(getWindowsFirefoxDataPath()));

      for (File moz_prefs : profile_folders) {
        String name = _name;

        // only profile-structured installations include the profile folder name
        if (_profile_struct) {
          // For example, a profile xyz.slt in folder default becomes Mozilla (default), and the
          // bit suffix is added after that.
          name += " (" + moz_prefs.getParentFile().getName() + ')';
        }

        String path = moz_prefs.getAbsolutePath();
        if (SystemProperties.getInstance().getMozillaPrefsLocation() != null) {
          // a configured preferences location replaces the discovered one
          path = SystemProperties.getInstance().getMozillaPrefsLocation();
        }
        if (_debug_discovery) {
          Debug.log.out("Found Mozilla installation ("+version+") at "+exe_file);
          Debug.log.out("  profile path is "+path);
        }
        Mozilla br = new Mozilla(name+bit_str, version, exe_file);
        br.setProfilePath(path);
        br.setPrefsFilename(MOZ_PREFS_FILENAME);
        boolean valid = false;
        try {
          valid = br.readPreferenceFile();
        } catch (Throwable t) {
          Debug.log.out("WARNING: Mozilla.findInstallationsWindows() - unable to read Mozilla preferences file located at: " + path);
        }
        // skip profiles whose preferences file could not be read
        if (valid) {
          al.add(br);
        }
        else {
          if (_debug_discovery) {
            Debug.log.out("  ...invalid :(");
          }
        }
      }
    }
  }

    /**
     * The folder under the user's home searched on Unix for profile folders.
     */
    private static final String MOZILLA_PROFILE_BASE_UNIX = ".mozilla";
    private static final String MOZILLA_PROFILE_BASE_OSX = "Library/Application Support/Firefox/Profiles";
    /**
     * Parallel to MOZILLA_INSTALLATION_TYPES by index. The Unix search treats index 0 differently
     * when parsing the -v output.
     */
    private static final String[] MOZILLA_EXECUTABLE_UNIX = {"mozilla","netscape"};
    /**
     * The app names passed to locate on macOS. Each is paired by index with an installation type.
     */
    private static final String[] MOZILLA_EXECUTABLE_OSX = {"Firefox.app","Mozilla.app","Netscape.app"};
    /**
     * The order matters. The Unix and macOS searches pair these with their executable arrays by
     * index, while Windows tries all of them in order.
     */
    private static final MozillaInstallation[] MOZILLA_INSTALLATION_TYPES = {
      new MozillaInstallation("Mozilla", "SOFTWARE\\mozilla.org\\Mozilla", true, "Mozilla\\Profiles"),
      new MozillaInstallation("Netscape", "SOFTWARE\\Netscape\\Netscape 6", true, "Mozilla\\Profiles"),
      new MozillaInstallation("Firefox", "SOFTWARE\\Mozilla\\Mozilla Firefox", false, "Mozilla\\Firefox\\Profiles"),
      new MozillaInstallation("Minefield", "SOFTWARE\\Mozilla\\Minefield", false, "Mozilla\\Firefox\\Profiles")
    };
    /**
     * Appended to the located .app path to reach the bundle's version information.
     */
    private static final String MOZILLA_OSX_INFO = "/Contents/Info.plist";


    /**
     * The only folder names clearCache will empty. They are compared with the canonical folder's
     * name, case-sensitively.
     */
    private static final String CACHE_DIRNAME1 = "Cache";
    private static final String CACHE_DIRNAME2 = "cache";
    private static final String CACHE_DIRNAME3 = "cache2";
    /**
     * Matched as a substring, so both cookies.sqlite and Cookies.txt are deleted.
     */
    private static final String COOKIE_FILENAME_MATCH = "ookies";

    //user_pref("network.proxy.http_port", 8080);
    public static final String MOZ_PREFS_FILENAME = "prefs.js";
    /**
     * These keys are both read and written. writePreferenceFile skips them in the copied entries
     * and writes the proxy keys again afterwards.
     */
    private static final String PREFS_PROXY_HTTP = "network.proxy.http";
    private static final String PREFS_PROXY_HTTP_PORT = "network.proxy.http_port";
    private static final String PREFS_PROXY_SSL = "network.proxy.ssl";
    private static final String PREFS_PROXY_SSL_PORT = "network.proxy.ssl_port";
    private static final String PREFS_PROXY_TYPE = "network.proxy.type";
    private static final String PREFS_PROXY_SOCKS = "network.proxy.socks";
    private static final String PREFS_PROXY_SOCKS_PORT = "network.proxy.socks_port";
    private static final String PREFS_PROXY_EXCEPTIONS = "network.proxy.no_proxies_on";
    private static final String PREFS_PROXY_AUTOCONFIG = "network.proxy.autoconfig_url";
  
    /**
     * Read once when the class loads. It enables the discovery and preference-parsing log output
     * used throughout this class.
     */
    public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");
  
}
