package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * This class is used in cases where only a single counter must be selected.
 * First by looking for a matching name, then if none is found, use an instance
 * index.
 *
 */
class SelectInstanceResolver
implements WindowsCounterPathResolver
{
  /** Select the first instance of the counter, if a name match is not found. */
  public static final int FIRST_INSTANCE_INDEX = 0;
  /** Select the last instance of the counter, if a name match is not found. */
  public static final int LAST_INSTANCE_INDEX = -1;
  /** No instance will be selected if there isn't a name match. */
  public static final int BY_NAME_ONLY = Integer.MAX_VALUE;

  /**
   * A null instance_name skips name matching and uses instance_index at once.
   */
  public SelectInstanceResolver( String instance_name, int instance_index )
  {
    _instance_name_hint = instance_name;
    _index_hint = instance_index;
  }

  /**
   * @see WindowsCounterPathResolver#resolvePaths(WindowsCounterPath)
   */
  @Override
  public List<String> resolvePaths(WindowsCounterPath wild )
  throws PerformanceMonitorException, IOException
  {
    // Overwrites the caller's instance name with the wildcard, so the caller's path object is left
    // changed after this call.
    wild.setInstanceName( "*" );
    List<String> all_paths = wild.expandWildCardPath( WindowsCounterPath.PDH_NOEXPANDCOUNTERS );
    List<String> use_paths;

    // While we'd eventually shake out to an empty list anyway, short-cut
    // while we can
    if ( all_paths.isEmpty() )
      use_paths = all_paths;
    else
    {
      int index = this.locateInstance( wild, all_paths );

      // An index outside 0..size-1 selects nothing; BY_NAME_ONLY (Integer.MAX_VALUE) always lands
      // here, as does a negative hint larger than the list, e.g. -5 on 3 paths gives -2.
      if ( Utils.checkBoundries( 0, index, all_paths.size() - 1 ) )
        use_paths = all_paths.subList( index, index + 1 );
      else
        use_paths = Collections.emptyList();
    }

    if ( DEBUG_RESOLVE )
      Debug.log.out( "SelectInstanceResolver.resolvePaths - selected path(s): " + use_paths + " from available paths: " + all_paths );

    return use_paths;
  }

  /**
   * Returns an index that may be out of range for all_paths; callers must bound-check it. May
   * change the instance name on wpc.
   */
  public int locateInstance( WindowsCounterPath wpc, List<String> all_paths )
  throws PerformanceMonitorException, IOException
  {
    if ( _instance_name_hint != null )
    {
      // Expand the path with the hinted instance name so that the resulting
      // paths can be matched against the full list of paths
      wpc.setInstanceName( _instance_name_hint );

      // Expanding with both no-expand flags yields the hinted name in the same textual form as
      // all_paths, so indexOf can compare plain strings.
      for ( String each_path : wpc.expandWildCardPath( WindowsCounterPath.PDH_NOEXPANDCOUNTERS | WindowsCounterPath.PDH_NOEXPANDINSTANCES ) )
      {
        int hit = all_paths.indexOf( each_path );

        if ( hit >= 0 )
        {
          if ( DEBUG_RESOLVE )
            Debug.log.out( "SelectInstanceResolver - found instance of " + each_path + " at index " + hit );

          // The first expanded form found in the full list wins; later forms are not checked.
          return hit;
        }
      }

      if ( DEBUG_RESOLVE )
        Debug.log.out( "SelectInstanceResolver - no match for counter " + wpc.resolveCounterPath() + ", will use alternate index" );
    }

    // Reached when there is no name hint or no name match.
    int perf_index = _index_hint;

    // Negative indexes count back from the end of the list
    if ( perf_index < 0 )
      perf_index = all_paths.size() + perf_index;

    if ( DEBUG_RESOLVE )
      Debug.log.out( "SelectInstanceResolver - using counter at index " + perf_index );

    return perf_index;
  }

  private final int _index_hint;
  private final String _instance_name_hint;
}
