package com.aldelix.trainer.model;

public class SystemProperties
{
  public static SystemProperties getInstance() { return null; }
  public static String getPreferencesFileLocation() { return null; }
  public static String getWorkspaceLocation() { return null; }
  public static java.io.File getUtilsFile(String s) { return null; }
  public static String getPreferencesFile(String s) { return null; }
  public static String getConfigFileLocation() { return null; }
  public static void setConfigFileLocation(String s) { }
  public static String getConfigFile(String s) { return null; }
  public static void setWorkspaceLocation(String s) { }
  public static void setUtilsLocation(String s) { }
  public static void setPreferencesFileLocation(String s) { }
  public static String resolveDirectoryName(String a, String b) { return null; }
  public static String getApplicationDirectory() { return null; }
  public static java.io.File[] getConfigFilesInFolder(String s) { return null; }
  public static String getConfigFilePathName(String a, String b) { return null; }
  public static final String DEFAULT_PREFERENCES_LOCATION = "x";
}
