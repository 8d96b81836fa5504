/*
 * Reuses ReplayTrendSection for one test case and overrides only the title so that it names that
 * test case.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase2.ReplayTrendSection;

public class TrendSection extends ReplayTrendSection
{
    public TrendSection(ReportSection parent_section, HTTPTestCase tc)
    {
        super(parent_section, tc);
        _testcase = tc;
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Testcase") + ": " + _testcase.getName();
    }

    /**
     * Kept here because getTitle needs the test case name.
     */
    private HTTPTestCase _testcase;
}
