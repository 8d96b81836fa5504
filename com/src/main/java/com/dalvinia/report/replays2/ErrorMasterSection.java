/*
 * Compound section that gathers one ErrorsSection per replay, added in array order with this
 * section as parent. Its title and description come from localized text keys, and it renders with
 * the generic SimpleSection template.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

/**
 * Section that references ErrorSection(s) for test case suites with
 * replays.
 *
 */
public class ErrorMasterSection extends CompoundSection
{
    public ErrorMasterSection(ReportSection parent_section, HTTPTestCaseReplay[] trs)
    {
        super(parent_section, NAME);
        for(HTTPTestCaseReplay tr : trs)
            addSection(new ErrorsSection(this, tr));
    }

    @Override
    protected String getTemplateName()
    {
        return "SimpleSection.html";
    }

    @Override
    public String getTitle()
    {
        return TextFactory.getText("Errors");
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("ReplaysReport.errors.description");
    }

    /**
     * Name passed to the superclass constructor for this section.
     */
    public static final String NAME = "ErrorsMaster";
}
