/*
 * Assembles the testcase report from a single TestcaseReportModel, built either from a testcase or
 * from one of its replays. Both constructors end in init, which writes the header titles into the
 * report data provider and runs the shared data-provider setup. It then attaches a header, seven
 * content sections and a footer under the root section. Summary is the section opened by default,
 * and the report is keyed as "testcase".
 */
package com.dalvinia.report.testcase2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.testcase.TestcaseReportModel;

/*
 * Testcase Report
 */
public class TestcaseReport2 extends CompoundReport
{
    public TestcaseReport2(HTTPTestCase testcase)
    {
        super(testcase.getName());

        TestcaseReportModel model = new TestcaseReportModel(testcase);
        
        init(model);
    }

    /**
     * For a replay the report name comes from the parent testcase, so a replay report and its
     * testcase report share a name.
     */
    public TestcaseReport2(HTTPTestCaseReplay replay)
    {
        super(replay.getParent().getName());

        TestcaseReportModel model = new TestcaseReportModel(replay);
        
        init(model);
    }

    private void init(TestcaseReportModel model)
    {
        ReportDataProvider provider = getReportDataProvider();

        provider.addString("header.title1", TextFactory.getText("Testcase_Report"));
        provider.addString("header.title2", model.getName());

        // Runs after the two header strings are in the provider, so they are already present when
        // the shared setup executes.
        initializeSharedDataProvider();

        setHeaderSection(new HeaderSection(getRootSection()));

        addSection(new SummarySection(getRootSection(), model));

        addSection(new PagesSection(getRootSection(), model));
       
        addSection(new PageGoalsSection(getRootSection(), model));

        addSection(new URLsSection(getRootSection(), model));
       
        addSection(new URLsGoalsSection(getRootSection(), model));

        // The trend and errors sections take the underlying testcase from the model rather than
        // the model itself.
        addSection(new ReplayTrendSection(getRootSection(), model.getTestcase()));

        addSection(new ErrorsSection(getRootSection(), model.getTestcase()));

        setFooterSection(new FooterSection(getRootSection()));
    }


    public ReportSection getDefaultSection()
    {
        // Looks the summary up by name on each call and returns whatever the root section finds
        // for that name.
        return getRootSection().getSectionByName(SummarySection.NAME);
    }


    public String getReportKey()
    {
        return REPORT_ID;
    }

    public static final String REPORT_ID = "testcase";
}
