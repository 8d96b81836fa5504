/*
 * Supplies a report section's data for user-capacity results from a load-test analysis. The
 * constructor registers the section in the report index under REPORT_ID and keeps both the parent
 * analysis and its user-capacity analysis. initializeSharedDataProvider writes the estimated
 * capacity, up to two extra capacity lines and the maximum users analyzed under "shared.usercap."
 * keys. initializeDataProvider adds goals, a chart link, a table and an export link to the
 * section's own provider, unless lite restrictions are enabled.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class UserCapacity2Section extends ReportSection
{
    private final UserCapacity2AnalysisFacade _analysis;
    private final LoadtestAnalysisFacade _parent_analysis;

    public static final String REPORT_ID = "UserCapacity";

    public UserCapacity2Section(ReportSection parent, LoadtestAnalysisFacade analysis)
    {
        super(parent, REPORT_ID );
        // Registration hands this section to the index before the two analysis fields below are
        // assigned, so they are still null during addEntry.
        getReport().getIndex().addEntry(REPORT_ID, this);

        _parent_analysis = analysis;
        _analysis = analysis.getUserCapacity();
    }

    public String getTitle()
    {
        return TextFactory.getText("User_Capacity");
    }

    public String getDescription()
    {
        return TextFactory.getText("UserCapacity2Section.description");
    }

    protected String getTemplateName()
    {
        return "loadtest/UserCapacity2.html";
    }

    @Override
    public void initializeSharedDataProvider(ReportDataProvider provider)
    {
        provider.addString("shared.usercap.est_cap", _analysis.getEstimatedCapacity());

        // Each optional line gets its has_ flag in both branches, so a template can test the flag;
        // the line text is added only when it exists.
        if (_analysis.hasSecondCapacityLine())
        {
            provider.addBoolean("shared.usercap.has_2nd_line", true);
            provider.addString("shared.usercap.2nd_line", _analysis.getSecondCapacityLine());
        }
        else
        {
            provider.addBoolean("shared.usercap.has_2nd_line", false);
        }

        if (_analysis.hasThirdCapacityLine())
        {
            provider.addBoolean("shared.usercap.has_3rd_line", true);
            provider.addString("shared.usercap.3rd_line", _analysis.getThirdCapacityLine());
        }
        else
        {
            provider.addBoolean("shared.usercap.has_3rd_line", false);
        }

        provider.addString("shared.usercap.max_users", _analysis.getMaximumUsersAnalyzed());
    }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);

        // Under lite restrictions the section keeps only what the base class added: no goals,
        // chart, table or export link.
        if (_parent_analysis.areLiteRestrictionsEnabled())
        {
            return;
        }

        provider.addString("goals_total", _analysis.getTotalGoals());
        provider.addString("goals_page", _analysis.getPageGoals());
        provider.addString("goals_txn", _analysis.getTransactionGoals());
        provider.addString("goals_test", _analysis.getTestGoals());

        // The chart is registered as a resource first, and the id it returns is turned into the
        // tag stored under "chart".
        provider.addLink("chart", getChartTag(
                registerResource(new ChartResource(getReport(), "usercap", WpiChartFactory.createUserCapacity2Chart(_analysis)))
        ));

        provider.addTable("table", new TabularDataListProvider(_analysis.getTableModel(), getReport().getMetricRenderingContext()));

        // The export is built from the same table model as the table above, and uses the same
        // "usercap" name as the chart resource.
        provider.addLink("export", getExportLink(
                registerResource(new ExportResource(getReport(), "usercap", _analysis.getTableModel()))
        ));
    }
}
