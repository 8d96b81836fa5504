/*
 * Builds per-testcase bandwidth figures for a load profile and sums them into profile totals. Each
 * constructor stores the profile, an optional user count and the recording speed, then calls
 * analyze. analyze walks the profile entries and wraps each HTTP testcase in a
 * BandwidthAnalysisTestcaseModel with its share of users. Every total and goals method afterwards
 * only iterates that list, so it reflects the state at construction. The static NET_SPEEDS table
 * is rescaled once at class load when the bits-per-second system property is on.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about Bandwidth Requirements for of a complete profile.  
 */
public class BandwidthAnalysisModel
{
    /**
     * Leaves _max_users at its -1 default, so analyze gives each HTTP testcase exactly one user.
     */
    public BandwidthAnalysisModel(LoadProfile profile, NetworkSpeedSetting record_speed)
    {
        _profile = profile; 
        _recording_bandwidth = record_speed; 
        _testcase_models = analyze(); 
    }
    
    /**
     * analyze reads _max_users, so it must be assigned before the call; each testcase then gets a
     * weighted share of max_users.
     */
    public BandwidthAnalysisModel(LoadProfile profile, long max_users, NetworkSpeedSetting record_speed)
    {
        _profile = profile; 
        _max_users = max_users; 
        _recording_bandwidth = record_speed; 
        _testcase_models = analyze(); 
    }
    
    /**
     * 
     * @return  the computed Bandwidth Requirements for each testcase in the profile 
     */
    public List<BandwidthAnalysisTestcaseModel> getTestcaseBandwidthAnalysis()
    {
        return _testcase_models; 
    }

    public String getTotalUsers()
    {
        int total = 0;
        // Sums the per-testcase user counts, which after truncation in analyze can come out below
        // the max_users passed in.
        for (BandwidthAnalysisTestcaseModel model : _testcase_models) { total += model.getNumUsers(); }

        return NumberUtil.formatInteger(total);  
    }
    
    public int getTotalUsersValue()
    {
        int total = 0;
        for (BandwidthAnalysisTestcaseModel model : _testcase_models) { total += model.getNumUsers(); }

        return total;  
    }
    
    public String getTotalUserBandwidth()
    {
        return PredefinedMetricDefinition.BANDWIDTH_OUT.getRenderer().render(getTotalUserBandwidthValue(), PlainContext.INSTANCE);
    }
    
    public double getTotalUserBandwidthValue()
    {
        // based on user speed settings   

        double bw = 0; 

        for (BandwidthAnalysisTestcaseModel model : _testcase_models)
        {
            // Each testcase adds its entry's download speed times its users, so 2 users at 56000
            // bits per second add 112000.
            bw += (model.getEntry().getSpeed().getDownloadSpeedBitsPerSec() * model.getNumUsers()); 
        }

        return bw; 
    }

    public String getTotalBandwidth()
    {
        return PredefinedMetricDefinition.BANDWIDTH_OUT.getRenderer().render(getTotalBandwidthValue(), PlainContext.INSTANCE);
    }

    public long getTotalBandwidthValue()
    {
        long bw = 0; 

        for (BandwidthAnalysisTestcaseModel model : _testcase_models)
        {
            // Adds each testcase's getBandwithReq, users times size over estimated duration, so
            // unlike getTotalUserBandwidthValue it follows the testcase content rather than the
            // configured user speed.
            bw += model.getBandwithReq();
        }

        return bw; 
    }
    
    /**
     * Analyze all the testcases in the profile and keep track of analysis data for
     * each one. 
     */
    private ArrayList<BandwidthAnalysisTestcaseModel> analyze()
    {
        // The field is assigned here and the list is returned, so the constructor's assignment
        // stores the same list again.
        _testcase_models = new ArrayList<BandwidthAnalysisTestcaseModel>();
        
        // Only HTTP testcases take a number, so entries of other types leave no gap: the included
        // testcases are numbered 1, 2, 3 in profile order.
        int tc_number = 1; 
        
        for (LoadProfileEntry lpe : _profile.getEntries())
        {
            ITestcase itestcase = lpe.getITestcase();
            
            // Any ITestcase that is not an HTTPTestCase is skipped entirely and contributes no
            // users or bandwidth.
            if (itestcase instanceof HTTPTestCase)
            {
                long max_users = _max_users; 
                
                // -1 is the default left by the single-user constructor. Otherwise the weighted
                // share below is truncated toward zero: with 10 users and three HTTP entries of
                // weight 1 against a total weight of 3, each gets (int)(10 × 0.333…) = 3, which
                // makes 9 in total.
                if (max_users == -1)
                {
                    // use at least 1 user to compute bandwidth
                    BandwidthAnalysisTestcaseModel model = new BandwidthAnalysisTestcaseModel((HTTPTestCase)itestcase, tc_number++, 1, lpe, _recording_bandwidth);
                    _testcase_models.add(model); 
                }
                else 
                {
                    // users are split across testcases by profile weight
                    BandwidthAnalysisTestcaseModel model = new BandwidthAnalysisTestcaseModel((HTTPTestCase)itestcase, 
                                                                                              tc_number++, 
                                                                                              (int)(max_users * (((float)lpe.getWeight()/(float)_profile.getTotalWeight()))), 
                                                                                              lpe,
                                                                                              _recording_bandwidth);
                    _testcase_models.add(model);
                }
            }
        }
        
        return _testcase_models; 
    }
    
    /**
     * 
     * @return  true if any pages in any testcase in the profile fail their goals
     */
    public boolean hasFailedGoals()
    {
        for (BandwidthAnalysisTestcaseModel tc_model : _testcase_models)
        {
            // Returns at the first testcase that has a failing page.
            if (tc_model.hasFailedGoals()) return true;
        }
        
        return false; 
    }

    public String getGoalsSummary()
    {
        int total_pages = 0;
        int total_goals_passed = 0;
        
        for (BandwidthAnalysisTestcaseModel tc_model : _testcase_models)
        {
            total_pages += tc_model.getNumberPages();
            total_goals_passed += tc_model.getNumberGoalsPassed();
        }

        StringBuilder buf = new StringBuilder(); 

        // Passed pages over all pages of all testcases; for example, 7 of 8 passing gives the
        // fraction 0.875, formatted as a percent and followed by "(7 of 8)".
        buf.append(NumberUtil.formatFractionAsPercent((float)total_goals_passed /(float)total_pages)); 
        buf.append(" ("); 
        buf.append(total_goals_passed); 
        buf.append(" of "); 
        buf.append(total_pages); 
        buf.append(")"); 

        return buf.toString();
    }
    
    
    // members 

    private LoadProfile _profile;
    /**
     * -1 marks that no user count was given, and makes analyze use one user per testcase.
     */
    private long _max_users = -1; 
    private NetworkSpeedSetting _recording_bandwidth; 
    
    /**
     * Filled by analyze during construction, so it is set once any constructor has returned.
     */
    private ArrayList<BandwidthAnalysisTestcaseModel> _testcase_models = null; 

    // net speeds to list in report 
    
    public static final String[] NET_SPEED_DESCRIPTIONS = new String[] {
        "T1",
        "T1 (x2)",
        "T1 (x3)",
        "T2",
        "T2 (x2)",
        "T2 (x3)",
        "T2 (x4)",
        "T2 (x5)",
        "T2 (x6)",
        "T3", 
        "OC1", 
        "OC2", 
        "OC3"
    };
    
    /**
     * Parallel to NET_SPEED_DESCRIPTIONS: both hold 13 entries, and index i of one describes index
     * i of the other. Each value multiplies a figure by 1024 and divides by 8, for example 1544 *
     * 1024 / 8 = 197632.
     */
    public static final long[] NET_SPEEDS = new long[] {
          1544 * 1024 / 8,
        2*1544 * 1024 / 8,
          4623 * 1024 / 8,
          6312 * 1024 / 8,
         12264 * 1024 / 8,
        3*6312 * 1024 / 8,
        4*6312 * 1024 / 8,
        5*6312 * 1024 / 8,
        6*6312 * 1024 / 8, 
         44736 * 1024 / 8, 
         51800 * 1024 / 8, 
        103600 * 1024 / 8, 
        155400 * 1024 / 8 
    };

    // report in units of bits per second if enabled
    
    static 
    {
        /*
         * switch between bytes per second (bps is bytes per second) or bits per second. 
         */
        if (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled())
        {
            // Runs once when the class is initialized and scales the public array in place, so
            // 197632 becomes 1581056 and every later reader sees the scaled values.
            for (int jj = 0; jj < NET_SPEEDS.length;jj++)
            {
                NET_SPEEDS[jj] = NET_SPEEDS[jj] * 8; 
            }
        }
    }
}
