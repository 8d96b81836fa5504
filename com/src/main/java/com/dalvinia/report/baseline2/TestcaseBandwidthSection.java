package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

/**
 * Baseline report section to show testcase bandwidth analysis
 */
public class TestcaseBandwidthSection extends ReportSection {

    /**
     * The table model is built once here, so the export resource and every later render use the
     * same data.
     */
    public TestcaseBandwidthSection(ReportSection parent, BaselineReportModel model) {
        super(parent, NAME);
        
        _table_model = new TestcaseBandwidthAnalysisFacade(model).getTableModel();
        // The export resource shares this table model under the "testband_export" name.
        registerResource(new ExportResource(getReport(), "testband_export", _table_model));
    }

    protected String getTemplateName() {
        return "baseline/TestcaseBandwidth.html";
    }

    public String getTitle() {
        return TextFactory.getText("Baseline.TestcaseBandwidth.title");
    }

    protected void registerData(HashMap data_map) {
        super.registerData(data_map);
        
        // The table is wrapped with the report's rendering context so each cell is formatted by
        // its column's renderer.
        TabularDataListProvider data_list = new TabularDataListProvider(_table_model, getReport().getMetricRenderingContext());

        // The template reads the rows under "testband_table".
        data_map.put("testband_table", data_list);
    }

    /**
     * This section is not navigable on its own
     * @return false
     */
    public boolean isNavigable() {
        return false;
    }
    
    /**
     * This section is shown within its parent
     * @return true
     */
    public boolean isShownInParent() {
        return true;
    }
    
    /** Table model of the testcase bandwidth analysis */
    private MetricSetTabularModel _table_model;

    /** Constant containing the name of this section */
    public static final String NAME = "testcase_bandwidth";
}
