/*
 * Resolves a counter path to all instances except one. It expands the "*" wildcard through PDH,
 * then removes the single instance picked by a SelectInstanceResolver. The factory builds such a
 * resolver that leaves out the loopback network interface. If the loopback cannot be identified,
 * the factory returns the all-instances resolver instead.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.util.Utils;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.List;

class OmitInstanceResolver implements WindowsCounterPathResolver
{
    private final SelectInstanceResolver _omission;
    
    public OmitInstanceResolver(SelectInstanceResolver omission_resolver)
    {
        this._omission = omission_resolver;
    }

    public List<String> resolvePaths(WindowsCounterPath original_path) throws PerformanceMonitorException, IOException
    {
        // Changes the caller's path object, and locateInstance then sees it with the wildcard
        // instance name.
        original_path.setInstanceName("*");
        List<String> candidates = original_path.expandWildCardPath( WindowsCounterPath.PDH_NOEXPANDCOUNTERS );
        // With no candidates there is nothing to omit, so locateInstance is not called.
        if (!candidates.isEmpty())
        {
            // The result is used as a list index. The entry is removed only when
            // Utils.checkBoundries accepts it against 0 and the last index, so any other value
            // keeps every candidate.
            int omitted = _omission.locateInstance(original_path, candidates);
            if ( Utils.checkBoundries(0, omitted, candidates.size()-1) )
            {
                if (DEBUG_RESOLVE)
                {
                    Debug.log.out("OmitInstanceResolver - ignoring counter: "+candidates.get(omitted));
                }
                // Removes by int position, not by value, and takes out exactly one entry.
                candidates.remove(omitted);
            }
        }
        return candidates;
    }

    
    /**
     * Constructs an OmitInstanceResolver that will choose all instances of counters 
     *  not applicable to the loopback interface.
     */
    public static WindowsCounterPathResolver getNetworkInterfaceResolver()
    {
        try
        {
            // Java names the loopback "lo". Its display name is what gets matched against the PDH
            // instance names.
            NetworkInterface lo_inet = NetworkInterface.getByName("lo");
            if (lo_inet != null)
            {
                String win_lo = lo_inet.getDisplayName();
                if (win_lo != null)
                {
                    return new OmitInstanceResolver(new SelectInstanceResolver(win_lo, Integer.MAX_VALUE));
                }
                else
                {
                    Debug.log.out("OmitInstanceResolver: unable to determine name of loopback interface "+lo_inet);
                }
            }
            else
            {
                Debug.log.out("OmitInstanceResolver: unable to locate loopback interface");
            }
        }
        catch (SocketException ex)
        {
            Debug.log.out("WindowsOmitInstanceResolver: unable to determine name of local loopback interface", ex);
        }
        // Each failure above is only logged, so the caller still gets a working resolver, one that
        // includes the loopback.
        return AllInstancesResolver.INSTANCE;
    }
}
