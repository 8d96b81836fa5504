/*
 * Describes one phonebook entry by name, flags and phonebook location, all set by the private
 * constructor and read through getters. isPublic interprets the flags.
 */
package com.dalvinia.windows.ras;

import java.io.File;

public class RasEntryName {

  // <editor-fold defaultstate="collapsed" desc="Constants">
  /**
   * RASENTRYNAME.dwFlags
   */
  private static final int REN_User        = 0x0;
  /**
   * Entry is public
   */
  private static final int REN_AllUsers    = 0x1;
// </editor-fold>

  private final String _entry_name;
  private final File   _phonebook_path;
  private final int    _flags;

  private RasEntryName( String entry_name, int flags, String phonebook ) {
    _entry_name = entry_name;
    _flags = flags;
    // A null phonebook stays null, so getPhonebook can return null.
    _phonebook_path = ( null != phonebook ) ? new File( phonebook ) : null;
  }

// <editor-fold defaultstate="collapsed" desc="Getters">
  public String getName() {
    return _entry_name;
  }

  public File getPhonebook() {
    return _phonebook_path;
  }

  public Boolean isPublic() {
    // Matches the whole flags value, not single bits. A value of 0 gives FALSE and 1 gives TRUE;
    // any other value, such as 3, gives null, so callers must handle a null result.
    switch( _flags ) {
      case REN_User:
        return Boolean.FALSE;

      case REN_AllUsers:
        return Boolean.TRUE;

      default:
        return null;
    }
  }
// </editor-fold>

}
