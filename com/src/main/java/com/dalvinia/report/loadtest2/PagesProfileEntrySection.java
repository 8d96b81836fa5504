/*
 * Builds the report section for one testcase (profile entry). Its first child is a
 * TestcaseSection, followed by one PagesPageSection for each page of the entry in list order. Each
 * PagesPageSection registers itself in the report index as it is constructed. The loop requires
 * getPages to return a non-null list.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

import java.util.List;

/**
 * Displays summary information and a list of Pages for this Profile Entry
 * 
 */
public class PagesProfileEntrySection extends CompoundSection {
    private ProfileEntryAnalysisFacade _entry;

    public static final String REPORT_ID = "pages-profile";

    public PagesProfileEntrySection(ReportSection parent, LoadtestAnalysisFacade test_analysis, ProfileEntryAnalysisFacade entry) {
        super(parent, REPORT_ID);
        _entry = entry; 
        
        // The testcase summary is added before the loop, so it comes before all page sections in
        // the child list.
        addSection(new TestcaseSection(this, test_analysis, entry));
        List<PageStepAnalysisFacade> pages = entry.getPages();
        for(PageStepAnalysisFacade page : pages) {
            addSection(new PagesPageSection(this, test_analysis, entry, page));
        }
    }
    
    protected String getTemplateName() { return "loadtest/Pages-ProfileEntry.html"; }

    public String getTitle() {
        return TextFactory.getText("Testcase:") + " " + _entry.getName();
    }
}
