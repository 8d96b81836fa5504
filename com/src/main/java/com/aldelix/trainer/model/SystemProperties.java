package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * The program's settings.
 * <p>
 * The shipped settings are read from {@link #FILENAME} in the config folder
 * ({@link #getConfigFileLocation()}, by default the <code>config</code> folder of the current
 * directory). The user's changes are kept in a file of the same name in the preferences folder
 * ({@link #getPreferencesFileLocation()}); its values take precedence over the shipped ones, and
 * {@link #save()} writes it. A setting that is in neither file takes the default given here.
 * <p>
 * The folder locations are static: a program sets them (if at all) before it reads any setting.
 * Changing the config or preferences location re-reads both files.
 */
public class SystemProperties
{
  /** Name of the settings file, in the config folder (shipped) and in the preferences folder (user's). */
  public static final String FILENAME = "SystemProperties.properties";

  /** Preferences folder used when a program sets none; relative to the current directory. */
  public static final String DEFAULT_PREFERENCES_LOCATION = "preferences/";

  /** Config folder used when a program sets none; relative to the current directory. */
  public static final String DEFAULT_CONFIG_LOCATION = "config" + File.separator;


  /* ------------------------------------------------------------------ */
  /* locations                                                            */
  /* ------------------------------------------------------------------ */

  public static synchronized SystemProperties getInstance()
  {
    // The instance is made on first use, and the files are read from the locations set at that
    // moment.
    if (_instance == null) {
      _instance = new SystemProperties();
    }
    return _instance;
  }

  /**
   * @return the config folder, the folder of the shipped settings and data files; ends with a
   *         separator when it was set with one
   */
  public static String getConfigFileLocation()
  {
    return _config_location;
  }

  public static void setConfigFileLocation(String location)
  {
    if (location == null) {
      return;
    }
    _config_location = location;
    // Re-reads both files into the existing instance, if there is one; values put but not saved
    // are lost. null is ignored, so the location is never unset.
    reloadInstance();
  }

  /** @return the path of the named file in the config folder */
  public static String getConfigFile(String name)
  {
    // File joins with exactly one separator whether or not the location ends with one. "config/"
    // and "a.txt" give config/a.txt.
    return new File(_config_location, name).getPath();
  }

  /** @return the path of the named file in the named sub-folder of the config folder */
  public static String getConfigFilePathName(String folder, String name)
  {
    // Config folder "config/", folder "pages" and name "a.html" give config/pages/a.html, with the
    // platform separator.
    return new File(new File(_config_location, folder), name).getPath();
  }

  /** @return the files in the named sub-folder of the config folder; none if it doesn't exist */
  public static File[] getConfigFilesInFolder(String folder)
  {
    // listFiles gives null when the folder is missing or is not a directory. Returning an empty
    // array spares callers that check.
    File[] files = new File(_config_location, folder).listFiles();
    return files != null ? files : new File[0];
  }

  /** @return the folder that holds the user's settings and other saved state */
  public static String getPreferencesFileLocation()
  {
    return _preferences_location;
  }

  public static void setPreferencesFileLocation(String location)
  {
    if (location == null) {
      return;
    }
    _preferences_location = location;
    // As for the config location, both files are re-read and unsaved values are lost.
    reloadInstance();
  }

  /** @return the path of the named file in the preferences folder */
  public static String getPreferencesFile(String name)
  {
    return new File(_preferences_location, name).getPath();
  }

  public static String getWorkspaceLocation()
  {
    return _workspace_location;
  }

  /**
   * This is not a settings file location, so nothing is re-read. Unlike the config and preferences
   * setters, this one stores null.
   */
  public static void setWorkspaceLocation(String location)
  {
    _workspace_location = location;
  }

  /**
   * The utils folder holds the helper programs (webdriver, ...) and the config folder; unless a
   * program sets it, it is the folder above the config folder.
   */
  public static void setUtilsLocation(String location)
  {
    // null restores the default, the folder above the config folder.
    _utils_location = location;
  }

  /** @return the named file in the utils folder */
  public static File getUtilsFile(String name)
  {
    return new File(getUtilsLocation(), name);
  }

  /** @return the utils folder, with a trailing separator, to which helper program names are appended */
  public static String getApplicationDirectory()
  {
    String dir = getUtilsLocation();
    // "/opt/app" becomes "/opt/app/". A location that already ends with the separator is returned
    // unchanged.
    return dir.endsWith(File.separator) ? dir : dir + File.separator;
  }

  /**
   * Joins a folder and a relative directory name with '/'; the result ends with '/' so a file
   * name can be appended.
   */
  public static String resolveDirectoryName(String base, String name)
  {
    // base must not be null. An empty base gets no separator, so "" and "logs" give "logs/".
    StringBuilder result = new StringBuilder(base);
    // Both '/' and the platform separator are checked, so a Windows path ending in '\' gets no
    // second separator.
    if (result.length() > 0 && result.charAt(result.length() - 1) != '/' && result.charAt(result.length() - 1) != File.separatorChar) {
      result.append('/');
    }
    result.append(name);
    // base "data" and name "logs" give "data/logs/". An empty name leaves base with a single
    // trailing '/'.
    if (result.length() > 0 && result.charAt(result.length() - 1) != '/' && result.charAt(result.length() - 1) != File.separatorChar) {
      result.append('/');
    }
    return result.toString();
  }

  private static String getUtilsLocation()
  {
    if (_utils_location != null) {
      return _utils_location;
    }
    // With the default "config/" under /opt/app this gives /opt/app. getParentFile is null only
    // when the config folder is a root, and then the current directory is used.
    File parent = new File(_config_location).getAbsoluteFile().getParentFile();
    return parent != null ? parent.getPath() : ".";
  }

  /**
   * It holds the same class lock as getInstance, so a reload cannot run while the instance is
   * being made.
   */
  private static synchronized void reloadInstance()
  {
    // Before the first getInstance there is nothing to reload. The constructor later reads the
    // files with whatever locations are set by then.
    if (_instance != null) {
      _instance.load();
    }
  }


  /* ------------------------------------------------------------------ */
  /* loading and saving                                                   */
  /* ------------------------------------------------------------------ */

  private SystemProperties()
  {
    load();
  }

  private synchronized void load()
  {
    Properties shipped = new Properties();
    // Only the shipped file's absence is reported; a missing preferences file is the normal state
    // before the first save.
    readFile(new File(_config_location, FILENAME), shipped, true);
    // The shipped settings become the defaults of the user's. getProperty finds a user value first
    // and falls back to the shipped one, while put and remove touch only the user's entries.
    Properties user = new Properties(shipped);
    readFile(new File(_preferences_location, FILENAME), user, false);
    // Replacing the whole table drops values that were put but not saved. The fields outside
    // _properties (version override, bypass flags, dumb mode, password) keep their values across a
    // reload.
    _properties = user;
  }

  /**
   * Fills props from the file if it is there. A read error is logged, not thrown, so the program
   * still starts, taking the other file's values or the built-in defaults.
   */
  private static void readFile(File file, Properties props, boolean report_missing)
  {
    if (!file.isFile()) {
      if (report_missing) {
        Debug.log.out("SystemProperties - settings file not found, using built-in defaults: " + file.getAbsolutePath());
      }
      return;
    }
    try {
      InputStream in = new FileInputStream(file);
      try {
        props.load(in);
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      Debug.log.out("SystemProperties - unable to read " + file.getAbsolutePath(), e);
    }
  }

  /**
   * Writes the user's settings (those put since the shipped file was read, or read from the
   * preferences folder) to the preferences folder.
   */
  public synchronized void save() throws IOException
  {
    // The file has the same name as the shipped one but lives in the preferences folder. The
    // folder is created first so the first save can succeed; if it cannot be made, opening the
    // stream throws the IOException.
    File file = new File(_preferences_location, FILENAME);
    File folder = file.getAbsoluteFile().getParentFile();
    if (folder != null && !folder.exists()) {
      folder.mkdirs();
    }
    Properties own = new Properties();
    // Hashtable.putAll copies only the entries that _properties holds itself, not its defaults.
    // The file therefore gets the values read from the preferences folder plus those put since,
    // and never the shipped ones.
    own.putAll(_properties);
    // The stream is closed even when store fails, and the IOException goes to the caller.
    OutputStream out = new FileOutputStream(file);
    try {
      own.store(out, "User settings; they take precedence over " + FILENAME + " in the config folder");
    }
    finally {
      out.close();
    }
  }

  /** @return the setting's value, or null if it is set nowhere */
  public synchronized String getProperty(String key)
  {
    return _properties.getProperty(key);
  }

  public synchronized void put(String key, String value)
  {
    _properties.setProperty(key, value);
  }

  /** Removes the user's value; the shipped value, if any, applies again. */
  public synchronized void remove(String key)
  {
    // Only the user's entry goes. A key that is only in the shipped file stays as it is.
    _properties.remove(key);
  }

  /**
   * Copies the settings named "jtools.net.*" (the multicast group, port and interface of the
   * licence announcements) into the Java system properties, where the messaging reads them.
   */
  public void initializeMulticastProperties()
  {
    // stringPropertyNames also lists the shipped defaults, so multicast settings that are only in
    // the shipped file are copied too.
    for (String key : _properties.stringPropertyNames()) {
      // A system property that is already set, for example with -D on the command line, is left
      // alone and wins over both files.
      if (key.startsWith(MULTICAST_PREFIX) && System.getProperty(key) == null) {
        System.setProperty(key, _properties.getProperty(key));
      }
    }
  }


  /* ------------------------------------------------------------------ */
  /* typed access                                                         */
  /* ------------------------------------------------------------------ */

  private String getString(String key, String def)
  {
    String value = getProperty(key);
    // The value is trimmed, the default is not. An empty value is returned as the empty string and
    // does not give the default.
    return value != null ? value.trim() : def;
  }

  private void setString(String key, String value)
  {
    // Removing rather than storing lets the shipped value, or else the getter's default, apply
    // again. A null set this way reads back as that value, not as null.
    if (value == null) {
      remove(key);
    }
    else {
      put(key, value);
    }
  }

  private boolean getBoolean(String key, boolean def)
  {
    String value = getProperty(key);
    // Any value other than "true", ignoring case, reads as false, an empty value included.
    return value != null ? Boolean.parseBoolean(value.trim()) : def;
  }

  /** @return null when the setting is absent or empty (then the program decides by itself) */
  private Boolean getOptionalBoolean(String key)
  {
    String value = getProperty(key);
    // Unlike getBoolean, this treats an empty value as absent.
    if (value == null || value.trim().length() == 0) {
      return null;
    }
    return Boolean.valueOf(value.trim());
  }

  private void setBoolean(String key, boolean value)
  {
    put(key, Boolean.toString(value));
  }

  private int getInt(String key, int def)
  {
    String value = getProperty(key);
    if (value == null) {
      return def;
    }
    // A non-numeric value is logged and gives the default. An empty value does too, since
    // parseInt("") fails.
    try {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e) {
      Debug.log.out("SystemProperties - " + key + " is not a number: " + value);
      return def;
    }
  }

  private void setInt(String key, int value)
  {
    put(key, Integer.toString(value));
  }

  private long getLong(String key, long def)
  {
    String value = getProperty(key);
    if (value == null) {
      return def;
    }
    try {
      return Long.parseLong(value.trim());
    }
    catch (NumberFormatException e) {
      Debug.log.out("SystemProperties - " + key + " is not a number: " + value);
      return def;
    }
  }

  private float getFloat(String key, float def)
  {
    String value = getProperty(key);
    if (value == null) {
      return def;
    }
    try {
      return Float.parseFloat(value.trim());
    }
    catch (NumberFormatException e) {
      Debug.log.out("SystemProperties - " + key + " is not a number: " + value);
      return def;
    }
  }

  /**
   * A duration is written as a number and a unit name, e.g. "30 SECONDS"; a number alone is
   * in milliseconds.
   *
   * @return the default when the setting is absent or unreadable
   */
  private Duration getDuration(String key, Duration def)
  {
    String value = getProperty(key);
    if (value == null || value.trim().length() == 0) {
      return def;
    }
    // parts[0] is the number and parts[1] the unit; anything after the unit is ignored. "30
    // seconds" gives 30 SECONDS, "500" gives 500 milliseconds, and "1.5 MINUTES" gives the
    // default.
    String[] parts = value.trim().split("\\s+");
    try {
      long amount = Long.parseLong(parts[0]);
      Duration.Unit unit = parts.length > 1 ? Duration.Unit.valueOf(parts[1].toUpperCase()) : Duration.Unit.MILLISECONDS;
      return new Duration(amount, unit);
    }
    catch (IllegalArgumentException e) {
      Debug.log.out("SystemProperties - " + key + " is not a duration: " + value);
      return def;
    }
  }

  private void setDuration(String key, Duration value)
  {
    if (value == null) {
      remove(key);
    }
    else {
      // Number, space and unit name is the form getDuration reads back, so a saved duration
      // round-trips.
      put(key, value.value + " " + value.units.name());
    }
  }

  /**
   * A file named by a setting; a relative name is taken in the config folder.
   */
  private File getConfigRelativeFile(String key, String def)
  {
    // def must not be null, or a null name would reach the File constructor. "pages/start.html"
    // becomes config/pages/start.html, and an absolute setting is used as it is.
    File file = new File(getString(key, def));
    return file.isAbsolute() ? file : new File(_config_location, file.getPath());
  }


  /* ------------------------------------------------------------------ */
  /* version                                                              */
  /* ------------------------------------------------------------------ */

  /** @return the software's version, as set by the launcher or, otherwise, as shipped */
  public Version getSoftwareVersion()
  {
    if (_software_version_override != null) {
      // The override is parsed on every call and wins over the shipped "Version" setting.
      return new Version(_software_version_override);
    }
    return new Version(getString("Version", DEFAULT_VERSION));
  }

  /** The command line launcher names its own version, which then stands for the software's. */
  public void setSoftwareVersionOverride(String version)
  {
    _software_version_override = version;
  }

  /** @return the version that engines and server agents must have to work with this program */
  public Version getEngineVersion()
  {
    // A version set by the program wins over both settings.
    if (_engine_version != null) {
      return _engine_version;
    }
    // Falls back from "EngineVersion" to "Version" and then to the built-in version. The
    // launcher's software version override does not apply here.
    return new Version(getString("EngineVersion", getString("Version", DEFAULT_VERSION)));
  }

  public void setEngineVersion(Version version)
  {
    _engine_version = version;
  }

  public boolean mayBypassEngineVersionCheck()
  {
    return _bypass_engine_version_check;
  }

  public void mayBypassEngineVersionCheck(boolean bypass)
  {
    _bypass_engine_version_check = bypass;
  }

  public boolean mayBypassServerAgentVersionCheck()
  {
    return _bypass_agent_version_check;
  }

  public void mayBypassServerAgentVersionCheck(boolean bypass)
  {
    _bypass_agent_version_check = bypass;
  }

  /** In dumb controller mode (the command line tools) no saved engine or server settings are restored. */
  public boolean getDumbControllerMode()
  {
    return _dumb_controller_mode;
  }

  public void setDumbControllerMode(boolean dumb)
  {
    _dumb_controller_mode = dumb;
  }


  /* ------------------------------------------------------------------ */
  /* engines, agents and the controller                                   */
  /* ------------------------------------------------------------------ */

  public int getRmiRegistryPort()                 { return getInt("RmiRegistryPort", Registry.REGISTRY_PORT); }
  /** 0 lets the system choose the port. */
  public int getRmiEnginePort()                   { return getInt("RmiEnginePort", 0); }
  public int getAgentRMIPort()                    { return getInt("AgentRMIPort", 0); }
  /** @return the address the engine's RMI server binds to and announces; null for the default */
  public String getEngineRMIAddress()             { return getString("EngineRMIAddress", null); }
  public String getAgentRMIAddress()              { return getString("AgentRMIAddress", null); }
  /**
   * Two minutes unless set; the setting uses the form getDuration reads, such as "90 SECONDS".
   */
  public Duration getDefaultAgentReadTimeout()    { return getDuration("DefaultAgentReadTimeout", new Duration(2, Duration.Unit.MINUTES)); }

  public int getEngineUserCapacity()              { return getInt("EngineUserCapacity", 10000); }
  public int getEngineRealUserCapacity()          { return getInt("EngineRealUserCapacity", 10); }
  public int getStartingRemoteEngineUserCapacity() { return getInt("StartingRemoteEngineUserCapacity", 50); }
  public int getLocalEngineUserCapacity()         { return getInt("LocalEngineUserCapacity", 1000); }
  public int getLocalEngineRealUserCapacity()     { return getInt("LocalEngineRealUserCapacity", 5); }
  public int getStartingLocalEngineUserCapacity() { return getInt("StartingLocalEngineUserCapacity", 50); }
  /** @return the user capacity given to every remote engine; 0 or less for none */
  public int getRemoteEngineCapacityOverride()    { return getInt("RemoteEngineCapacityOverride", 0); }
  /** @return the user capacity given to every cloud engine; 0 or less for none */
  public int getCloudEngineCapacityOverride()     { return getInt("CloudEngineCapacityOverride", 0); }
  public boolean isCPUMonitoringDisabled()        { return getBoolean("CPUMonitoringDisabled", false); }
  public int getEngineLiveMetricCacheSize()       { return getInt("EngineLiveMetricCacheSize", 100); }
  public int getEngineLogSizeCaptureLimit()       { return getInt("EngineLogSizeCaptureLimit", 1000000); }
  public int getServerAgentLogSizeCaptureLimit()  { return getInt("ServerAgentLogSizeCaptureLimit", 1000000); }
  public int getMinimumEngineCommandThreadPoolSize() { return getInt("MinimumEngineCommandThreadPoolSize", 1); }
  public int getMaximumEngineCommandThreadPoolSize() { return getInt("MaximumEngineCommandThreadPoolSize", 50); }
  public int getEngineCommandParallelism()        { return getInt("EngineCommandParallelism", 10); }
  public Duration getEnginePostMortemStopRetryDelay() { return getDuration("EnginePostMortemStopRetryDelay", new Duration(30, Duration.Unit.SECONDS)); }
  public Duration getAgentPostMortemStopRetryDelay()  { return getDuration("AgentPostMortemStopRetryDelay", new Duration(30, Duration.Unit.SECONDS)); }
  /** @return the period of the engines' connection diagnostics log; null for none */
  public Duration getEngineConnectionMetricDiagnosticLogPeriod() { return getDuration("EngineConnectionMetricDiagnosticLogPeriod", null); }
  public Duration getCloudEngineAutoEnableRetryTimeout() { return getDuration("CloudEngineAutoEnableRetryTimeout", new Duration(10, Duration.Unit.MINUTES)); }
  public boolean willAutoConnectToCloudEnginesOnStartup() { return getBoolean("AutoConnectToCloudEnginesOnStartup", false); }
  public boolean getShow64bitAmazonImages()       { return getBoolean("Show64bitAmazonImages", true); }
  public Duration getAllowedFileModificationGranularity() { return getDuration("AllowedFileModificationGranularity", new Duration(2, Duration.Unit.SECONDS)); }
  /** @return the folder where an engine keeps upgrade files until it restarts; null for the system's temporary folder */
  public String getUpgradeFileTempFolder()        { return getString("UpgradeFileTempFolder", null); }

  public boolean isIdleEngineTerminationEnabled() { return getBoolean("IdleEngineTerminationEnabled", false); }
  public void setIdleEngineTerminationEnabled(boolean enabled) { setBoolean("IdleEngineTerminationEnabled", enabled); }
  public Duration getIdleEngineTerminationDuration() { return getDuration("IdleEngineTerminationDuration", new Duration(60, Duration.Unit.MINUTES)); }
  public void setIdleEngineTerminationDuration(Duration duration) { setDuration("IdleEngineTerminationDuration", duration); }

  /** @return the command that shuts the machine down when an idle engine terminates */
  public String getIdleEngineTerminationCommand()
  {
    // An empty os.name counts as not Windows. The setting, when present, replaces the default
    // command on every system.
    boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    return getString("IdleEngineTerminationCommand", windows ? "shutdown -s -f -t 0" : "shutdown -h now");
  }

  public boolean isSessionLoggingEnabled()        { return getBoolean("SessionLoggingEnabled", false); }
  /**
   * The default follows the preferences location at the time of the call.
   */
  public String getSessionLoggingLocation()       { return getString("SessionLoggingLocation", new File(_preferences_location, "sessionlogs").getPath()); }
  public int getSessionLoggingNumUsers()          { return getInt("SessionLoggingNumUsers", 1); }

  /** @return the folder whose files the headless controller serves as its web user interface */
  public String getHeadlessControllerUIFolder()   { return getConfigRelativeFile("WebControllerUIFolder", "WebControllerUI").getPath(); }
  /** @return the folder where the headless controller keeps its repositories and results */
  public String getHeadlessControllerDataFolder() { return getString("HeadlessControllerDataFolder", "HeadlessControllerData"); }
  public int getWebControllerUiPort()             { return getInt("WebControllerUiPort", 8080); }
  public int getWebControllerUiSecurePort()       { return getInt("WebControllerUiSecurePort", 8443); }

  public String getAgentLogPath()                 { return getString("AgentLogPath", null); }
  public Duration getTestStatsSamplePeriod()      { return getDuration("TestStatsSamplePeriod", new Duration(10, Duration.Unit.SECONDS)); }
  public Duration getDefaultPerformanceCounterRefreshInterval() { return getDuration("DefaultPerformanceCounterRefreshInterval", new Duration(5, Duration.Unit.SECONDS)); }
  public Duration getDefaultPerformanceCounterReadRefreshLatency() { return getDuration("DefaultPerformanceCounterReadRefreshLatency", new Duration(1, Duration.Unit.SECONDS)); }
  public Duration getHttpEnableServerMonitorTimeout() { return getDuration("HttpEnableServerMonitorTimeout", new Duration(30, Duration.Unit.SECONDS)); }
  public Duration getServerMonitorHttpTimeout()   { return getDuration("ServerMonitorHttpTimeout", new Duration(30, Duration.Unit.SECONDS)); }
  public Duration getMaxServerMonitorPreparationDelay() { return getDuration("MaxServerMonitorPreparationDelay", new Duration(1, Duration.Unit.MINUTES)); }
  public Duration getMaxLoadtestStopDelay()       { return getDuration("MaxLoadtestStopDelay", new Duration(2, Duration.Unit.MINUTES)); }
  public String getServerMonitorConfiguration()   { return getString("ServerMonitorConfiguration", null); }
  /**
   * A null configuration removes the user's value.
   */
  public void setServerMonitorConfiguration(CharSequence config) { setString("ServerMonitorConfiguration", config == null ? null : config.toString()); }


  /* ------------------------------------------------------------------ */
  /* playback                                                             */
  /* ------------------------------------------------------------------ */

  /** Setting "UseDataSources": virtual users fill their fields from the testcase's datasources. */
  public boolean getVirtualUserRunWithDatasources() { return getBoolean("UseDataSources", true); }
  public Duration getVuHttpTimeout()              { return getDuration("VuHttpTimeout", new Duration(120, Duration.Unit.SECONDS)); }
  public boolean isPlaybackCaptureRawContent()    { return getBoolean("PlaybackCaptureRawContent", false); }
  public boolean willUseStrictSslSecurityChecks() { return getBoolean("StrictSslSecurityChecks", false); }
  public int getMaxIpConnectionAttemptsPerHostname() { return getInt("MaxIpConnectionAttemptsPerHostname", 2); }
  public boolean getDynamicRedirectSupport()      { return getBoolean("DynamicRedirectSupport", false); }
  public boolean isPlaybackResetOnExtractorFailure() { return getBoolean("PlaybackResetOnExtractorFailure", false); }
  public boolean getVUServerConnectionHandlerCaching() { return getBoolean("VUServerConnectionHandlerCaching", true); }
  public int getVUParallelMode()                  { return getInt("VUParallelMode", 0); }
  public Duration getDefaultVUStopTimeout()       { return getDuration("DefaultVUStopTimeout", new Duration(30, Duration.Unit.SECONDS)); }
  public boolean isClearDatasourcesOnOpenEnabled() { return getBoolean("ClearDatasourcesOnOpen", false); }
  public boolean isRememberDatasetStateEnabled()  { return getBoolean("RememberDatasetState", false); }
  public boolean willPlaybackStopImmediately()    { return getBoolean("PlaybackStopImmediately", false); }
  public boolean isVULogEchoEnabled()             { return getBoolean("VULogEcho", false); }
  public boolean isRBBrowserMonitorEnabled()      { return getBoolean("RBBrowserMonitorEnabled", true); }
  public Duration getRBBrowserMonitorPollInterval() { return getDuration("RBBrowserMonitorPollInterval", new Duration(1, Duration.Unit.SECONDS)); }
  public boolean enableAllRealBrowsers()          { return getBoolean("EnableAllRealBrowsers", false); }
  public int getAsmThreadCount()                  { return getInt("AsmThreadCount", 0); }
  public boolean getShouldParseJSON()             { return getBoolean("ParseJSON", true); }
  public boolean getShouldParseJSONInFormFields() { return getBoolean("ParseJSONInFormFields", true); }
  public boolean showDetailedAuthenticationFields() { return getBoolean("ShowDetailedAuthenticationFields", false); }
  public boolean useRecordedCookieOrder()         { return getBoolean("UseRecordedCookieOrder", false); }
  public int getHtmlHeadScanSizeHint()            { return getInt("HtmlHeadScanSizeHint", 4096); }

  /** Setting "FilterIpv6Addresses"; null lets the program probe for IPv6. */
  public Boolean getFilterIp6Addresses()          { return getOptionalBoolean("FilterIpv6Addresses"); }
  public boolean getPerVuHostnameCache()          { return getBoolean("PerVuHostnameCache", false); }
  public boolean getHostnameLoadBalancing()       { return getBoolean("HostnameLoadBalancing", false); }
  public boolean getPerVuHostnameCacheCheckExpirations() { return getBoolean("PerVuHostnameCacheCheckExpirations", true); }
  public Duration getHostnameLookupTTL()          { return getDuration("HostnameLookupTTL", new Duration(30, Duration.Unit.SECONDS)); }

  /**
   * @return the status codes that also pass validation of a transaction recorded with the given
   *         status; setting "AllowedStatusCodes.STATUS", a comma separated list
   */
  public Collection<Integer> getAllowedStatusCodesFor(int status)
  {
    List<Integer> codes = new ArrayList<Integer>();
    // An absent setting gives an empty list. "AllowedStatusCodes.200=201, 204" gives [201, 204]
    // for status 200. Bad entries are logged and skipped, and duplicates are kept.
    String value = getString("AllowedStatusCodes." + status, "");
    for (String code : value.split(",")) {
      code = code.trim();
      if (code.length() > 0) {
        try {
          codes.add(Integer.valueOf(code));
        }
        catch (NumberFormatException e) {
          Debug.log.out("SystemProperties - AllowedStatusCodes." + status + " has a bad status code: " + code);
        }
      }
    }
    return codes;
  }

  /**
   * @return the date patterns (SimpleDateFormat) that HTTP dates are parsed with; setting
   *         "HttpDateFormatStyles", patterns separated by '|', each optionally followed by
   *         character 0x1D and a locale
   */
  public String[] getHttpDateFormatStyles()
  {
    // The '|' is escaped because split takes a regular expression. The default yields three
    // patterns.
    return getString("HttpDateFormatStyles", DEFAULT_HTTP_DATE_STYLES).split("\\|");
  }

  /**
   * Never null, because the default is the empty string and a stored value is never null.
   */
  public String getDefaultClientCertificate()     { return getString("DefaultClientCertName", ""); }
  /**
   * null removes the user's value, so the shipped name or the empty default applies again.
   */
  public void setDefaultClientCertificate(String name) { setString("DefaultClientCertName", name); }
  public String getDefaultClientCertificatePassword() { return getString("DefaultClientCertPassword", ""); }
  public void setDefaultClientCertificatePassword(String password) { setString("DefaultClientCertPassword", password); }
  public String getClientCertificateDataset()     { return getString("ClientCertificateDataset", ""); }
  public void setClientCertificateDataset(String name) { setString("ClientCertificateDataset", name); }
  public String getClientCertificateDatasetColumn() { return getString("ClientCertificateDatasetColumn", ""); }
  public void setClientCertificateDatasetColumn(String name) { setString("ClientCertificateDatasetColumn", name); }
  public String getClientCertificateDatasetPasswordColumn() { return getString("ClientCertificateDatasetPasswordColumn", ""); }
  public void setClientCertificateDatasetPasswordColumn(String name) { setString("ClientCertificateDatasetPasswordColumn", name); }
  public int getClientCertificatePlaybackStyle()  { return getInt("ClientCertificatePlaybackStyle", 0); }
  public void setClientCertificatePlaybackStyle(int style) { setInt("ClientCertificatePlaybackStyle", style); }
  public String getRecordingSslProtocolPreference() { return getString("RecordingSslProtocolPreference", "TLS"); }

  public String getDefaultRecordingNetworkSpeed() { return getString("DefaultRecordingNetworkSpeed", null); }
  public void setDefaultRecordingNetworkSpeed(String name) { setString("DefaultRecordingNetworkSpeed", name); }
  public String getDefaultReplayNetworkSpeed()    { return getString("DefaultReplayNetworkSpeed", null); }
  public void setDefaultReplayNetworkSpeed(String name) { setString("DefaultReplayNetworkSpeed", name); }
  /** @return the names of the network speed settings, encoded as a list; null for the built-in ones */
  public String getNetworkSpeedNames()            { return getString("NetworkSpeedNames", null); }
  public String getNetworkDownloadSpeeds()        { return getString("NetworkDownloadSpeeds", null); }


  /* ------------------------------------------------------------------ */
  /* load profiles and data collection                                    */
  /* ------------------------------------------------------------------ */

  public int getPlaybackStartUsers()              { return getInt("PlaybackStartUsers", 10); }
  public void setPlaybackStartUsers(int users)    { setInt("PlaybackStartUsers", users); }
  public int getPlaybackIncrementUsers()          { return getInt("PlaybackIncrementUsers", 10); }
  public void setPlaybackIncrementUsers(int users) { setInt("PlaybackIncrementUsers", users); }
  public Duration getPlaybackIncrementPeriod()    { return getDuration("PlaybackIncrementPeriod", new Duration(1, Duration.Unit.MINUTES)); }
  public void setPlaybackIncrementPeriod(Duration period) { setDuration("PlaybackIncrementPeriod", period); }
  public Duration getPlaybackIncrementDuration()  { return getDuration("PlaybackIncrementDuration", new Duration(0, Duration.Unit.SECONDS)); }
  public void setPlaybackIncrementDuration(Duration duration) { setDuration("PlaybackIncrementDuration", duration); }
  public int getLimitUsers()                      { return getInt("LimitUsers", 100); }
  public void setLimitUsers(int users)            { setInt("LimitUsers", users); }
  public boolean getPlaybackIncrementActive()     { return getBoolean("PlaybackIncrementActive", true); }
  public void setPlaybackIncrementActive(boolean active) { setBoolean("PlaybackIncrementActive", active); }
  public boolean getPlaybackLimitActive()         { return getBoolean("PlaybackLimitActive", false); }
  public void setPlaybackLimitActive(boolean active) { setBoolean("PlaybackLimitActive", active); }
  /** @return the default test duration, in the units of {@link #getPlaybackDurationUnits()} */
  public int getPlaybackDuration()                { return getInt("PlaybackDuration", 10); }
  public void setPlaybackDuration(long duration)  { put("PlaybackDuration", Long.toString(duration)); }
  /** @return FixedDurationConfiguration.DURATION_MINUTES or DURATION_HOURS */
  public int getPlaybackDurationUnits()           { return getInt("PlaybackDurationUnits", FixedDurationConfiguration.DURATION_MINUTES); }
  public void setPlaybackDurationUnits(int units) { setInt("PlaybackDurationUnits", units); }

  public Duration getDefaultSamplePeriodDuration() { return getDuration("DefaultSamplePeriod", new Duration(10, Duration.Unit.SECONDS)); }
  public void setDefaultSamplePeriodDuration(Duration period) { setDuration("DefaultSamplePeriod", period); }
  public int getErrorRecordingLimit()             { return getInt("ErrorRecordingLimit", 500); }
  public void setErrorRecordingLimit(int limit)   { setInt("ErrorRecordingLimit", limit); }
  public int getErrorPageLimit()                  { return getInt("ErrorPageLimit", 50); }
  public void setErrorPageLimit(int limit)        { setInt("ErrorPageLimit", limit); }
  public boolean isTransactionMetricCollectionEnabled() { return getBoolean("TransactionMetricCollection", true); }
  public void setTransactionMetricCollectionEnabled(boolean enabled) { setBoolean("TransactionMetricCollection", enabled); }
  public boolean isDetailedPageDurationCollectionEnabled() { return getBoolean("DetailedPageDurationCollection", false); }
  public void setDetailedPageDurationCollectionEnabled(boolean enabled) { setBoolean("DetailedPageDurationCollection", enabled); }
  public boolean isStandardDeviationCollectionEnabled() { return getBoolean("StandardDeviationCollection", false); }
  /** @return the default page duration goal in seconds; 0 or less for none */
  public int getDefaultPageDurationGoal()         { return getInt("DefaultPageDurationGoal", 0); }
  /** @return the default transaction duration goal in seconds; 0 or less for none */
  public int getDefaultTransactionDurationGoal()  { return getInt("DefaultTransactionDurationGoal", 0); }
  /** @return the default page failure rate goal in percent; negative for none */
  public float getDefaultPageFailureRateGoal()    { return getFloat("DefaultPageFailureRateGoal", -1f); }
  /** @return the page duration, in seconds, of the goal a testcase has when it sets none */
  public int getUCDurationThreshold()             { return getInt("UCDurationThreshold", 8); }
  /** @return the number of replays a testcase keeps when it sets no limit of its own */
  public int getDefaultReplayRententionLimit()    { return getInt("DefaultReplayRetentionLimit", 5); }
  public int getLiveChartSamples()                { return getInt("LiveChartSamples", 100); }
  public boolean isConvertBandwidthBytesToBitsEnabled() { return getBoolean("ConvertBandwidthBytesToBits", false); }
  public boolean isShowLeadingZeroesEnabled()     { return getBoolean("ShowLeadingZeroes", true); }
  public int getReportTableRowsHint()             { return getInt("ReportTableRowsHint", 100); }
  /** @return an image file shown on reports in place of the standard logo; null for none */
  public String getReportCustomLogoPath()         { return getString("ReportCustomLogoPath", null); }
  public boolean isPrecompiledReportExportEnabled() { return getBoolean("PrecompiledReportExport", false); }


  /* ------------------------------------------------------------------ */
  /* repository files                                                     */
  /* ------------------------------------------------------------------ */

  public int getWptIoBufferSize()                 { return getInt("WptIoBufferSize", 65536); }
  public boolean isFileCompressionPreferred()     { return getBoolean("FileCompressionPreferred", true); }
  public boolean backupRepositoryOnSave()         { return getBoolean("BackupRepositoryOnSave", true); }
  public boolean willPreserveLegacyFileAttributes() { return getBoolean("PreserveLegacyFileAttributes", false); }
  public boolean isPartialTestResultsRecoverEnabled() { return getBoolean("PartialTestResultsRecover", true); }
  public boolean reAnalyzeWptFileOnOpen()         { return getBoolean("ReAnalyzeWptFileOnOpen", false); }
  public boolean getBypassWptAuthenticationUpgrade() { return getBoolean("BypassWptAuthenticationUpgrade", false); }
  /**
   * A regular expression matched against content types; the leading (?i) makes it
   * case-insensitive.
   */
  public String getSearchViewContentTypes()       { return getString("SearchViewContentTypes", "(?i)text/.*|.*xml.*|.*json.*|.*javascript.*|.*x-www-form-urlencoded.*"); }


  /* ------------------------------------------------------------------ */
  /* recording and browsers                                               */
  /* ------------------------------------------------------------------ */

  public boolean isManualConfigurePorts()         { return getBoolean("ManualConfigurePorts", false); }
  public int getPort()                            { return getInt("Port", 0); }
  public int getSecurePort()                      { return getInt("SecurePort", 0); }
  /** 0 lets the system choose the recorder's port. */
  public int getDefaultPort()                     { return getInt("DefaultPort", 0); }
  public int getDefaultSecurePort()               { return getInt("DefaultSecurePort", 0); }
  public boolean isActivityBasedGroupingEnabled() { return getBoolean("ActivityBasedGrouping", false); }
  /** @return milliseconds without proxy activity after which the recorder starts a new page */
  public int getActivityBasedGroupingTimeout()    { return getInt("ActivityBasedGroupingTimeout", 2000); }
  public boolean isPageAnalysisGroupingEnabled()  { return getBoolean("PageAnalysisGrouping", true); }
  public boolean useSNIDuringRecording()          { return getBoolean("SNIDuringRecording", true); }
  /** @return the socket receive buffer size of the recorder's server connections; 0 or less for the system's */
  public int getRecordingSocketReceiveWindowOverride() { return getInt("RecordingSocketReceiveWindowOverride", 0); }
  public boolean getRecordNetworkErrors()         { return getBoolean("RecordNetworkErrors", true); }
  public boolean getRecordImages()                { return getBoolean("RecordImages", true); }
  public boolean getRecordPages()                 { return getBoolean("RecordPages", true); }
  /** @return milliseconds after which a redirect that was not followed counts as abandoned */
  public long getRecordingRedirectAbandonedLatency() { return getLong("RecordingRedirectAbandonedLatency", 1000L); }
  public boolean getRecordingRemovesAcceptEncoding() { return getBoolean("RecordingRemovesAcceptEncoding", false); }
  public boolean isMultiThreadedRecorderenabled() { return getBoolean("MultiThreadedRecorder", false); }
  public boolean isStreamingEnabled()             { return getBoolean("Streaming", false); }

  /** @return the name of the browser to use when none was chosen */
  public String getBrowser()                      { return getString("Browser", null); }
  public String getMozillaPrefsLocation()         { return getString("MozillaPrefsLocation", null); }

  /**
   * @return the options Internet Explorer is started with for recording; setting
   *         "InternetExplorerCommandLineOpts" (options separated by blanks), by default the given
   *         option that opens a new instance
   */
  public String[] getInternetExplorerCommandLineOpts(String launch_instance_option)
  {
    String opts = getString("InternetExplorerCommandLineOpts", launch_instance_option);
    // The default applies only when the setting is absent. An empty setting, or no setting with a
    // null option, gives no options at all. getString trims, so split yields no leading empty
    // element.
    if (opts == null || opts.length() == 0) {
      return new String[0];
    }
    return opts.split("\\s+");
  }

  /** null when not set, then the IE version decides */
  public Boolean willUseIePmApis()                { return getOptionalBoolean("UseIePmApis"); }
  public Boolean willUseWinInetExtensions()       { return getOptionalBoolean("UseWinInetExtensions"); }
  public Boolean willUseWinInetExtensionsEmbedded() { return getOptionalBoolean("UseWinInetExtensionsEmbedded"); }
  public boolean willUseWinInetCacheExtensions()  { return getBoolean("UseWinInetCacheExtensions", true); }
  public void setUseProxyStubsForLaunchedBrowsers(boolean use) { setBoolean("UseProxyStubsForLaunchedBrowsers", use); }
  public void setUseProxyStubsForEmbeddedBrowsers(boolean use) { setBoolean("UseProxyStubsForEmbeddedBrowsers", use); }
  public void setAllowEmbeddedBrowserCompare(boolean allow) { setBoolean("AllowEmbeddedBrowserCompare", allow); }

  /**
   * The OS X administrator password used to change the system proxy; kept in memory only.
   *
   * @return true once it is stored
   */
  public boolean setSystemPassword(String password)
  {
    // Kept only in this field, not in _properties, so save never writes it and a reload keeps it.
    // Always returns true.
    _system_password = password;
    return true;
  }

  public String getSystemPassword()
  {
    return _system_password;
  }

  public boolean isPasswordSet()
  {
    return _system_password != null;
  }


  /* ------------------------------------------------------------------ */
  /* the pages the recorder serves itself                                 */
  /* ------------------------------------------------------------------ */

  /** @return the host name of the site that the recorder's own pages appear to come from */
  public String getWebsiteHost()                  { return getString("WebsiteHost", "recorder.localdomain"); }
  /** @return a second host name that the recorder's own pages answer to; null for none */
  public String getAlternateWebsiteHost()         { return getString("AlternateWebsiteHost", null); }
  /**
   * The default is built from WebsiteHost. Changing the host therefore also moves the site URL,
   * the manual prefix and the permalinks, unless WebsiteURL is set.
   */
  public String getWebsiteURL()                   { return getString("WebsiteURL", "http://" + getWebsiteHost() + "/"); }
  public String getSupportRequestFormHOST()       { return getString("SupportRequestFormHost", getWebsiteHost()); }
  public Duration getSupportServletTimeout()      { return getDuration("SupportServletTimeout", new Duration(60, Duration.Unit.SECONDS)); }
  public String getOnlineManualLinkPrefix()       { return getString("OnlineManualLinkPrefix", getWebsiteURL() + "manual/"); }

  /** @return the address of the help page with the given key; setting "Permlink.KEY" */
  public String getPermlink(String key)
  {
    return getString("Permlink." + key, getWebsiteURL() + "permlink/" + key);
  }

  public String getDiagnosticPageURL()            { return getSiteURL("http", "DiagnosticPagePath", "diagnostic/proxy.html"); }
  public String getDiagnosticPageSecureURL()      { return getSiteURL("https", "DiagnosticPagePath", "diagnostic/proxy.html"); }
  public String getDiagnosticRenderTestURL()      { return getSiteURL("http", "DiagnosticRenderTestPath", "diagnostic/render.html"); }
  public String getDiagnosticJSCommonURL()        { return getSiteURL("http", "DiagnosticJSCommonPath", "diagnostic/common.js"); }
  public String getDiagnosticJSCommonSecureURL()  { return getSiteURL("https", "DiagnosticJSCommonPath", "diagnostic/common.js"); }
  /**
   * Unlike the pages around them, these two default to fixed local host names and do not follow
   * WebsiteHost.
   */
  public String getDiagnosticLocalhostURL()       { return getString("DiagnosticLocalhostURL", "http://localhost/diagnostic/localhost.gif"); }
  public String getDiagnosticLoopbackURL()        { return getString("DiagnosticLoopbackURL", "http://127.0.0.1/diagnostic/localhost.gif"); }
  public String getDiagnosticLocalhostFailURL()   { return getSiteURL("http", "DiagnosticLocalhostFailPath", "diagnostic/localhost.gif"); }
  public String getEmbeddedBrowserInitPageURL()   { return getSiteURL("http", "EmbeddedBrowserInitPagePath", "diagnostic/init.html"); }
  public String getRootcaCerHPQ()                 { return getSiteURL("http", "RootcaCerPath", "rootca.cer"); }
  public String getRootcaPemHPQ()                 { return getSiteURL("http", "RootcaPemPath", "rootca.pem"); }

  public File getProxySuccessPage()               { return getConfigRelativeFile("ProxySuccessPage", "pages/proxy_success.html"); }
  public File getSslProxySuccessPage()            { return getConfigRelativeFile("SslProxySuccessPage", "pages/ssl_proxy_success.html"); }
  public File getEmbeddedBrowserInitPage()        { return getConfigRelativeFile("EmbeddedBrowserInitPage", "pages/embedded_init.html"); }
  public File getLocalhostSuccessGif()            { return getConfigRelativeFile("LocalhostSuccessGif", "pages/localhost_success.gif"); }
  public File getLocalhostFailGif()               { return getConfigRelativeFile("LocalhostFailGif", "pages/localhost_fail.gif"); }
  public File getCommonJavascript()               { return getConfigRelativeFile("CommonJavascript", "pages/common.js"); }
  public File getConnectionRefusedPage()          { return getConfigRelativeFile("ConnectionRefusedPage", "pages/connection_refused.html"); }
  public File getUnknownHostPage()                { return getConfigRelativeFile("UnknownHostPage", "pages/unknown_host.html"); }
  public File getRealBrowserStartPage()           { return getConfigRelativeFile("RealBrowserStartPage", "pages/start.html"); }

  private String getSiteURL(String scheme, String path_key, String default_path)
  {
    return scheme + "://" + getWebsiteHost() + "/" + getString(path_key, default_path);
  }


  /* PRIVATE DATA */

  private Properties _properties;

  /**
   * These fields are set by the program at run time. They are neither read from nor written to the
   * settings files, and a reload leaves them as they are.
   */
  private String _software_version_override = null;
  private Version _engine_version = null;
  private boolean _bypass_engine_version_check = false;
  private boolean _bypass_agent_version_check = false;
  private boolean _dumb_controller_mode = false;
  private String _system_password = null;

  private static SystemProperties _instance = null;
  /**
   * Relative, so it is resolved against the current directory whenever a file is opened.
   */
  private static String _config_location = DEFAULT_CONFIG_LOCATION;
  private static String _preferences_location = DEFAULT_PREFERENCES_LOCATION;
  private static String _workspace_location = ".";
  /**
   * null means the folder above the config folder, worked out again on each call.
   */
  private static String _utils_location = null;

  private static final String DEFAULT_VERSION = "5.0";
  private static final String MULTICAST_PREFIX = "jtools.net.";
  private static final String DEFAULT_HTTP_DATE_STYLES =
      "EEE, dd MMM yyyy HH:mm:ss zzz|EEEE, dd-MMM-yy HH:mm:ss zzz|EEE MMM d HH:mm:ss yyyy";
}
