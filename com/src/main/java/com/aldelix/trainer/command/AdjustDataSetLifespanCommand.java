/*
 * Decides a lifespan for each listed data set whose lifespan is not positive. The test case is
 * enumerated once, and an adapter tracks whether the current page lies inside the repeated page
 * range. It also finds where each data set is first used by a transaction filter. A scope-change
 * command is queued only when the chosen lifespan differs from the current one. The queued
 * commands are stored in _commands before the base execute is called.
 */
package com.aldelix.trainer.command;

import com.aldelix.command.CompoundCommand;
import com.aldelix.net.WebPage;
import com.aldelix.param.DataSet;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TestCase;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class AdjustDataSetLifespanCommand
  extends CompoundCommand
{
    private final List<DataSet> _datasets;
    private final HTTPTestCase _testcase;
    
    public AdjustDataSetLifespanCommand(HTTPTestCase httptc, List<DataSet> datasets)
    {
        super("Configure Dataset Scope", AdjustDataSetLifespanCommand.class);
        _testcase = httptc;
        _datasets = datasets;
    }

    public void execute()
            throws Exception
    {
        /* Examine the Test Case for the given datasets. The lifespan of each
         * dataset is set according to whether it is first used on a page
         * inside the repeated range of pages or outside of it.
         */
        LinkedList commands = new LinkedList();
        // Records data sets already decided, so only a data set's first use in enumeration order
        // sets its lifespan.
        HashSet marked_datasets = new HashSet();

        TestCaseEnumerationAdapter adapter
                = new TestCaseEnumerationAdapter()
        {
            private boolean _in_repeat = false;
            // These bounds are inclusive page indexes, filled in by testCase before any page is
            // visited.
            private int _bc_after_wp = -1;
            private int _bc_before_wp = -1;

            public void testCase(TestCase tc, int index)
            {
                HTTPTestCase httptc = (HTTPTestCase) tc;
            
                // Without an override the range starts at page 0, and without an end override it
                // runs to the last page, size minus 1.
                if (httptc.isOverrideRestartPage())
                    _bc_after_wp = httptc.getRestartPageIndex();
                else _bc_after_wp = 0;
                
                if (httptc.isOverrideRuntoPage())
                    _bc_before_wp = httptc.getRuntoPageIndex();
                else _bc_before_wp = httptc.getCompositeSize() - 1;
            }
            
            public void webPage(WebPage page, int index)
            {
                // Example: with restart index 1 and run-to index 3, pages 0 and 4 fall outside the
                // range and pages 1 to 3 fall inside it. With no overrides and 5 pages, all pages
                // 0 to 4 are inside.
                if ((index >= _bc_after_wp) && (index <= _bc_before_wp))
                {
                    _in_repeat = true;
                }
                else
                {
                    _in_repeat = false;
                }
            }

            public void transaction(HttpTransaction transaction, int index)
            {
                HttpFilterList filters = transaction.getFilters();
            
                for (int i = 0; i < filters.size(); ++i)
                {
                    HttpFilter filter = filters.getFilter(i);
                
                    for (DataSet set : _datasets)
                    {
                        // Data sets with a positive lifespan are never changed.
                        if (set.getLifespan() > 0) continue;
                        if (!filter.isUsing(set)) continue;
                        // Set.add returns false for a data set already seen, so later uses of it
                        // are skipped.
                        if (!marked_datasets.add(set)) continue;
                        
                        int lifespan;
                    
                        // 0 inside the repeated pages, -1 outside of them
                        if (_in_repeat) lifespan = 0;
                        else lifespan = -1;
                        
                        // The sharable and reusable flags are passed through unchanged, so only
                        // the lifespan differs.
                        if (set.getLifespan() != lifespan)
                        {
                            commands.add(new ChangeDataSetScopeCommand(set,
                                                                       lifespan,
                                                                       set.isSharable(),
                                                                       set.isReusable()));
                        }
                    }
                }
            }
        };

        TestCaseEnumerator en = new TestCaseEnumerator(_testcase, adapter);
        en.enumerate();

        _commands = asArray(commands);
        
        super.execute();
    }
}
