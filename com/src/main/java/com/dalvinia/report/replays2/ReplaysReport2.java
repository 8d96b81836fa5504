/*
 * Assembles the replays report from an array of replays. It builds one shared ReplaysReportModel
 * and collects each replay's parent test case. It then adds a header, the summary, pages, trend
 * and error sections under the root in that order, and a footer. Last, it adds header strings and
 * initializes the shared data provider.
 */
package com.dalvinia.report.replays2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class ReplaysReport2 extends CompoundReport
{
    public ReplaysReport2(HTTPTestCaseReplay[] trs)
    {
        // The array must hold at least one replay; an empty array throws
        // ArrayIndexOutOfBoundsException here. The report is named after the first replay's test
        // case.
        super(trs[0].getTestcase().getName());
        ReplaysReportModel model = new ReplaysReportModel(trs);
        // tcs[i] is the parent of trs[i]; duplicates are kept, so two replays of one test case
        // yield two trend sections.
        HTTPTestCase[] tcs = new HTTPTestCase[trs.length];
        for(int i = 0; i < trs.length; ++i)
            tcs[i] = trs[i].getParent();
        setHeaderSection(new HeaderSection(getRootSection()));

        addSection(new SummarySection(getRootSection(), model));
        addSection(new PagesMasterSection(getRootSection(), model.getReplays()));
        addSection(new TrendMasterSection(getRootSection(), tcs));
        addSection(new ErrorMasterSection(getRootSection(), trs));

        setFooterSection(new FooterSection(getRootSection()));

        ReportDataProvider data_provider = getReportDataProvider();
        data_provider.addString("header.title1", TextFactory.getText("Baseline_Performance_Analysis"));
        data_provider.addString("header.title2", trs[0].getTestcase().getName());
        // Runs only after all sections and header strings are in place.
        initializeSharedDataProvider();
    }

    @Override
    public ReportSection getDefaultSection()
    {
        // The summary is the default section, found by name from the root.
        return getRootSection().getSectionByName(SummarySection.NAME);
    }

    @Override
    public String getReportKey()
    {
        return REPORT_ID;
    }

    public static final String REPORT_ID = "replays2";
}
