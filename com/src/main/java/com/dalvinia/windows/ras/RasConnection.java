/*
 * Holds the entry name, device type, device name, phonebook location and sub-entry index of one
 * RAS connection in final fields that the private constructor sets once. The getters then read
 * these fields back. RasSupport.getActiveConnections is native and returns arrays of this type.
 */
package com.dalvinia.windows.ras;

import java.io.File;

/**
 * Information about a RAS connection from the RasConnection.
 */
public class RasConnection {

  private RasConnection( String entry_name, String device_type, String device_name, String phonebook, int sub_entry ) {
    _entry_name  = entry_name;
    _device_type = device_type;
    _device_name = device_name;
    // A null phonebook path stays null rather than becoming a File, so getPhonebook returns null
    // when no phonebook was given.
    _phonebook   = ( null != phonebook ) ? new File( phonebook ) : null;
    _sub_entry   = sub_entry;
  }

  private final String _entry_name;
  private final String _device_type;
  private final String _device_name;
  private final File   _phonebook;
  private final int    _sub_entry;

  public String getEntryName() {
    return _entry_name;
  }

  public String getDeviceType() {
    return _device_type;
  }

  public String getDeviceName() {
    return _device_name;
  }

  public File getPhonebook() {
    return _phonebook;
  }

}
