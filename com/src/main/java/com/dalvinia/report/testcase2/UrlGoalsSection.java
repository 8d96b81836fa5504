/*
 * Shows one TransactionGoalsAnalysis as a table with an export link. The table model is fetched
 * once in the constructor. initializeDataProvider hands that same instance both to the rendered
 * table, formatted with the report's metric rendering context, and to an ExportResource whose
 * registration id becomes the export link.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline2.TransactionGoalsAnalysis;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class UrlGoalsSection extends ReportSection
{
    public UrlGoalsSection(ReportSection parent, TransactionGoalsAnalysis analysis)
    {
        super(parent, NAME);

        _analysis = analysis;

        // Caching here means display and export read the same model instance for the lifetime of
        // the section.
        _table_model = _analysis.getTableModel();
    }

    public String getTitle()
    {
        return TextFactory.getText("URL_goals_for_page") + ": " + _analysis.getTitle();
    }

    public boolean isExpandedByDefault()
    {
        return false;
    }

    protected String getTemplateName()
    {
        return "testcase/url.html";
    }

    protected void initializeDataProvider(ReportSectionDataProvider provider)
    {
        super.initializeDataProvider(provider);

        provider.addTable("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));

        // Registration must come before addLink, because the link is built from the id it returns.
        String result_access_id = registerResource(new ExportResource(getReport(),
                                                                      "export",
                                                                      _table_model));

        provider.addLink("export", getExportLink(result_access_id));
    }

    private TransactionGoalsAnalysis _analysis;
    private MetricSetTabularModel _table_model;

    /**
     * Every child of URLsGoalsSection carries this same name, and it also equals UrlSection.NAME.
     */
    public static final String NAME = "url";
}
