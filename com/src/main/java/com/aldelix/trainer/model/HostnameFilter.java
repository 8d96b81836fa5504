package com.aldelix.trainer.model;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.util.FilteredList;
import com.dalvinia.net.http.HttpTransaction;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * This class implements a filter that hides all web pages and http 
 * transactions that are marked as filtered by hostname. Wrapped objects
 * are judged by the object they wrap.
 */
public class HostnameFilter 
    implements FilteredList.Filter
{
    
    public boolean getVisibility(Object valueFromList)
    {
        if (valueFromList instanceof WebPage)
        {
            WebPage webPage = (WebPage)valueFromList;
            return !webPage.getFilteredByHostname();
        }
        else if (valueFromList instanceof HttpTransaction)
        {
            HttpTransaction txn = (HttpTransaction)valueFromList;
            return !txn.getFilteredByHostname();
        }
        else if (valueFromList instanceof CompositeWrapper)
        {
            CompositeWrapper wrapper = (CompositeWrapper)valueFromList;
            // A wrapper is visible exactly when the object it wraps is visible. Nested wrappers
            // recurse until a page or a transaction is reached.
            return getVisibility(wrapper.getWrappedObject());
        }
        // Anything that is not a page, a transaction or a wrapper is hidden, and so is null.
        return false;
    }
    
    private Map<Object, Boolean> _visibility = new IdentityHashMap<Object, Boolean>();
}
