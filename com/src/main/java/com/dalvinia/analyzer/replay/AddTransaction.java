/*
 * Inserts a transaction into a page immediately after a given predecessor transaction.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

class AddTransaction extends TestcaseUpdate
{

    private final HttpTransaction _toadd;
    private final HttpTransaction _after;

    /**
     * Construct a command that adds the transaction directly after
     * the specified predecessor, or at the start of the page if there is none.
     */
    AddTransaction (WebPage page, HttpTransaction toadd, HttpTransaction after)
    {
        super (page);
        _toadd = toadd;
        _after = after;
    }

    public void update (HTTPTestCase testcase)
    {
        // With no predecessor, index stays -1, so the insert position index + 1 is 0, the start of
        // the page.
        int index = -1;

        if (_after != null)
        {
            index = _page.findTransaction (_after);
            // A negative index is only logged; the insert below still goes ahead at index + 1.
            if (index < 0)
                Debug.log.out ("VUTestcaseBuilder$AddTransaction - missing predecessor?"
                    + "\n\tWas supposed to add: " +
                    _toadd.getRequest().getFullURL (_toadd.isSecure()) +
                    "\n\tafter: " + _after.getRequest().getFullURL (_after.isSecure()));
        }

        _page.add (new CompositeWrapper (_toadd), index + 1);
    }

}
