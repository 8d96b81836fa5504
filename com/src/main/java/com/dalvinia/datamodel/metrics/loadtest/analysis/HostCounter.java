/*
 * Load profile visitor that counts, for one host name, the testcases, pages and transactions aimed
 * at that host. The per-entry flags and the per-testcase marker only work if the enumerator calls
 * loadProfileEntry and testCase before the items under them.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationAdapter;
import com.dalvinia.net.http.HttpTransaction;

class HostCounter extends LoadProfileEnumerationAdapter
{
    public HostCounter( String hostname )
    {
        // Lowercased once so it can be compared with equals against the lowercased redirect host.
        _hostname = hostname.toLowerCase();
    }

    public void loadProfileEntry(LoadProfileEntry entry)
    {
        // Flags are reset per entry: a redirect host equal to this host counts everything in the
        // entry, a different redirect host counts nothing, and no redirect host means each
        // transaction or page is checked on its own.
        _count_none = false;
        _count_all = false;
        String redirect_host = entry.getRedirectHost();
        if (redirect_host!=null)
        {
            redirect_host = redirect_host.toLowerCase();
            if (_hostname.equals(redirect_host))
            {
                _count_all = true;
            }
            else
            {
                _count_none = true;
            }
        }
    }
    
    public void testCase(HTTPTestCase tc, int index)
    {
        if (_count_none)
        {
            return;
        }

        if (_count_all)
        {
           // In count-all mode every testcase is counted here, and transactions leave _testcases
           // alone.
           ++_testcases;
           return;
        }

        // Cleared so that only the first matching transaction of this testcase counts it.
        _testcase_incremented = false;
    }

    public void transaction(HttpTransaction download, int index)
    {
        if (_count_none)
        {
            return;
        }
        
        if (_count_all)
        {
           ++_urls;
           return;
        }

        String hostname = HostAnalysisFacade.getHost(download);
        if (_hostname.equalsIgnoreCase(hostname))
        {
            ++_urls;
            // For example, a testcase with three transactions to this host adds 3 to _urls and 1
            // to _testcases.
            if (!_testcase_incremented)
            {
                _testcase_incremented = true;
                ++_testcases;
            }
        }
    }

    public void webPage(WebPage page, int index)
    {
        if (_count_none)
        {
            return;
        }

        if (_count_all)
        {
           ++_pages;
           return;
        }

        // A page belongs to the host of the transaction that findPageTransaction picks, not to the
        // hosts of its other transactions.
        HttpTransaction download = page.getTransaction(page.findPageTransaction());
        String hostname = HostAnalysisFacade.getHost(download);

        if (_hostname.equalsIgnoreCase(hostname))
        {
            ++_pages;
        }
    }

    boolean _count_none;
    boolean _count_all;
    String _hostname;
    int _testcases;
    boolean _testcase_incremented;
    int _pages;
    int _urls;
}
