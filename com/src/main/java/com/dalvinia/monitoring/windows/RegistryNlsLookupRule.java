/*
 * Maps English performance counter names to a host's local names through the Windows registry.
 * suggestRuleFor first checks the Perflib language subkeys. If only the English "009" key exists,
 * it returns the identity rule. Otherwise it returns this object. A lookup reads the English
 * "Counter" list, where each name follows its numeric index, and asks PDH for the localized name
 * of that index. The list is held through a soft reference, and the registry is read again if
 * memory pressure clears it.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.CodedSystemException;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;

class RegistryNlsLookupRule extends NlsLookupRule
{
    private final String _hostname;
    /**
     * A soft reference, so the possibly large name list can be reclaimed and reloaded on demand.
     */
    private Reference<List<String>> _english_names;
    
    private RegistryNlsLookupRule(String hostname)
    {
        this._hostname = hostname;
    }
    
    /**
     * A null host name means the local machine.
     */
    static NlsLookupRule suggestRuleFor(String hostname) throws IOException
    {
        try
        {
            return new RegistryNlsLookupRule(hostname).suggestRule();
        }
        catch (NoSuchElementException ex)
        {
            // thrown if machine registry structure is inconsistent/unrecognized;
            //  abstracts the caller from needing to know about it
            return ENGLISH_NAMING_RULE;
        }
    }
    
    private NlsLookupRule suggestRule() throws IOException, NoSuchElementException
    {
        RegistryKey machine_key = connectRoot(RegistryRoot.HKEY_LOCAL_MACHINE);
        RegistryKey perflib_key = machine_key.openSubKey(WIN2K_PERFLIB_KEY, RegistryKey.KEY_ENUMERATE_SUB_KEYS);
        // Each key is closed once its data has been read, and before the next key is used.
        machine_key.close();
        SortedSet<String> locale_keys = perflib_key.getAvailableSubKeys();
        perflib_key.close();
        
        // if only the 009 (english) language ID is present, english names can be used directly
        if (Collections.singleton(ENGLISH_LANG_ID).equals(locale_keys) )
        {
            return ENGLISH_NAMING_RULE;
        }
        else
            return this;  // other languages are present, so names have to be translated
    }

    @Override
    public String lookupNlsName(String english_name) throws PerformanceMonitorException
    {
        try
        {
            List<String> name_values = getEnglishNames();
            int counter_name_index = name_values.indexOf(english_name);
            if (counter_name_index <= 0)  // not found, or no preceding index entry
                return null;
            // The list alternates index and name. For example, in ["2","System","4","Memory"],
            // "Memory" is at position 3, so index "4" is parsed and its local name is looked up.
            int counter_index = Integer.parseInt( name_values.get(counter_name_index-1) );
            return WindowsCounterPath.lookupName(_hostname, counter_index);
        }
        catch (PerformanceMonitorException ex)
        {
            // Rethrown unchanged so it is not wrapped a second time by the general catch below.
            throw ex;
        }
        catch (Exception ex)
        {
            // Wraps other failures, such as a non-numeric index entry or registry errors, in
            // PerformanceMonitorException.
            throw new PerformanceMonitorException(ex);
        }
    }
    
    /**
     * Synchronized, so concurrent lookups share one load instead of racing to fill the cache.
     */
    private synchronized List<String> getEnglishNames() throws IOException, NoSuchElementException
    {
        List<String> result = null;
        if (_english_names != null)
        {
            result = _english_names.get();
        }
        if (result == null)
        {
            try
            {
                // The performance-text root is tried first. If it raises CodedSystemException, the
                // names are read from the Perflib\009 key instead.
                RegistryKey performance_text = connectRoot( RegistryRoot.HKEY_PERFORMANCE_TEXT );
                result = loadCounterNames(performance_text);
            }
            catch (CodedSystemException ex)
            {
                RegistryKey machine_key = connectRoot( RegistryRoot.HKEY_LOCAL_MACHINE );
                RegistryKey english_key = machine_key.openSubKey(WIN2K_PERFLIB_KEY+"\\"+ENGLISH_LANG_ID, RegistryKey.KEY_QUERY_VALUE);
                machine_key.close();
                result = loadCounterNames(english_key);
            }
        }
        return result;
    }
    
    
    /**
     * Closes the key it is given and replaces the cached soft reference with the new list.
     */
    private synchronized List<String> loadCounterNames(RegistryKey parent_key) throws IOException, NoSuchElementException
    {

        ArrayList<String> counter_names = parent_key.getMultiStringValue(REGISTRY_COUNTER_PARAMETER);
        parent_key.close();
        
        _english_names = new SoftReference<List<String>>(counter_names);
        return counter_names;
    }
    
    /**
     * For the local machine the root key is used directly. For a named host it is connected
     * through the remote registry.
     */
    private RegistryKey connectRoot(RegistryRoot root) throws IOException
    {
        RegistryKey selected = root;
        if (_hostname != null)
        {
            selected = root.connectRemoteKey(_hostname);
        }
        return selected;
    }

    private static final String WIN2K_PERFLIB_KEY = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\Perflib";
    /**
     * The Perflib subkey name for English.
     */
    private static final String ENGLISH_LANG_ID = "009";
    
    private static final String REGISTRY_COUNTER_PARAMETER = "Counter"; // this string is the MSFT constant/param name
}
