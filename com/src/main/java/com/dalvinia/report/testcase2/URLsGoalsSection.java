/*
 * Groups per-page URL goal tables. The constructor adds one UrlGoalsSection child for each
 * analysis returned by TransactionGoalsAnalysis.createAnalysis for the model's testcase; the group
 * renders through the generic SimpleSection.html template and starts collapsed.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline2.TransactionGoalsAnalysis;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class URLsGoalsSection extends CompoundSection
{
    public URLsGoalsSection(ReportSection psection, TestcaseReportModel model)
    {
        super(psection, URLsGoalsSection.NAME);

        // An empty analysis list leaves this section with no children; each child gets this
        // section as its parent.
        for (TransactionGoalsAnalysis analysis : TransactionGoalsAnalysis.createAnalysis(model.getTestcase()))
        {
            addSection(new UrlGoalsSection(this, analysis));
        }
    }

    public String getTitle()
    {
        return TextFactory.getText("URL_Goals");
    }

    public String getDescription()
    {
        // Reuses the same description key as URLsSection.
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


    /**
     * This differs from URLsSection.NAME so that sibling sections stay distinct.
     */
    public static final String NAME = "URLGoals";
}
