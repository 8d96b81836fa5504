/*
 * Resolves a counter path to a fixed list of instance names, one full path per name, in the order
 * they were given.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class InstanceSubsetResolver implements WindowsCounterPathResolver
{
    private final String[] _instances;
    
    public InstanceSubsetResolver(String ... subset)
    {
        // Fails at construction, not later during resolution. An empty array is allowed and gives
        // an empty result.
        if (subset == null)
            throw new NullPointerException();
        
        this._instances = subset;
    }
    
    public List<String> resolvePaths(WindowsCounterPath original_path) throws PerformanceMonitorException, IOException
    {
        List<String> result = new ArrayList<String>(_instances.length);
        
        for (String instance_name : _instances)
        {
            // Reuses the caller's path object, so afterwards it holds the last instance name. If a
            // name repeats, the result gets a duplicate path.
            original_path.setInstanceName(instance_name);
            result.add(original_path.resolveCounterPath());
        }
        return result;
    }

}
