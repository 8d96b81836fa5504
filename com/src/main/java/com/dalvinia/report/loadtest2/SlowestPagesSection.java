/*
 * Builds the top-level slowest-pages section, which holds two SlowestPagesDetailSection children,
 * first for average and then for maximum page duration. Each child gets a by-time facade and a
 * by-user facade, both taken from the loadtest analysis for that metric. The section also records
 * itself in the report index under REPORT_ID so it can be found by that id.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

/**
 * Provides top level section for slowest pages by avg/max display
 */
public class SlowestPagesSection extends CompoundSection
{
    public SlowestPagesSection(ReportSection parent, LoadtestAnalysisFacade analysis) 
    {
        super(parent, REPORT_ID);
        // The index entry is keyed by the constant "ppd", so each report registers only one such
        // section under that key.
        getReport().getIndex().addEntry(SlowestPagesSection.REPORT_ID, this);

        PeakPageAnalysisFacade ppd_facade = analysis.getPeakPageAnalysis(PredefinedMetricDefinition.AVG_DUR);
        PeakPageAnalysisFacade ppd_userlevel_facade = analysis.getPeakPageAnalysisByUsers(PredefinedMetricDefinition.AVG_DUR);
        
        // The average-duration child puts its charts into the shared provider; the maximum child
        // keeps its charts in its own provider.
        addSection(new SlowestPagesDetailSection(this,
                                                 ppd_facade,
                                                 ppd_userlevel_facade));
        
        PeakPageAnalysisFacade ppdmax_facade = analysis.getPeakPageAnalysis(PredefinedMetricDefinition.MAX_DUR);
        PeakPageAnalysisFacade ppdmax_userlevel_facade = analysis.getPeakPageAnalysisByUsers(PredefinedMetricDefinition.MAX_DUR);
        
        addSection(new SlowestPagesDetailSection(this, 
                                                 ppdmax_facade,
                                                 ppdmax_userlevel_facade));
    }
    
    /**
     * Starts expanded, so its two collapsed detail children show by title only.
     */
    public boolean isExpandedByDefault()
    {
        return true;
    }
    
    public String getTitle()
    {
        return TextFactory.getText("Slowest_Pages");
    }
    
    public static final String REPORT_ID = "ppd";    
}
