package com.dalvinia.windows.registry;

import com.dalvinia.windows.WindowsHandle;

import java.io.Closeable;
import java.io.File;
import java.io.Flushable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Open registry key.
 * <p>
 * This type corresponds to HKEY. Creating instances of this type is the
 * responsibility of {@link RegistryRoot}. Instances of this class should only
 * be closed by the code that originally created it's reference.
 */
public class RegistryKey
  extends WindowsHandle
  implements Closeable, Flushable
{

// <editor-fold defaultstate="collapsed" desc="KEY_* Registry Access Flags">
/**
 * Flags for the access mask on opening or creating a key.
 */

  /**
   * Required to query the values of a registry key.
   */
  public static final int KEY_QUERY_VALUE         = 0x0001;
  /**
   * Required to create, delete or set a registry value.
   */
  public static final int KEY_SET_VALUE           = 0x0002;
  /**
   * Required to create a subkey of a registry key.
   */
  public static final int KEY_CREATE_SUB_KEY      = 0x0004;
  /**
   * Required to enumerate the subkeys of a registry key.
   */
  public static final int KEY_ENUMERATE_SUB_KEYS  = 0x0008;
  /**
   * Required to request change notifications for a registry key or for subkeys of a registry key.
   */
  public static final int KEY_NOTIFY              = 0x0010;
  /**
   * Indicates that an application on 64-bit Windows should operate on the 32-bit registry
   * view.
   */
  public static final int KEY_WOW64_32KEY         = 0x0200;
  /**
   * Indicates that an application on 64-bit Windows should operate on the 64-bit registry
   * view.
   */
  public static final int KEY_WOW64_64KEY         = 0x0100;
  /**
   * Full access mask for a key.
   */
  public static final int KEY_ALL_ACCESS          = 0x000F003F;
// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="REG_ * Value Types">
/**
 * Types for registry key values.
 */

  /**
   * No value type
   */
  public static final int REG_NONE                      =     0;
  /**
   * Unicode null terminated string
   */
  public static final int REG_SZ                        =     1;
  /**
   * Unicode null terminated string
   * (with environment variable references)
   */
  public static final int REG_EXPAND_SZ                 =     2;
  /**
   * Free-form binary
   */
  public static final int REG_BINARY                    =     3;
  /**
   * 32-bit number
   */
  public static final int REG_DWORD                     =     4;
  /**
   * 32-bit number
   */
  public static final int REG_DWORD_LITTLE_ENDIAN       =     4;
  /**
   * 32-bit number
   */
  public static final int REG_DWORD_BIG_ENDIAN          =     5;
  /**
   * Symbolic Link (unicode)
   */
  public static final int REG_LINK                      =     6;
  /**
   * Multiple Unicode strings
   */
  public static final int REG_MULTI_SZ                  =     7;
  /**
   * Resource list in the resource map
   */
  public static final int REG_RESOURCE_LIST             =     8;
  /**
   * Resource list in the hardware description
   */
  public static final int REG_FULL_RESOURCE_DESCRIPTOR  =     9;
  /**
   * NUM_KNOWN_TYPES is one more than the highest type code, 11.
   */
  public static final int REG_RESOURCE_REQUIREMENTS_LIST =    10;
  /**
   * 64-bit number
   */
  public static final int REG_QWORD                     =    11;
  /**
   * 64-bit number
   */
  public static final int REG_QWORD_LITTLE_ENDIAN       =    11;

  /**
   * Type codes 0 to 11 are known; REG_DWORD and REG_QWORD share codes with their little-endian
   * aliases.
   */
  static final int NUM_KNOWN_TYPES = 12;
// </editor-fold>

  RegistryKey( long handle ) {
    // Owns a native handle. Every native method is synchronized so that calls on one key do not
    // interleave.
    super( handle );
  } // RegistryKey

  @Override
  public synchronized native void close()
    throws IOException;

  @Override
  public synchronized native void flush()
    throws IOException;

  public synchronized native int getNumberValues()
    throws IOException;

// <editor-fold defaultstate="collapsed" desc="String Values">
  public synchronized native String getStringValue( String name )
    throws IOException, NoSuchElementException;

  public synchronized native void setStringValue( String name, String value )
    throws IOException;

  public synchronized native String getExpandableStringValue( String name )
    throws IOException, NoSuchElementException;

  public synchronized native void setExpandableStringValue( String name, String value )
    throws IOException;

  /**
   * Expands string values that may reference expandable environment variables.
   * @param name Name of the value.
   * @return Fully-resolved string value.
   * @throws IOException On error reading from the registry.
   * @throws NoSuchElementException If the named value was not found.
   */
  public synchronized native String resolveStringValue( String name )
    throws IOException, NoSuchElementException;

  public ArrayList< String > getMultiStringValue( String name )
    throws IOException, NoSuchElementException
  {
    // A new list is returned on each call; items keep the stored order.
    final ArrayList< String > values = new ArrayList();
    addMultiStringValuesTo( name, values );
    return values;
  }

  public synchronized native boolean addMultiStringValuesTo( String name, Collection< ? super String > values )
    throws IOException, NoSuchElementException;

  public void setMultiStringValue( String name, Iterable< String > values )
    throws IOException
  {
    // The values are taken from the iterator only once.
    setMultiStringValue( name, values.iterator() );
  }

  public synchronized native void setMultiStringValue( String name, Iterator< String > values )
    throws IOException;

  /**
   * Despite the parameter name, the first argument names the value in this overload.
   */
  public synchronized native void setMultiStringValue( String key_path, String... values )
    throws IOException;

// </editor-fold>

// <editor-fold defaultstate="collapsed" desc="Numeric Values">

  public synchronized native long getLongValue( String name )
    throws IOException, NoSuchElementException;

  public synchronized native void setLongValue( String name, long value )
    throws IOException;

  public synchronized native int getIntValue( String name )
    throws IOException, NoSuchElementException;

  public synchronized native void setIntValue( String name, int value )
    throws IOException;

// </editor-fold>

  public synchronized native byte[] getBinaryValue( String name )
    throws IOException, NoSuchElementException;

  public synchronized native void setBinaryValue( String name, byte[] value )
    throws IOException;

 /**
  * Deletes the named value
  * @param name Name of the value to delete
  * @return False if the named value did not exist to begin with
  * @throws IOException On registry access error
 */
 public synchronized native boolean deleteValue( String name )
    throws IOException;

  public SortedMap<String, Integer> getAvailableValues()
    throws IOException
  {
    // Maps each value name to its REG_* type code, sorted by name.
    final SortedMap<String, Integer> values = new TreeMap<>();
    addAvailableValues( values );
    return values;
  }

  public synchronized native void addAvailableValues( Map< ? super String, ? super Integer> values )
    throws IOException;

  public SortedSet<String> getAvailableSubKeys()
    throws IOException
  {
    final SortedSet<String> sub_keys = new TreeSet<>();
    addAvailableSubKeys( sub_keys );
    return sub_keys;
  }

  public synchronized native boolean addAvailableSubKeys( Collection< ? super String> sub_keys )
    throws IOException;

  public synchronized native int getNumberSubKeys()
    throws IOException;

  public synchronized native RegistryKey openSubKey( String name, int access )
    throws IOException, NoSuchElementException;

  public synchronized native RegistryKey createAndGetSubKey( String key_path, boolean is_volatile, int access )
    throws IOException;

  public synchronized native boolean deleteSubKey( String key_path )
    throws IOException;

  public synchronized native long getLastWriteTime()
    throws IOException;

  /**
   * Saves this key to a file.
   * @param file File to write registry data to
   * @throws IOException If registry key could not be written. This can happen because
   *                     the file does not exist, the file cannot be accessed (locked) or
   *                     a problem with file permissions.
   */
  public void saveTo( File file )
    throws IOException
  {
    // An absolute path is passed so the native side does not depend on the working directory.
    saveToFile( file.getAbsolutePath() );
  }

  private native void saveToFile( String file )
    throws IOException;

}
