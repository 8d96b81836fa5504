/*
 * Wraps one recorded page of a test case for analysis. The page's baseline duration, URL, size,
 * URL count and duration goal come from the WebPage and the test case, while the metric data, step
 * number, parent and profile entry go to the PageStepAnalysisFacade superclass. The
 * performance-goal metric set is built by a factory from the superclass's user-level metrics with
 * this page as the target. Transaction facades are created on the first call to getTransactions
 * and cached for later calls.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a "facade" into the data model necessary or desired for analysis
 * of a single page in a user session within a set of load test results.
 */
public class PageAnalysisFacade extends PageStepAnalysisFacade
{
    /**
     * Name and page come from the page definition and the test case; number, parent and entry
     * pass through to the superclass.
     */
    public PageAnalysisFacade(PageMetricSetDefinition def, IMetricSet set, HTTPTestCase testcase, int number,
                              LoadtestAnalysisFacade parent, ProfileEntryAnalysisFacade entry)
    {
        super(def, set, testcase, number, parent, entry);

        // Fetch data from the test case
        _page = def.getPage();
        // The title is looked up in the test case using the same page that was stored in _page on
        // the line before.
        _name = testcase.getTitle(def.getPage());
    }

    @Override
    public String getBaselineDuration()
    {
        return DateUtil.toDurationString(_page.getDuration(), 2);
    }

    @Override
    public String getPerformanceGoal()
    {
        PageDurationGoal goal = ((HTTPTestCase) _testcase).getPageDurationGoal(_page);
        // A NoPageDurationGoal means the page has no duration goal, so the localized "n/a" text is
        // returned instead of a formatted duration. The cast is needed because the superclass
        // holds _testcase as a more general type.
        return (goal instanceof NoPageDurationGoal) ? TextFactory.getText("n/a") :
                DateUtil.toDurationString(goal.getMaxDuration(), 2);
    }

    @Override
    public long getBaselineDurationValue()
    {
        return _page.getDuration();
    }

    @Override
    public String getBaselineDurationUnformatted()
    {
        return Long.toString(_page.getDuration());
    }

    public String getUrl()
    {
        return _page.getURL();
    }

    public String getRecordedSize()
    {
        // The byte count and its unit are joined by an HTML non-breaking space, so this string is
        // meant for HTML output.
        return NumberUtil.formatBytes(_page.getSize(), "&nbsp;");
    }

    public int getNumberUrls()
    {
        return _page.getCompositeSize();
    }

    public WebPage getPage()
    {
        return _page;
    }

    @Override
    public Object getPerformanceGoalTarget()
    {
        return _page;
    }

    @Override
    protected IMetricSet createPerformanceGoalMetricSet(ArrayList<PerformanceGoal> goals, MetricSetDefinition definition)
    {
        // The goals are evaluated against the user-level metric set, with this page passed as the
        // target.
        return PerformanceAnalysisMetricSetFactory.analyzePerformance(definition,
                getUserLevelMetricSetDefinition(), getUserLevelMetricSet(),
                (HTTPTestCase) _testcase, _page, null, goals);
    }

    public List<TransactionAnalysisFacade> getTransactions()
    {
        // Later calls return the same cached list object, so every caller shares it and sees any
        // change made to it.
        if (_transactions != null)
            return _transactions;

        _transactions = new ArrayList<>();
        // Expects at least one transaction definition. If the first one has no metrics, an empty
        // list is cached and returned.
        if (((PageMetricSetDefinition) _set_def).getTransactionDefinitions().get(0).getNumberDefinitions() == 0)
            return _transactions;

        // Transaction metric set - add a facade for each
        for (TransactionMetricSetDefinition txn : ((PageMetricSetDefinition) _set_def).getTransactionDefinitions())
        {
            // The metric set for each transaction is found by its set id among the test analysis's
            // metric sets.
            TransactionAnalysisFacade facade = new TransactionAnalysisFacade(txn, _test_analysis.getMetricSets().getSet(txn.getSetId()),
                    (HTTPTestCase) _testcase, this, _entry, _test_analysis);
            _transactions.add(facade);
        }
        return _transactions;
    }

    private WebPage _page;
    /**
     * Stays null until getTransactions first runs.
     */
    private ArrayList<TransactionAnalysisFacade> _transactions = null;
}
