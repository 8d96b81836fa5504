/*
 * Shows the URL table for one page, taken from a PageAnalysisFacade, together with an export link.
 * The constructor caches the facade's table model. initializeDataProvider shows that model through
 * an AbbreviatedTabularDataProvider wrapper, registers the unwrapped model for export, and then
 * publishes the export link built from the registration id.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class UrlSection extends ReportSection
{
    public UrlSection(ReportSection parent, PageAnalysisFacade analysis)
    {
        super(parent, NAME);

        _analysis = analysis;

        // Fetched once, so the displayed table and the export resource always share this one model
        // instance.
        _table_model = _analysis.getTableModel();
    }

    public String getTitle()
    {
        return TextFactory.getText("URLs_for_page") + ": " + _analysis.getTitle();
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

        // Only the on-page table is wrapped for abbreviation; the export resource below receives
        // _table_model directly.
        provider.addTable("table", 
                          new TabularDataListProvider(new AbbreviatedTabularDataProvider(_table_model), 
                          getReport().getMetricRenderingContext()));

        // Registered before addLink, because getExportLink needs the id returned here.
        String result_access_id = registerResource(new ExportResource(getReport(),
                                                                      "export",
                                                                      _table_model));

        provider.addLink("export", getExportLink(result_access_id));
    }

    private PageAnalysisFacade _analysis;
    private MetricSetTabularModel _table_model;

    /**
     * All UrlSection siblings under URLsSection carry this same name, and it equals
     * UrlGoalsSection.NAME.
     */
    public static final String NAME = "url";
}
