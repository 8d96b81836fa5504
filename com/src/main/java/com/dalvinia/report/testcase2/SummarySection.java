/*
 * Supplies the summary block of a testcase report. The constructor keeps the TestcaseReportModel,
 * and when section data is requested, initializeDataProvider copies eight model values into the
 * provider as strings under short keys, alongside the title, description and the
 * testcase/Summary.html template name.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

public class SummarySection extends ReportSection
{
    private TestcaseReportModel _model;

    public SummarySection(ReportSection psection, TestcaseReportModel model)
    {
        super(psection, SummarySection.NAME);
        _model = model;
    }

    public String getTitle()
    {
        return TextFactory.getText("Summary");
    }

    public String getDescription()
    {
        return TextFactory.getText("TestcaseReport.summary.description");
    }

    protected String getTemplateName()
    {
        return "testcase/Summary.html";
    }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        // Base-class entries go in first and the eight keys below are added on top; each key
        // string is the only handle on its value.
        super.initializeDataProvider(provider);
        
        provider.addString("tot_dur", _model.getTotalDuration());
        provider.addString("num_pages", _model.getNumberPages());
        provider.addString("num_txns", _model.getNumberTransactions());
        provider.addString("num_imgs", _model.getNumberImages());
        provider.addString("tot_size", _model.getTotalSize());
        provider.addString("avg_pgsz", _model.getAveragePageSize());
        provider.addString("avg_img", _model.getAverageImageSize());
        provider.addString("tot_img", _model.getTotalImageSize());
    }


    /**
     * TestcaseReport2.getDefaultSection looks this section up by this name, so changing it changes
     * which section opens by default.
     */
    public static final String NAME = "Summary";
}
