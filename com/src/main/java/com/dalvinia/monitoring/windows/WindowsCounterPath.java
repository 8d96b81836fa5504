package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.List;

/**
 * This class represents a windows counter path name.
 *
 * An instance of this class is created to either crack a counters
 * path into features so that the features can be modified.  Those
 * modifications can then be resolved as a new counter path name.
 * One can also use an instance of this class to expand a wild card
 * path into multiple counter paths you can then let this class
 * crack or use a second instance to do so yourself.
 *
 */
public class WindowsCounterPath
implements Cloneable
{
  /** The counter path string was generated via WBEM counter path items. */
  public static final int PDH_PATH_WBEM_RESULT = 1;
  /** WBEM counter path items must be generated and used during PDH path expansion. */
  public static final int PDH_PATH_WBEM_INPUT = 2;
  /** The local machine's native PDH counter path parser will be used */
  public static final int PDH_PATH = 0;
  /** Don't expand counter names in wildcard PDH paths */
  public static final int PDH_NOEXPANDCOUNTERS = 1;
  /** Don't expand instance names in wildcard PDH paths */
  public static final int PDH_NOEXPANDINSTANCES = 2;

  /** The actual name behind the wild card symbol */
  public static final String WILDCARD_INSTANCE_NAME = "*";

  /**
   * Create an empty counter path so that path options can be set or so
   * that the path can then be used to generate all instances of the
   * associated counter.
   *
   */
  public WindowsCounterPath()
  {/* */}

  /**
   * Crack a windows counter path name
   *
   * @param path the path to crack
   *
   * @throws PdhException if the path isn't valid or an internal error occurs.
   * @throws IOException if cracking the path fails with an IOException.
   */
  public WindowsCounterPath( String path )
  throws PdhException, IOException
  {
    this.crack( path );
  }

  /**
   * Make a copy of this instance
   *
   * @see java.lang.Object#clone()
   */
  @Override
  public WindowsCounterPath clone()
  {
    try
    {
      // Shallow copy; all fields are strings or ints, so the copy shares no changeable state.
      return (WindowsCounterPath)super.clone();
    }
    catch ( CloneNotSupportedException ignore )
    {
      // Not reached, as this class implements Cloneable.
      throw new RuntimeException( ignore );
    }
  }

  /**
   * Compare all of the counter path element values of two counter paths
   *
   * @param a first path in comparison
   * @param b second path in comparison
   * @return boolean true on success, false otherwise
   *
   * @throws PdhException
   */
  static boolean arePathsEqual( WindowsCounterPath a, WindowsCounterPath b )
  throws PdhException
  {
    // True when exactly one side is null, so unequal; when both are null the identity check below
    // returns true.
    if ( a == null ^ b == null )
      return false;

    if ( a == b )
      return true;

    // Compares every cracked field, including the instance index, so paths that differ only by
    // index are unequal.
    return Utils.equal( a._host_name, b._host_name )
           && Utils.equal( a._object_name, b._object_name )
           && Utils.equal( a._counter_name, b._counter_name )
           && Utils.equal( a._parent_instance_name, b._parent_instance_name )
           && Utils.equal( a._instance_name, b._instance_name )
           && a._instance_index == b._instance_index;
  }

  /**
   * Crack a PDH counter path so that its fields can be compared or edited.
   *
   * @param path the counter path to crack
   *
   * @throws PdhException if the given path text is invalid
   */
  private native void crack( String path )
  throws PdhException, CodedSystemException;

  /**
   * Look up the name for the given counter index
   *
   * @param name
   * @param counter_index
   * @return String
   *
   * @throws PdhException
   * @throws CodedSystemException
   */
  static native String lookupName( String name, int counter_index )
  throws PdhException, CodedSystemException;

  /**
   * When a wildcard is encountered in the parent name, instance name, or index
   * of cracked path, then the path isn't a valid complete path and it can only
   * be resolved to a fully complete path if all of the parent and instance names
   * and instance index values are known.  Otherwise this exception is thrown.
   *
   * @param format_style one of the resolve*Path FLAG indicators.
   * @return String the path equivalent to the currently set values of this counter path.
   *
   * @throws PdhException if the path is considered invalid.
   */
  public native String resolveCounterPath( int format_style )
  throws PdhException, CodedSystemException;

  /**
   * Convert the elements in this entry into the PDH string representation
   *
   * @return String
   *
   * @throws PdhException
   */
  public String resolveCounterPath()
  throws PdhException, CodedSystemException
  {
    // May throw if wildcards remain in parent, instance or index fields.
    return this.resolveCounterPath( PDH_PATH );
  }

  /**
   * Query the PDH library for the perf identifier of the named counter or object
   *
   * @param name the item to lookup
   * @param target
   * @return int the item id
   *
   * @throws PdhException if the name is not found
   */
  public static native int rawLookupPerfIndex( String name, String target )
  throws PdhException, CodedSystemException;

  /**
   * Expand the given wild card counter path
   *
   * @param wild_card_path the path to expand
   * @param flags 0 means to expand both counters and instances
   * @return List<String>
   * @throws PdhException
   */
  public static native List<String> expandWildCardPath( String wild_card_path, int flags )
  throws PdhException, CodedSystemException;

  /**
   * Expand the source counters/instances
   *
   * @param flags 0 means to expand both counters and instances
   */
  public native List<String> expandWildCardPath( int cfg_flags, int flags )
  throws PdhException, CodedSystemException;

  /**
   * Uses the local native PDH parser format (PDH_PATH) for expansion.
   */
  public List<String> expandWildCardPath( int flags )
  throws PdhException, CodedSystemException
  {
    return this.expandWildCardPath( PDH_PATH, flags );
  }

  public void setHostName( String maybeLocal )
  {
    _host_name = maybeLocal;
  }

  public String getHostName()
  {
    return _host_name;
  }

  public void setObjectName( String objectName )
  {
    _object_name = objectName;
  }

  public void setObjectName( NlsLookupRule resolver, String objectName )
  throws PerformanceMonitorException
  {
    // A null name yields a null name with no error; only a non-null name that fails the lookup
    // throws.
    String localized = resolver.lookupNlsName( objectName );

    if ( localized == null && objectName != null )
      throw new PdhException( 0xC0000BB8, "No object for name " + objectName );

    this.setObjectName( localized );
  }

  public void setCounterName( String counterName )
  {
    _counter_name = counterName;
  }

  public void setCounterName( NlsLookupRule resolver, String counterName )
  throws PerformanceMonitorException
  {
    // Same rule as setObjectName: only a non-null name that fails the lookup throws.
    String localized = resolver.lookupNlsName( counterName );

    if ( localized == null && counterName != null )
      throw new PdhException( 0xC0000BB9, "No counter for name " + counterName );

    this.setCounterName( localized );
  }

  public void setParentInstanceName( String name )
  {
    _parent_instance_name = name;
  }

  /**
   * @return String null if no parent name, otherwise the free form text
   * parent name
   */
  public String getParentInstanceName()
  {
    return _parent_instance_name;
  }

  public void setInstanceIndex( int index )
  {
    _instance_index = index;
  }

  public void setInstanceName( String name )
  {
    _instance_name = name;
  }

  /**
   * @return String null if no instance name
   */
  public String getInstanceName()
  {
    return _instance_name;
  }

  private String _host_name = null;
  private String _object_name = null; // always free form
  private String _parent_instance_name = null; // always free form
  private String _instance_name = null; // always free form
  /**
   * -1 is the default; the native resolver decides how it is rendered.
   */
  private int _instance_index = -1; // unbounded index value
  private String _counter_name = null; // always free form
}
