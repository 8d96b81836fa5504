/*
 * Walks a test case and replaces each transaction's header filter with a new one. The filter
 * carries the test case name, the title of the current page, the transaction's title and the
 * source of the virtual user name. webPage records the page, so the transaction calls that follow
 * it can use that page's title.
 */
package com.aldelix.trainer.command;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.AddDynatraceHeaderFilter;
import com.dalvinia.trainer.playback.datasource.VUStateDataSource;

public class AddDynatraceHeadersCommand
  extends TestcaseTraversalCommand
{
    // Source of the virtual user name placed into the headers.
    private VUStateDataSource _username_source;
    
    private WebPage _current_page;

    public AddDynatraceHeadersCommand(HTTPTestCase httptc, VUStateDataSource source)
    {
        super("Add Dynatrace Headers", httptc);
        _username_source = source;
    }
    
    protected void doUndo()
    {
    }

    public void webPage(WebPage page, int index)
            throws RuntimeException
    {
        // Kept only for the title lookup in the transaction calls that follow.
        _current_page = page;
    }
    
    public void transaction(HttpTransaction transaction, int index)
            throws RuntimeException
    {
        // Check to see if we've already got the filter.
        AddDynatraceHeaderFilter filter = transaction.getFilters().findDynatraceHeaderFilter();
        // An existing filter is removed first, so running this again leaves one filter per
        // transaction instead of adding a second.
        if (filter != null) transaction.getFilters().removeFilter(filter);

        // Title of the page the transaction belongs to.
        String title = _testcase.getTitle(_current_page);

        // The filter is built again each time, so it picks up the current test case name and
        // titles.
        filter = new AddDynatraceHeaderFilter(_testcase.getName(),
                                              title,
                                              _testcase.getTitle(transaction),
                                              _username_source);

        transaction.getFilters().addFilter(filter);
    }
}
