/*
 * Models one HTTP testcase in the bandwidth report. The constructor enumerates the testcase, turns
 * each web page into a BaselineAnalysisPageModel tied to the profile entry, and estimates the
 * duration of one iteration. getBandwithReq combines that duration with the testcase size and the
 * user count. The goal methods aggregate the per-page failure flags.
 */
package com.dalvinia.report.baseline;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.trainer.model.TestCaseEnumerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;

/**
 *  The bandwidth requirement analysis for one testcase. 
 */
public class BandwidthAnalysisTestcaseModel
{
    public BandwidthAnalysisTestcaseModel(HTTPTestCase tc, int number, int num_users, LoadProfileEntry profile_entry, NetworkSpeedSetting recording_bandwidth)
    {
        _testcase = tc; 
        _number = number;
        _num_users = num_users; 
        _profile_entry = profile_entry;
        
        // The list must exist before enumerate runs, because the adapter appends to it from the
        // webPage callback.
        _pages = new ArrayList<BaselineAnalysisPageModel>();
        
        TestCaseEnumerationAdapter adapter = new TestCaseEnumerationAdapter()
        {
            // Transactions are ignored; only page callbacks create page models.
            public void transaction(HttpTransaction tran, int index) {}
            public void webPage(WebPage page, int index) 
            { 
                _pages.add(new BaselineAnalysisPageModel(page, _profile_entry)); 
            }
        };
    
        TestCaseEnumerator enumerator = new TestCaseEnumerator(tc, adapter);
        // Pages are added in the order the enumerator reports them, and every goal count works
        // only from this list.
        enumerator.enumerate();
        
        // duration from the user speed and the recording bandwidth, plus think time and iteration delay
        _testcase_duration = _testcase.estimateDuration(_profile_entry.getSpeed().getDownloadSpeedBitsPerSec(), recording_bandwidth.getDownloadSpeedBitsPerSec(), _profile_entry.getThinkTimeGenerator()) + _profile_entry.getIterationDelayMs();
    }
    
    public String getName() { return _testcase.getName(); }
    public int getNumber() { return _number; }
    
    public int getNumUsers() { return _num_users; }
    public LoadProfileEntry getEntry() { return _profile_entry; }
    
    public String getTestcaseSize() { return NumberUtil.formatInteger(_testcase.getSize());     }

    // includes estimated think time 
    public String getTestcaseDuration() { return DateUtil.toDurationString(_testcase_duration, 3);  }
    public long getTestcaseDurationValue() { return _testcase_duration;  }
    
    public String getNumberUsers() { return NumberUtil.formatInteger(_num_users); }
    public int getNumberUsersValue() { return _num_users; }
    
    public String getSpeed() { return _profile_entry.getSpeed().getName();     }
    
    /**
     * Users times 1000 times testcase size, divided by the duration: with 10 users, size 500000
     * and duration 20000 this is 10 × 1000 × 500000 / 20000 = 250000. Integer division truncates
     * the result, and the duration must be nonzero, since long division by zero throws
     * ArithmeticException.
     */
    public long getBandwithReq() { return (_num_users * 1000 * _testcase.getSize()) /  _testcase_duration; }
    
    public String getGoalsSummary()
    {
        int total_pages  = _pages.size();
        int total_goals_passed = getNumberGoalsPassed();

        StringBuilder buf = new StringBuilder(); 

        // Pages without failures over all pages of this testcase; for example, 3 of 4 gives 0.75
        // and "(3 of 4)".
        buf.append(NumberUtil.formatFractionAsPercent((float)total_goals_passed /(float)total_pages)); 
        buf.append(" ("); 
        buf.append(total_goals_passed); 
        buf.append(" of "); 
        buf.append(total_pages); 
        buf.append(")"); 

        return buf.toString();
    }

    public int getNumberGoalsPassed()
    {
        int total_goals_passed = 0;
        
        for (BaselineAnalysisPageModel page_model : _pages)
        {
            // A page passes when hasFailures is false, which includes pages that have no duration
            // goal at all.
            if (!page_model.hasFailures()) ++total_goals_passed;
        }
        
        return total_goals_passed; 
    }

    public int getNumberPages()
    {
        return _pages.size(); 
    }
    
    public boolean hasFailedGoals()
    {
        for (BaselineAnalysisPageModel page_model : _pages)
        {
            if (page_model.hasFailures()) return true; 
        }
        
        return false; 
    }
    
    public ArrayList<BaselineAnalysisPageModel> getPages() 
    { 
        // Returns the internal list itself, so changes made by the caller alter this model's page
        // data.
        return _pages; 
    }

    private HTTPTestCase _testcase; 
    private int _number;
    private int _num_users; 
    
    private LoadProfileEntry _profile_entry;
    
    private ArrayList<BaselineAnalysisPageModel> _pages; 
    
    // includes estimated think time
    public long _testcase_duration; 
}
