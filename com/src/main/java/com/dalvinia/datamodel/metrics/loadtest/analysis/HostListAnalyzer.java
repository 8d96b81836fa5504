/*
 * Enumeration visitor that collects the host of each transaction in the load profile into a map
 * keyed by lowercase name; a later spelling of the same name replaces the earlier one.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

import java.util.HashMap;

class HostListAnalyzer extends LoadProfileEnumerationAdapter
{
    public void transaction(HttpTransaction txn, int index)
    {
        String host = HostAnalysisFacade.getHost(txn);
        // Transactions with no resolvable host are skipped.
        if(host!=null)
        {
            _hosts.put(host.toLowerCase(), host);
        }
    }

    public HashMap<String,String> _hosts = new HashMap<String,String>();
}
