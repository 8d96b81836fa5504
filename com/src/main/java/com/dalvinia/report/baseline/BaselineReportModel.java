/*
 * Gathers the bandwidth and goal analyses of one load profile for a report. It builds a
 * single-user BandwidthAnalysisModel plus one model per plateau user count. The per-plateau totals
 * become a metric set of (users, bandwidth) samples, which the bandwidth facade reads. Most
 * results are created on first request and kept in fields, and settingsUpdated rebuilds the
 * bandwidth analyses.
 */
package com.dalvinia.report.baseline;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.testplan.TestPlanSimulationRunner;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.report.baseline2.BaselineAnalysisSettings;
import com.dalvinia.report.baseline2.ProfileGoalsAnalysis;

import java.util.ArrayList;
import java.util.List;

/**
 * A Model for goals and bandwidth analysis of a profile. 
 */
public class BaselineReportModel
{
    public BaselineReportModel(LoadProfile profile, BaselineAnalysisSettings analysis_settings)
    {
        _profile = profile;
        _settings = analysis_settings;
        
        // The order of these definitions fixes the sample indexes used in getMetricSet: index 0 is
        // TOTAL_USERS and index 1 is BANDWIDTH_OUT.
        _set_def = new MetricSetDefinition(0);
        _set_def.addDefinition(PredefinedMetricDefinition.TOTAL_USERS); 
        _set_def.addDefinition(PredefinedMetricDefinition.BANDWIDTH_OUT); 
    }

    public LoadProfile getProfile() { return _profile; }
    
    public void settingsUpdated() 
    {
        createBandwidthAnalyses(); 
    }
    
    public String getName() { return _profile.getName();     }
    
    public String getPeakUsers() { return NumberUtil.formatInteger(_profile.getEstimatedMaxUsers());     }
    
    public String getBandwidthRequired()
    {
        return "???";
    }
    
    public boolean isZeroThinkTimeUsed()
    {
        for (LoadProfileEntry entry : _profile.getEntries())
        {
            // Returns true as soon as any entry's think-time generator equals a fresh NoTTG, so
            // the check relies on NoTTG's equals.
            if (entry.getThinkTimeGenerator().equals(new NoTTG())) return true; 
        }
        
        return false; 
    }
    
    /**
     * @return  the Bandwidth Requirement Analysis of a single user running through the profile
     */
    public BandwidthAnalysisModel getSingleUserAnalysis()
    {
        if (_single_user_analysis == null) createBandwidthAnalyses();
        
        return _single_user_analysis;
    }
    
    /**
     * @return the Bandwidth Requirement Analysis of estimated peak users running through the profile
     */
    public BandwidthAnalysisModel getPeakUserAnalysis()
    {
        if (_user_analysis == null) createBandwidthAnalyses(); 
        
        // The analysis of the last plateau is taken as the peak; when there are no plateaus, this
        // is the single entry built from the estimated max users.
        return _user_analysis.get(_user_analysis.size()-1);
    }
    
    private void createBandwidthAnalyses()
    {
        // The single-user model passes no user count, so each HTTP testcase is analyzed with one
        // user.
        _single_user_analysis = new BandwidthAnalysisModel(_profile,  _settings.getRecordingBandwidth(_profile)); 
        
        _user_analysis = new ArrayList<BandwidthAnalysisModel>(); 
        
        long[] plateaus = TestPlanSimulationRunner.getPlateaus(_profile);
        
        // Used only when the simulation reports no plateaus, giving a one-element array so that
        // _user_analysis is never empty.
        long peak_users = _profile.getEstimatedMaxUsers(); 
        
        // without plateaus, use the estimated peak users
        
        if (plateaus.length == 0) plateaus = new long[] { peak_users }; 
        
        for (long num_users : plateaus)
        {
            _user_analysis.add(new BandwidthAnalysisModel(_profile, num_users, _settings.getRecordingBandwidth(_profile))); 
        }
    }
    
    public MetricSetDefinition getMetricSetDefinition() { return _set_def; }
    
    public IMetricSet getMetricSet()
    {
        if (_set == null) 
        {
            _set = new MetricSet(_set_def); 
            
            // Rebuilds the analyses even if they already exist, so the samples come from a fresh
            // set of models.
            createBandwidthAnalyses(); 
            
            for (BandwidthAnalysisModel analysis : _user_analysis)
            {
                // One sample per plateau, with two slots matching the two definitions added in the
                // constructor; a plateau of 100 users whose testcases need 250000 in total yields
                // the sample (100, 250000).
                ISample sample = new Sample(2); 
                
                sample.setMetric(0, analysis.getTotalUsersValue()); 
                sample.setMetric(1, analysis.getTotalBandwidthValue()); 
                
                _set.addSample(sample);
            }
        }
        
        return _set; 
    }
    
    public BandwidthRequirementAnalysisFacade getBandwidthRequirementAnalysis()
    {
        // The facade is created once, over the metric set that exists at that time.
        if (_bandwidth_analysis == null) _bandwidth_analysis = new BandwidthRequirementAnalysisFacade(getMetricSetDefinition(), getMetricSet());
        
        return _bandwidth_analysis; 
    }

    public ProfileGoalsAnalysis getProfileGoalsAnalysis()
    {
        if (_goals_analysis == null) _goals_analysis = new ProfileGoalsAnalysis(_profile);

        return _goals_analysis;
    }
    
    // members 
    
    private LoadProfile _profile;  
    private BaselineAnalysisSettings _settings; 
    
    private BandwidthAnalysisModel _single_user_analysis; 
    private List<BandwidthAnalysisModel> _user_analysis;
    
    private MetricSetDefinition _set_def; 
    private IMetricSet _set; 
    private BandwidthRequirementAnalysisFacade _bandwidth_analysis; 
    private ProfileGoalsAnalysis _goals_analysis; 
}
