/*
 * Holds the Internet Explorer WebDriver options as one shared, lazily created instance backed by a
 * PropertyMap read from a preferences file. The first getInstance call loads the file. If reading
 * fails, an empty map is used, so every getter returns its built-in default. Getters read a named
 * key with a per-key default, and setters change only the in-memory map. Nothing reaches disk
 * until save() writes the whole map back to the same file.
 */
package com.dalvinia.realbrowsers.model.browsers.ie;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.dalvinia.util.PropertyMap;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.openqa.selenium.ie.InternetExplorerDriverLogLevel;

public class IEWebdriverProperties {
  
  /**
   * Creates the shared instance on the first call and returns that same object afterwards, so
   * changes made through its setters are seen by every later caller.
   */
  public static IEWebdriverProperties getInstance() {
    if (INSTANCE == null) {
      INSTANCE = load();
    }
    return INSTANCE;
  }
  
  private static IEWebdriverProperties INSTANCE;
  
  private IEWebdriverProperties(PropertyMap properties) {
    _properties = properties; 
  }
  

  /**
   * Defaults when a key is absent: this key and ForceCreateProcess, ZeroTabGrowth, UsePrivateMode,
   * ChangeBfCache, ChangeProtectedMode and ProtectedModeValue default to true; IgnoreZoomSettings,
   * EnsureCleanSession and Force32bitOn64bitSystems default to false.
   */
  public boolean isUsePreparedInstancePool() {
    return _properties.getBoolean(USE_PREPARED_INSTANCE_POOL, true);
  }

  public void setUsePreparedInstancePool(boolean value) {
    _properties.setBoolean(USE_PREPARED_INSTANCE_POOL, value);
  }
  
  public boolean isIgnoreZoomSettings() {
    return _properties.getBoolean(IGNORE_ZOOM_SETTINGS, false);
  }

  public void setIgnoreZoomSettings(boolean value) {
    _properties.setBoolean(IGNORE_ZOOM_SETTINGS, value);
  }
  
  public boolean isEnsureCleanSession() {
    return _properties.getBoolean(ENSURE_CLEAN_SESSION, false);
  }

  public void setEnsureCleanSession(boolean value) {
    _properties.setBoolean(ENSURE_CLEAN_SESSION, value);
  }
  
  public boolean isForceCreateProcess() {
    return _properties.getBoolean(FORCE_CREATE_PROCESS, true);
  }

  public void setForceCreateProcess(boolean value) {
    _properties.setBoolean(FORCE_CREATE_PROCESS, value);
  }
  
  public boolean isZeroTabGrowth() {
    return _properties.getBoolean(ZERO_TAB_GROWTH, true);
  }

  public void setZeroTabGrowth(boolean value) {
    _properties.setBoolean(ZERO_TAB_GROWTH, value);
  }
  
  public boolean isUsePrivateMode() {
    return _properties.getBoolean(USE_PRIVATE_MODE, true);
  }

  public void setUsePrivateMode(boolean value) {
    _properties.setBoolean(USE_PRIVATE_MODE, value);
  }

  public boolean isForce32bitOn64bitSystems() {
    return _properties.getBoolean(FORCE_32BIT_ON_64BIT_SYSTEMS, false);
  }

  public void setForce32bitOn64bitSystems(boolean value) {
    _properties.setBoolean(FORCE_32BIT_ON_64BIT_SYSTEMS, value);
  }
  
  public boolean isChangeBfCache() {
    return _properties.getBoolean(CHANGE_BFCACHE, true);
  }

  public void setChangeBfCache(boolean value) {
    _properties.setBoolean(CHANGE_BFCACHE, value);
  }
  
  public boolean isChangeProtectedMode() {
    return _properties.getBoolean(CHANGE_PROTECTED_MODE, true);
  }

  public void setChangeProtectedMode(boolean value) {
    _properties.setBoolean(CHANGE_PROTECTED_MODE, value);
  }
  
  public boolean getProtectedModeValue() {
    return _properties.getBoolean(PROTECTED_MODE, true);
  }

  public void setProtectedModeValue(boolean value) {
    _properties.setBoolean(PROTECTED_MODE, value);
  }
  
  /**
   * Returns the stored string as it is, or the name of the WARN level when the key is missing; the
   * stored value is not checked against getLogLevelValues.
   */
  public String getLoggingLevel() {
    return _properties.getString(LOGGING_LEVEL, DEFAULT_LOGGING_LEVEL);
  }

  public void setLoggingLevel(String value) {
    _properties.setString(LOGGING_LEVEL, value);
  }
  
  /**
   * Converts each Selenium IE driver log level to its string form, in enum declaration order.
   */
  public static String[] getLogLevelValues() {
    InternetExplorerDriverLogLevel[] values = InternetExplorerDriverLogLevel.values();
    String[] result = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      result[i] = values[i].toString();
    }
    return result;
  }
  
  
  @Override
  public String toString() {
    return _properties.saveToString();
  }

  /**
   * An IOException while reading the preferences file is logged and replaced by an empty map, so a
   * missing file yields an instance whose getters return defaults.
   */
  private static IEWebdriverProperties load() {
    try {
      return new IEWebdriverProperties(new PropertyMap(new File(SystemProperties.getPreferencesFile(FILENAME))));
    }
    catch (IOException ex) {
      Debug.log.out("IEWebdriverProperties.load() - unable to load config file, using defaults.");
      return new IEWebdriverProperties(new PropertyMap());
    }
  }

  /**
   * Writes the whole map to the preferences file together with the current date and time formatted
   * by DateUtil; a write failure is only logged, so the caller is not told the settings were not
   * stored.
   */
  public void save() {
    try {
      _properties.save(new File(SystemProperties.getPreferencesFile(FILENAME)), 
          DateUtil.toSimpleDateTimeStringUS(new Date()));
    }
    catch (IOException ex) {
      Debug.log.out("IEWebdriverProperties.save() - unable to save config file", ex);
    }
  }
  
  /**
   * Each call returns a new instance over an empty map that is unrelated to the shared one;
   * calling save() on it still writes to the same preferences file.
   */
  public static IEWebdriverProperties getDefaults() {
    return new IEWebdriverProperties(new PropertyMap());
  }

  private static final String FILENAME                      = "IEWebdriver.properties";
  
  /**
   * These strings are the keys in the stored file; renaming one makes existing values under the
   * old key be ignored, and the default is used instead.
   */
  private static final String USE_PREPARED_INSTANCE_POOL    = "UsePreparedInstancePool";
  private static final String IGNORE_ZOOM_SETTINGS          = "IgnoreZoomSettings";
  private static final String ENSURE_CLEAN_SESSION          = "EnsureCleanSession";
  private static final String FORCE_CREATE_PROCESS          = "ForceCreateProcess";
  private static final String ZERO_TAB_GROWTH               = "ZeroTabGrowth";
  private static final String USE_PRIVATE_MODE              = "UsePrivateMode";
  private static final String FORCE_32BIT_ON_64BIT_SYSTEMS  = "Force32bitOn64bitSystems";
  private static final String CHANGE_BFCACHE                = "ChangeBfCache";
  private static final String CHANGE_PROTECTED_MODE         = "ChangeProtectedMode";
  private static final String PROTECTED_MODE                = "ProtectedModeValue";
  private static final String LOGGING_LEVEL                 = "LoggingLevel";
  
  private static final String DEFAULT_LOGGING_LEVEL         = InternetExplorerDriverLogLevel.WARN.toString();
  
  
  private PropertyMap _properties;


} // class IEWebdriverProperties
