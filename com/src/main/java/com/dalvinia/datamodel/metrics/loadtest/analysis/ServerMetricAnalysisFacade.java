package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.merging.MetricSetBuilder;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

import java.awt.Color;
import java.util.List;

/**
 * This class represents the equivalent of a "ServerAnalysisFacade" for a 
 * particular metric across all the servers in the test.
 */
public class ServerMetricAnalysisFacade {

    public ServerMetricAnalysisFacade(LoadtestAnalysisFacade analysis, MetricDefinition def) {
        _analysis = analysis;
        _metric_def = def;
    }
    
    /**
     * Returns the Definition for the particular metric used for this
     * analysis.
     */
    public MetricDefinition getMetricDef() {
        return _metric_def;
    }
    
    /**
     * Returns the LoadtestAnalysisFacade associated with this instance.
     */
    public LoadtestAnalysisFacade getTestAnalysis() {
        return _analysis;
    }    
    
    /**
     * The combined metric set definition for all the servers: the elapsed time,
     * the total users and the metric used in this chart from every server in
     * the test that has it.
     */
    public MetricSetDefinition getCombinedSetDefinition() {
        initCombinedSet();
        return _combined_set_def;
    }
    
    /**
     * Return the combined MetricSet for all the servers, containing the elapsed
     * time, the total users and the metric used in this chart from each server.
     */
    public IMetricSet getCombinedMetricSet() {
        initCombinedSet();
        return _combined_set;
    }    

    /**
     * Builds the combined set only once. The elapsed time and total users from the test summary
     * come first, followed by one column per server that has the metric.
     */
    private void initCombinedSet() {
        if (_combined_set != null) {
            return;
        }
        
        AllServersMetricDefinition allServersDef = _analysis.getResult().getDefinition().getServerDefinition();
        
        MetricSetBuilder builder = new MetricSetBuilder();
        
        
      
        TestSummaryMetricDefinition testSummaryDef =
                _analysis.getResult().getDefinition().getTestSummaryDefinition();

        IMetricSet testSummarySet = _analysis.getResult().getMetricSetMap().getSet(testSummaryDef.getSetId());

        // first copy the elapsed time
        builder.addMetric(testSummaryDef, PredefinedMetricDefinition.ELAPSED_TIME, testSummarySet, true);
        builder.addMetric(testSummaryDef, PredefinedMetricDefinition.TOTAL_USERS, testSummarySet);
        // ix counts every server, including those without the metric, so each server keeps the
        // same color position in every chart.
        int ix = 0;
        for (ServerMetricDefinition serverDef : allServersDef.getServerMetricDefinitions()) {
            int x = serverDef.findDefinitionIndex(_metric_def);
            if (x >= 0) {
                Color serverColor = WpiChartFactory.getDefaultColor(ix);
                builder.addMetric(serverDef,  _metric_def, _analysis.getResult().getMetricSetMap().getSet(serverDef.getSetId()), serverDef.getName(), serverColor);
            }
            ix++;
        }
        
        _combined_set_def = builder.getMetricSetDefinition();
        _combined_set = builder.getMetricSet();
    }
    
    public MetricSetDefinition getUserlevelSetDefinition() {
        initUserlevelData();
        return _userlevel_set_def;
    }
    
    public IMetricSet getUserlevelMetricSet() {
        initUserlevelData();
        return _userlevel_set;
    }
    
    /**
     * Built once, from the combined set. A non-null _userlevel_set marks it as done.
     */
    private void initUserlevelData() {
        if (_userlevel_set != null) {
            return;
        }
        
        // We don't need to copy the elapsed time, which already resides in 
        // the combined metric set, and will be copied over by the
        // user-level merging.
        _userlevel_set_def = new MetricSetDefinition(0, getCombinedSetDefinition());
        
        List ulrs = _analysis.getAnalysisUserLevels();
        
        UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(ulrs);
        
        _userlevel_set = factory.createMergedMetricSet(_userlevel_set_def, getCombinedMetricSet(), _analysis.getResult());
     
        // Now remove the elapsed time and Total Number of Users
        _userlevel_set_def.removeMetric(_userlevel_set, _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME));
        _userlevel_set_def.removeMetric(_userlevel_set, _userlevel_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS));
    }
        
    private LoadtestAnalysisFacade _analysis;
    private MetricDefinition _metric_def;

    private MetricSetDefinition _combined_set_def;
    private IMetricSet _combined_set;

    private MetricSetDefinition _userlevel_set_def;
    private IMetricSet _userlevel_set;
}
