/*
 * Wraps one recorded web page with its profile entry to give the report its title, duration, size
 * and goal result. Title and goal lookups go through the entry's testcase and apply only when it
 * is an HTTP testcase. The goal result is evaluated lazily and cached by hasFailures.
 */
package com.dalvinia.report.baseline;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

public class BaselineAnalysisPageModel
{
    public BaselineAnalysisPageModel(WebPage page, LoadProfileEntry entry)
    {
        _page = page;
        _entry = entry; 
    }
    
    public String getName()
    {
        // only HTTP testcases have page titles
        if (!(_entry.getITestcase() instanceof HTTPTestCase)) return null; 
        
        return ((HTTPTestCase)_entry.getITestcase()).getTitle(_page);
    }

    public String getDuration()
    {
        return DateUtil.toDurationString(_page.getDuration(),2);
    }
    
    public String getSize()
    {
        return NumberUtil.formatInteger(_page.getTotalSize());
    }

    // goal evaluation for baseline 
    public boolean countGoalFailures()
    {
        ITestcase itestcase = _entry.getITestcase();

        if (!(itestcase instanceof HTTPTestCase)) return false; 

        PageDurationGoal page_duration_goal = ((HTTPTestCase)itestcase).getPageDurationGoal(_page);

        // A page whose goal is a NoPageDurationGoal never counts as failing; otherwise any
        // non-null result from evaluate is treated as a failure.
        if ((page_duration_goal instanceof NoPageDurationGoal) || (page_duration_goal.evaluate(_page) == null)) return false;
        
        return true;
    }

    // computed on first request, then cached
    public boolean hasFailures()
    {
        // A boxed Boolean lets null mean not yet evaluated, so the goal is evaluated at most once
        // per page model.
        if (_has_failures == null) 
        {
            _has_failures = countGoalFailures(); 
        }
        
        return _has_failures;  
    }
    
    private Boolean _has_failures = null; 
    
    private WebPage _page; 
    private LoadProfileEntry _entry; 
}
