/*
 * Resolves a counter path to every instance by setting its instance name to the "*" wildcard and
 * letting PDH expand it. Counter names are not expanded. INSTANCE is a shared instance that keeps
 * no state of its own.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.List;

public class AllInstancesResolver implements WindowsCounterPathResolver
{
    public List<String> resolvePaths(WindowsCounterPath original_path) throws PerformanceMonitorException, IOException
    {
        // Changes the caller's path object, so its instance name stays "*" after this returns.
        original_path.setInstanceName("*");
        return original_path.expandWildCardPath(WindowsCounterPath.PDH_NOEXPANDCOUNTERS);
    }
    
    public static final AllInstancesResolver INSTANCE = new AllInstancesResolver();

}
