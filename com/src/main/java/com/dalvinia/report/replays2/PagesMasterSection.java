/*
 * Compound section that gathers one PagesSection per replay model, in list order, with this
 * section as parent. It renders with the generic SimpleSection template.
 */
package com.dalvinia.report.replays2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.List;

public class PagesMasterSection extends CompoundSection
{
    public PagesMasterSection(ReportSection parent_section, List<TestcaseReportModel> replays)
    {
        super(parent_section, NAME);
        for(TestcaseReportModel model : replays)
            addSection(new PagesSection(this, model));
    }

    @Override
    protected String getTemplateName()
    {
        return "SimpleSection.html";
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Page_Metrics");
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("ReplaysReport.pages.description");
    }

    public static final String NAME = "PagesMaster";
}
