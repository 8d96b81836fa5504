/*
 * Swaps an old transaction in a page for its fresh counterpart while keeping its position.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.model.CompositeWrapper;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

class ReplaceTransaction extends TestcaseUpdate
{

    private final HttpTransaction _freshtxn;
    private final HttpTransaction _oldtxn;

    /**
     * Construct a command that replaces the old transaction with the
     * fresh variant of the transaction
     */
    ReplaceTransaction (WebPage page, HttpTransaction fresh, HttpTransaction old)
    {
        super (page);
        _freshtxn = fresh;
        _oldtxn = old;
    }

    @Override
    public void update (HTTPTestCase testcase)
    {
        int index = _page.findTransaction (_oldtxn);
        // The fresh transaction is inserted right after the old one, and the old one is then
        // removed. For example, with the old one at index 2, the fresh one goes to 3 and then
        // moves down to 2.
        _page.add (new CompositeWrapper (_freshtxn), index + 1);
        _page.remove (_oldtxn);
    }
    
}
