/*
 * Groups per-page URL metric tables. For each PageAnalysisFacade the model provides, the
 * constructor adds a UrlSection child under this section; the group starts collapsed and uses the
 * generic SimpleSection.html template.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class URLsSection extends CompoundSection
{
    public URLsSection(ReportSection psection, TestcaseReportModel model)
    {
        super(psection, URLsSection.NAME);

        // Children follow the order in which the model returns the facades; with none, the section
        // has no children.
        for (PageAnalysisFacade facade : model.getPageAnalysisFacades())
        {
            addSection(new UrlSection(this, facade));
        }
    }

    public String getTitle()
    {
        return TextFactory.getText("URL_Metrics");
    }

    public String getDescription()
    {
        return TextFactory.getText("TestcaseReport.urls.description");
    }

    protected String getTemplateName()
    {
        return "SimpleSection.html";
    }

    public boolean isExpandedByDefault()
    {
        return false;
    }

    public static final String NAME = "URLs";
}
