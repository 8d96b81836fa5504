/*
 * Builds the summary table of testcases for a load test. Each row is one profile entry, holding
 * its chart color, a link metric to the entry, peak users and a total column. The constructor
 * stores the load test facade, fills the rows from its profile entries, and passes the column
 * definition and samples to setData. Unlike the per-page facade, the column definition is rebuilt
 * on every getSetDefintion call instead of being cached.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

import java.util.ArrayList;

/**
 * Wraps the metrics for a set of testcases defined for a load test
 */
public class TestcasesAnalysisFacade extends MetricSetAnalysisFacade {
    
    public TestcasesAnalysisFacade(LoadtestAnalysisFacade loadtest) {
        // Set before initializeSetData, which iterates this load test's profile entries.
        _loadtest = loadtest;
        initializeSetData();
    }
    
    private void initializeSetData() {
        
        MetricSetDefinition def = getSetDefintion();
        int num_items = def.getNumberDefinitions();
        IMetricSet metrics = new MetricSet(def);
        
        // Null profile entries are skipped, so the row count can be lower than the number of
        // entries.
        for (ProfileEntryAnalysisFacade tc : _loadtest.getProfileEntries()) {
            if (tc == null)
                continue;
            
            // Values go in by position and must follow getSetDefintion's order: color, name link,
            // peak users, then the TOTAL_COMPLETIONS column, which is filled from
            // getTotalRepeatsValue.
            ISample s = new Sample(num_items);
            s.setMetric(0, tc.getColor());
            s.setMetric(1, new ReportSectionLinkMetric(tc, tc.getName()));
            s.setMetric(2, tc.getPeakUsersValue());
            s.setMetric(3, tc.getTotalRepeatsValue());
            metrics.addSample(s);
        }
        
        setData(def, metrics);
    }
        
    /**
     * Returns the load test facade's list itself, including any null entries the table skipped.
     */
    public ArrayList<ProfileEntryAnalysisFacade> getTestcases() {
        return _loadtest.getProfileEntries();
    }
    
    public MetricSetDefinition getSetDefintion() {
        // Each call returns a new four-column definition. getTestcaseListModel therefore receives
        // a different object from the one stored by setData, but with the same column order.
        MetricSetDefinition def = new MetricSetDefinition(0);
        def.addDefinition(getTestcaseColorDefinition());
        def.addDefinition(getTestcaseDefinition());
        def.addDefinition(getPeakUsersDefinition());
        def.addDefinition(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
        
        return def;
    }
    
    private static MetricDefinition getTestcaseColorDefinition() {
        CustomMetricDefinition def = new CustomMetricDefinition("testcasecolor", "", 
                TextFactory.getText("The_testcase_chart_color"), null, false, ColorDotRenderer.INSTANCE );
        return def;
    }
    
    private static MetricDefinition getTestcaseDefinition() {
        CustomMetricDefinition def = new CustomMetricDefinition("testcase", 
                TextFactory.getText("Testcase"), 
                TextFactory.getText("The_testcase_name"), 
                null, false, ReportSectionLinkRenderer.INSTANCE);
        return def;
    }
    
    private static MetricDefinition getPeakUsersDefinition() {
        CustomMetricDefinition def = new CustomMetricDefinition("peakusers", 
                TextFactory.getText("Peak_Users"), 
                TextFactory.getText("TestcasesSummarySection.max_users"), 
                null, true, MetricRenderer.DEFAULT );
        return def;
    }
    
    public MetricSetTabularModel getTestcaseListModel() {
        // The third argument repeats the color and name definitions as new instances, with ids
        // testcasecolor and testcase.
        CustomMetricSetTabularModel model = new CustomMetricSetTabularModel(getSetDefintion(), 
                getMetricSet(), new MetricDefinition[] { getTestcaseColorDefinition(), getTestcaseDefinition() });
        return model;
    }
    
    private LoadtestAnalysisFacade _loadtest;
}
