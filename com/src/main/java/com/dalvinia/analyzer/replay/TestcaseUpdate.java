/*
 * Work queued on a testcase builder's updater; it holds a page, which may be null, and applies a
 * change to an HTTP testcase.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;

abstract class TestcaseUpdate {
    protected final WebPage _page;

    protected TestcaseUpdate(WebPage page) {
        _page = page;
    }

    public abstract void update(HTTPTestCase test_case);
}
