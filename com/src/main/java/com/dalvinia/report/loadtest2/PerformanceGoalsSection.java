/*
 * Fills the shared data provider with a summary of performance goals for each user level: which
 * items failed and which could not be evaluated. Each item is rendered as a section link. It uses
 * a flat key scheme with 1-based numbered prefixes and string lists of those prefixes, so a
 * template can walk levels and items by key. Nothing is shared when lite restrictions are enabled.
 * getSectionLink is overridden to prefix page and transaction links with a localized kind label.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalUserLevelSummary;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays information about performance goal targets that were not met
 * for one or more levels.
 */
public class PerformanceGoalsSection extends ReportSection {
    private LoadtestAnalysisFacade _analysis;
    
    public static final String REPORT_ID = "PerformanceGoals";
    
    public PerformanceGoalsSection(ReportSection parent, LoadtestAnalysisFacade analysis) {
        super(parent, REPORT_ID);
        _analysis = analysis;
        // Registers this section in the report index under the string REPORT_ID.
        getReport().getIndex().addEntry(REPORT_ID, this);
    }
    
    public String getTitle() { return TextFactory.getText("Performance_Goals"); }
    public String getDescription() { return TextFactory.getText("PerformanceGoalsSection.description"); }
    protected String getTemplateName() { return "loadtest/PerformanceGoals.html"; }
    
    
    @Override
    public String getSectionLink(Object obj) {
        String result = super.getSectionLink(obj);
        if (obj instanceof PageAnalysisFacade) {
            result = TextFactory.getText("Page") + ": " + result;
        } else if (obj instanceof TransactionAnalysisFacade) {
            result = TextFactory.getText("Transaction") + ": " + result;
        }
        
        return result;
    }
    
    public void initializeSharedDataProvider(ReportDataProvider rdp) {
        super.initializeSharedDataProvider(rdp);
        
        
        // With lite restrictions, the method returns before shared.perfgoals.levels is added, so
        // the key is then absent rather than empty.
        if (_analysis.areLiteRestrictionsEnabled()) {
            // no shared content when lite restrictions are enabled
            return;
        }
        List<PerformanceGoalUserLevelSummary> user_levels = _analysis.getPerformanceGoalSummary().getUserlevelSummaries();
        List<String> level_keys = new ArrayList<String>();
        int count = 1;
        for(PerformanceGoalUserLevelSummary summary : user_levels) {
            // Level numbering starts at 1 in list order. For example, the second summary uses
            // prefix shared.perfgoals.level2 and adds keys such as
            // shared.perfgoals.level2.num_failed.
            String prefix = "shared.perfgoals.level" + count;
            level_keys.add(prefix);
            rdp.addString(prefix + ".userlevel", summary.getUserLevel().toString());
            rdp.addInteger(prefix + ".num_failed", summary.getNumberItemsFailed());
            rdp.addInteger(prefix + ".num_noeval", summary.getNumberItemsNotEvaluated());
            
            //
            // Add failed and not evaluated
            //
            {  
                int num_failed = 1;
                List<String> failed_keys = new ArrayList<String>();
                for(Object obj : summary.getItemsFailed()) {
                    // With two failed items on level 2, this adds the links
                    // shared.perfgoals.level2.failed1 and shared.perfgoals.level2.failed2, then a
                    // list of those two keys under shared.perfgoals.level2.failed.
                    String failed = prefix + ".failed" + num_failed;
                    rdp.addLink(failed, getSectionLink(obj));
                    failed_keys.add(failed);
                    num_failed ++;
                }
                // The list key is added only when at least one item exists, unlike the levels
                // list, which is added even when it is empty.
                if (failed_keys.size() > 0) {
                    rdp.addStringList(prefix + ".failed", failed_keys);
                }
            }
            {
                int num_noeval = 1;
                List<String> noeval_keys = new ArrayList<String>();
                for(Object obj : summary.getItemsNotEvaluated()) {
                    String noeval = prefix + ".noeval" + num_noeval;
                    rdp.addLink(noeval, getSectionLink(obj));
                    noeval_keys.add(noeval);
                    num_noeval ++;
                }
                if (noeval_keys.size() > 0) {
                    rdp.addStringList(prefix + ".noeval", noeval_keys);
                }
            }
            
            count ++;
        }
        // Lists every level prefix in order so a template can iterate the levels; the list is
        // empty when there are no summaries.
        rdp.addStringList("shared.perfgoals.levels", level_keys);
    }
}
