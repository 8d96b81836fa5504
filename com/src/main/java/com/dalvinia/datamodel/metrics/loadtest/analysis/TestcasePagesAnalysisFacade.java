/*
 * Builds the per-page table for one profile entry. Each row holds a page's chart color, a link
 * metric to the page, its baseline duration, two count columns, and its minimum, average and peak
 * maximum durations. The constructor stores the profile entry facade and fills the rows at once.
 * It first decides whether the count columns are successes and failures or repeats and errors. It
 * then builds the column definition via getSetDefintion and passes definition and samples to
 * setData. The definition is built once per instance and reused by getExportMetrics and
 * getPageListModel, so all of them share one column order.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.renderers.ColorDotRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;

/**
 * Wraps the metrics for a set of pages defined for a testcase
 */
public class TestcasePagesAnalysisFacade extends MetricSetAnalysisFacade {
    
    /**
     * _analysis must be set before initializeSetData runs, because that method reads the pages
     * from it.
     */
    public TestcasePagesAnalysisFacade(ProfileEntryAnalysisFacade analysis) {
        _analysis = analysis;
        initializeSetData();
    }
    
    private void initializeSetData() {
        
        // getSetDefintion reads this flag and caches its result on the first call. The flag must
        // therefore be settled before that call is made below.
        _use_successes = false;
        // Only the first page decides whether the successes and failures columns are used. When
        // the profile has no pages, or the first page is null, repeats and errors are used.
        if (!_analysis.getPages().isEmpty() && _analysis.getPages().get(0) != null
                && _analysis.getPages().get(0).getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) >= 0 ) {
            _use_successes = true;
        }
        
        // This is the first call on this instance, so this is where _use_successes fixes the
        // column layout.
        MetricSetDefinition def = getSetDefintion();
        int num_items = def.getNumberDefinitions();
        IMetricSet metrics = new MetricSet(def);
        
        // Null entries in the page list produce no row. For pages [A, null, B], the set holds two
        // samples: A's, then B's.
        for (PageStepAnalysisFacade step : _analysis.getPages()) {
            if (step == null)
                continue;
            
            // Column indexes 0 to 7 must match the order in which getSetDefintion adds
            // definitions: color, name, base duration, the two count columns, then minimum,
            // average and maximum duration.
            ISample s = new Sample(num_items);
            s.setMetric(0, step.getColor());
            // The link metric carries the page facade itself, together with the page name.
            s.setMetric(1, new ReportSectionLinkMetric(step, step.getName()));
            s.setMetric(2, step.getBaselineDurationValue());
            s.setMetric(3, step.getSuccessesValue());
            s.setMetric(4, step.getFailuresValue());
            s.setMetric(5, step.getMinimumDurationValue());
            s.setMetric(6, step.getAverageDurationValue());
            s.setMetric(7, step.getPeakMaxDurationValue());
            metrics.addSample(s);
        }
        
        setData(def, metrics);
    }
    
    public MetricSetDefinition getSetDefintion() {
        // SET_DEF is held per instance, so it follows this instance's choice between successes
        // and repeats.
        if (SET_DEF == null) {
            // Definitions are added in display order. initializeSetData writes sample values by
            // position, so inserting or reordering a definition here needs the same change there.
            MetricSetDefinition def = new MetricSetDefinition(0);
            def.addDefinition(getPageColorDefinition());
            def.addDefinition(getPageNameDefinition());
            def.addDefinition(getBaseDurationDefinition());
            // Each branch adds exactly two definitions, which keeps the duration columns at
            // indexes 5 to 7.
            if (_use_successes) {
                def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.SUCCESSES.getId(), 
                        PredefinedMetricDefinition.SUCCESSES.getName(), 
                        TextFactory.getText("TestcaseSection.description.successes"),
                        null, true, PredefinedMetricDefinition.SUCCESSES.getRenderer()));
                def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.FAILURES.getId(), 
                        PredefinedMetricDefinition.FAILURES.getName(), 
                        TextFactory.getText("TestcaseSection.description.failures"),
                        null, true, PredefinedMetricDefinition.FAILURES.getRenderer()));
            } else {
                def.addDefinition(PredefinedMetricDefinition.TOTAL_REPEATS);
                def.addDefinition(PredefinedMetricDefinition.TOTAL_ERRORS);
            }
            // The duration columns reuse the predefined IDs, names and renderers but take their
            // descriptions from TestcaseSection text entries.
            def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.MIN_DUR.getId(), 
                    PredefinedMetricDefinition.MIN_DUR.getName(), 
                    TextFactory.getText("TestcaseSection.description.min_dur"),
                    null, true, PredefinedMetricDefinition.MIN_DUR.getRenderer()));
            def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.AVG_DUR.getId(), 
                    PredefinedMetricDefinition.AVG_DUR.getName(), 
                    TextFactory.getText("TestcaseSection.description.avg_dur"),
                    null, true, PredefinedMetricDefinition.AVG_DUR.getRenderer()));
            def.addDefinition( new CustomMetricDefinition(PredefinedMetricDefinition.MAX_DUR.getId(), 
                    PredefinedMetricDefinition.MAX_DUR.getName(), 
                    TextFactory.getText("TestcaseSection.description.max_dur"),
                    null, true, PredefinedMetricDefinition.MAX_DUR.getRenderer()));
            
            SET_DEF = def;
        }
        
        return SET_DEF;
    }
    
    /**
     * Delegates to the profile entry facade given to the constructor.
     */
    public LoadtestAnalysisFacade getTestAnalysis() {
        return _analysis.getTestAnalysis();
    }
    
    /**
     * Each call returns a new definition object with id pagecolor and an empty name, rendered by
     * ColorDotRenderer.
     */
    private static MetricDefinition getPageColorDefinition() {
        CustomMetricDefinition def = new CustomMetricDefinition("pagecolor", "", 
                TextFactory.getText("The_page_chart_color"), null, false, 
                ColorDotRenderer.INSTANCE);
        return def;
    }
    
    private static MetricDefinition getPageNameDefinition() {
        CustomMetricDefinition def = new CustomMetricDefinition("pagename", 
                TextFactory.getText("Page_Name"), 
                null,
                null, false, 
                ReportSectionLinkRenderer.INSTANCE);
        return def;
    }
    
    private static MetricDefinition getBaseDurationDefinition() {
        CustomMetricDefinition def = new CustomMetricDefinition("basedur", 
                TextFactory.getText("Base_Dur"), 
                TextFactory.getText("Duration_of_the_page_as_recorded"), 
                null, true, 
                DurationRenderer.INSTANCE_SHORT_MILLIS);
        return def;
    }
    
    /**
     * Gets the metrics to be exported.
     * @return metric definitions to be exported
     */
    public MetricDefinition[] getExportMetrics() {
        //same as our model
        return getSetDefintion().getDefinitionList().
                toArray(new MetricDefinition[getSetDefintion().getDefinitionList().size()]);
    }
    
    /**
     * The model uses the cached definition and the metric set stored by setData. Its third
     * argument holds new instances of the color and name definitions, carrying the same ids as the
     * first two columns.
     */
    public MetricSetTabularModel getPageListModel() {
        CustomMetricSetTabularModel model = new CustomMetricSetTabularModel(getSetDefintion(), 
                getMetricSet(), new MetricDefinition[] { getPageColorDefinition(), getPageNameDefinition() });
        return model;
    }
    
    private ProfileEntryAnalysisFacade _analysis;
    private boolean _use_successes;
    /**
     * Stays null until the first getSetDefintion call, which the constructor makes through
     * initializeSetData.
     */
    private MetricSetDefinition SET_DEF = null;
}
