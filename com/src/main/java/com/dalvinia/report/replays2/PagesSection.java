/*
 * Shows the page metrics table for one replay model. The constructor fetches the table model once
 * from the analysis facade and registers it as an export resource named "export". registerData
 * then puts the same model under "table", wrapped with the report's metric rendering context, so
 * the template and the export draw on one model.
 */
package com.dalvinia.report.replays2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.testcase.TestcaseReportModel;

import java.util.HashMap;

public class PagesSection extends ReportSection
{
    public PagesSection(ReportSection parent_section, TestcaseReportModel model)
    {
        super(parent_section, NAME);
        _model = model;
        // Fetched once and kept, so the export resource and the template data share one instance.
        _table_model = _model.getTestcaseAnalysisFacade().getTableModel();
        registerResource(new ExportResource(getReport(), "export", _table_model));
    }

    @Override
    public String getTitle()
    {
        // The title names the parent, and the description names the replay's test case.
        return TextFactory.getText("Testcase") + ": " + _model.getParentName();
    }

    @Override
    public String getDescription()
    {
        return TextFactory.getText("Replay") + ": " + _model.getTestcase().getName();
    }

    @Override
    protected String getTemplateName()
    {
        return "replays/Pages.html";
    }

    @Override
    protected void registerData(HashMap map)
    {
        super.registerData(map);
        // Wraps the model for list-style access using the report's metric rendering context.
        map.put("table", new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext()));
    }

    private TestcaseReportModel _model;
    private MetricSetTabularModel _table_model;

    public static final String NAME = "Summary";
}
