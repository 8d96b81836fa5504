/*
 * A test case update that appends its page to the given test case.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;

class AddPage extends TestcaseUpdate
{

    AddPage (WebPage page)
    {
        super (page);
    }

    @Override
    public void update (HTTPTestCase testcase)
    {
        testcase.add (_page);
    }

}
