/*
 * Keeps two kinds of automatic filter on each HTTP transaction in step with the load profile. For
 * each load profile entry it sets or clears a shared Host header filter from the entry's redirect
 * host. For each transaction it makes sure a content length filter is present only when some
 * filter rewrites the message body. It also adds, updates or removes the transaction's Host filter
 * to match the current redirect host. The browser step callbacks do nothing.
 */
package com.dalvinia.net.http;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.LoadProfileEnumerationListener;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.filter.DynamicContentLengthFilter;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserStepFacade;

public class DefaultFilterApplicator extends TestCaseEnumerationAdapter
                                     implements LoadProfileEnumerationListener {
    
    public DefaultFilterApplicator() {
        _content_length_filter.setTag( TAG );
    }
    
    public void loadProfile( LoadProfile p ) { }
    
    public void loadProfileEntry( LoadProfileEntry e ) {
        setRedirectHost( e.getRedirectHost());
    }
    
    /** Set the host to redirect request transactions.
     * 
     * @param hostname The host to redirect all transactions.
     */
    public void setRedirectHost(String hostname) {
        // Example: "h2" builds a filter that sets Host to h2, while null or "" clears the filter
        // so transactions lose their Host override.
        if ((hostname != null)  && (hostname.length() != 0)) {
            _host_filter = new HeaderValueConstantFilter( HeaderID.HOST, hostname, 
					  HttpFilter.PRIORITY_AUTOMATIC );
            _host_filter.setTag(TAG);
        } else {
            _host_filter = null;
        }
    }

    public void transaction( HttpTransaction t, int index ) {
        // Host filter already present on the transaction, if any.
        HeaderValueConstantFilter my_host_filter = null;
        
        HttpFilterList targetList = t.getFilters();
        
        boolean  bodyFilter = false;
        DynamicContentLengthFilter myContentLengthFilter = null;
            
        // Find the existing host and content length filters.
        for ( int k=0; k < targetList.size(); k++ ) {
            HttpFilter      filter = targetList.getFilter( k );
            
            if (filter instanceof HeaderValueConstantFilter) {
                HeaderValueConstantFilter headerValueFilter = (HeaderValueConstantFilter)filter;
                if (headerValueFilter.getHeaderID().equals(HeaderID.HOST)) {
                    my_host_filter = (HeaderValueConstantFilter)filter;
                }
            } else if ( filter instanceof DynamicContentLengthFilter) {
                myContentLengthFilter = (DynamicContentLengthFilter)filter;
            }

            // Check to see if we have any body filters on this transaction, so that
            // the appropriate ContentLengthFilter can be added.
            //
            if (filter.getMessageSegment() == HttpFilter.SEGMENT_BODY) {
                bodyFilter = true;
            }
        }

        // Remove an untagged content length filter.
        //
        if ( myContentLengthFilter != null && myContentLengthFilter.getTag() == null) {
            // Only untagged content length filters are dropped; a tagged one, such as the shared
            // filter added below, is kept.
            targetList.removeFilter( myContentLengthFilter );
            myContentLengthFilter = null;
        }

        // Add the ContentLengthFilter when the body is filtered.
        if (bodyFilter && myContentLengthFilter == null) {
            // The shared filter carries TAG, so a later pass keeps it instead of removing it as
            // untagged.
            targetList.addFilter(_content_length_filter);
        }

        // Remove the content length filter when the body is not filtered.
        if (!bodyFilter && myContentLengthFilter != null) {
            targetList.removeFilter(myContentLengthFilter);
        }

	// Example: with the redirect host set to h2 and an existing Host filter for h1, the last
	// branch rewrites that filter's value to h2 instead of adding a second one.
	if ((my_host_filter == null) && (_host_filter != null)) {
	    targetList.addFilter(_host_filter);
	} else if (_host_filter == null) {
	    targetList.removeFilter(my_host_filter);
	} else {
	    my_host_filter.setValue(_host_filter.getValue());
	}
    }
    
    HeaderValueConstantFilter _host_filter = null;
    
    DynamicContentLengthFilter _content_length_filter 
            = new DynamicContentLengthFilter ();
    
    public static boolean _debug_apply = DebugProperties.getDebugState( "DefaultFilterApplicator.apply" );

    public static final String TAG = "DefaultFilterApplicator";
    public void browserStep(BrowserStepFacade facade) {
    }
    public void browserTestCase(SteppedTestcase testCase) {
    }
}
