/*
 * Chooses how English performance counter names become the names Windows uses on a given host.
 * Remote hosts get a new rule from the registry on each call. The local machine's rule is found
 * once and cached. If reading the registry is denied, the local rule falls back to returning
 * English names unchanged.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.io.IOException;

abstract class NlsLookupRule
{
    protected abstract String lookupNlsName(String english_name) throws PerformanceMonitorException;
    
    /**
     * A non-null host always gets a new rule and is never cached. A null host means the local
     * machine.
     */
    public static NlsLookupRule getRule(String host_of_counter) throws IOException
    {
        if (host_of_counter != null)
        {
            return RegistryNlsLookupRule.suggestRuleFor(host_of_counter);
        }
        else
        {
            return getLocalRule();
        }
    }
    
    /**
     * Synchronized so that concurrent first calls share one registry lookup and one cached result.
     * A failed lookup that is not access-denied leaves the cache empty, so a later call tries
     * again.
     */
    private static synchronized NlsLookupRule getLocalRule() throws IOException
    {
        if (LOCAL_RULE != null)
            return LOCAL_RULE;
        try
        {
            LOCAL_RULE = RegistryNlsLookupRule.suggestRuleFor(null);
        }
        catch (CodedSystemException ex)
        {
            if (ex.ERROR_CODE == 5) // access denied
            {
                Debug.log.out("Unable to lookup correct name table for Windows performance counters, assuming english", ex);
                LOCAL_RULE = ENGLISH_NAMING_RULE;
            }
            else
                throw ex;
        }
        
        return LOCAL_RULE;
    }

    /**
     * Guarded by the class lock of getLocalRule and set at most once, either to the registry
     * result or to the English rule.
     */
    private static NlsLookupRule LOCAL_RULE = null;
    
    
    /**
     * Identity mapping, used when only English names exist or the registry cannot be read.
     */
    public static final NlsLookupRule ENGLISH_NAMING_RULE = new NlsLookupRule() {
        @Override
        public String lookupNlsName(String english_name)
        {
            return english_name;
        }
    };
}
