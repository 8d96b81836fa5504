package com.dalvinia.monitoring.windows;

import com.aldelix.util.DebugProperties;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * An instance of this interface is used to expand counter paths which contain
 * expandable items and wildcards.
 *
 */
public interface WindowsCounterPathResolver
{
  /** Resolver used to leave path unexpanded */
  public static final WindowsCounterPathResolver DEFINED_PATH_RESOLVER
    = new WindowsCounterPathResolver()
      {
        // Returns exactly one path, the fields as set, with no wildcard expansion.
        @Override
        public List<String> resolvePaths(WindowsCounterPath wild)
        throws PdhException, IOException
        {
          return Collections.singletonList(wild.resolveCounterPath());
        }
      };

  /**
   * Read once when the interface loads; implementers such as SelectInstanceResolver use it to log
   * the path choice.
   */
  public static final boolean DEBUG_RESOLVE = DebugProperties.getDebugState( "WindowsCounterPathResolver.resolve" );

  /**
   * Converts a possible wildcard containing path into a list of specific paths;
   * the resolver can determine missing path attributes by updating wild with
   * values from the target host.
   *
   * @param wild the possibly incomplete windows counter path
   *
   * @return a list of resolved paths
   *
   * @throws PerformanceMonitorException
   * @throws IOException
   */
  public List<String> resolvePaths(WindowsCounterPath wild)
  throws PerformanceMonitorException, IOException;
}
