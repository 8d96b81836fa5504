/*
 * Shows the errors of one replay by reusing the testcase2 ErrorsSection on the replay's test case
 * and changing only the title and description.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;

/**
 * Section that shows test case replay errors.
 *
 */
public class ErrorsSection extends com.dalvinia.report.testcase2.ErrorsSection
{
    public ErrorsSection(ReportSection parent_section, HTTPTestCaseReplay ptr)
    {
        super(parent_section, ptr.getTestcase());
        _replay = ptr;
    }

    @Override
    public String getTitle()
    {
        // The title names the replay's parent through string concatenation, and the description
        // names the replay's own test case.
        return TextFactory.getText("Testcase") + ": " + _replay.getParent();
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("Replay") + ": " + _replay.getTestcase().getName();
    }

    private HTTPTestCaseReplay _replay;
}
