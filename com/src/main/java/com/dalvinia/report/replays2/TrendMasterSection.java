/*
 * Compound section that gathers one TrendSection per test case, in array order, with this section
 * as parent. It renders with the generic SimpleSection template and takes localized title and
 * description text.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class TrendMasterSection extends CompoundSection
{
    public TrendMasterSection(ReportSection parent_section, HTTPTestCase[] testcases)
    {
        super(parent_section, NAME);
        for(HTTPTestCase tc : testcases)
            addSection(new TrendSection(this, tc));
    }

    @Override
    protected String getTemplateName()
    {
        return "SimpleSection.html";
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Performance_Trends");
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("ReplaysReport.trend.description");
    }

    public static final String NAME = "TrendMaster";
}
