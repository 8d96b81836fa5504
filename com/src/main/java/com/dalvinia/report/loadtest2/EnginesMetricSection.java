/*
 * Shows one engine metric, such as users or CPU, for every load engine as a chart and a table.
 * Both are built in the constructor and registered as report resources. The constructor keeps
 * their ids, and initializeDataProvider turns those ids into a chart tag and an export link for
 * the template. In the table, column 0 is elapsed time from the test summary set, and each further
 * column is the chosen metric from one engine's set.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.CustomMultipleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

import java.util.List;

public class EnginesMetricSection extends ReportSection
{
	public static final String REPORT_ID = "engines";

	/**
	 * The metric this section charts and tabulates; it also supplies the title suffix and the
	 * description.
	 */
	private MetricDefinition _metric_def;
	private String _export_id;
	private String _chart_id;
	/**
	 * The full table model; the export resource uses it as is, while the page shows an abbreviated
	 * wrapper.
	 */
	private TabularDataProvider _table;
	
	public EnginesMetricSection (ReportSection parent,
								 LoadtestAnalysisFacade analysis,
								 MetricDefinition metric_def)
	{
	    super(parent, REPORT_ID);

	    _metric_def = metric_def;

	    MetricSetMap metric_sets = analysis.getResult().getMetricSetMap();
        List<? extends MetricSetDefinition> engine_subsets = analysis.getResult().getDefinition().getEngineDefinition().getSubsets();
        // The chart plots the metric across all engine subsets, which are converted to an array in
        // their list order.
        _chart_id = registerResource(new ChartResource(getReport(), "engine_chart", 
                                                      WpiChartFactory.createChart(metric_sets, engine_subsets.
                                                       toArray(new MetricSetDefinition[engine_subsets.size()]), 
                                                       metric_def, true, false, false)));

        // put the metric of each engine in a table
        MetricSetDefinition[] def_array = new MetricSetDefinition[engine_subsets.size() + 1];
        // All five arrays are parallel and one slot longer than the engine list because slot 0
        // holds elapsed time; with 3 engines they have 4 slots, and engine i goes in slot i + 1.
        IMetricSet[] metric_set_array = new IMetricSet[def_array.length];
        MetricDefinition[] metric_def_array = new MetricDefinition[def_array.length];
        String[] name_array = new String[def_array.length];
        String[] desc_array = new String[def_array.length];
        
        TestSummaryMetricDefinition summary_def = analysis.getResult().getDefinition().getTestSummaryDefinition();
        // The summary set supplies the elapsed-time values for slot 0.
        IMetricSet summary_set = analysis.getResult().getMetricSetMap().getSet(summary_def.getSetId());

        // elapsed time is taken from the summary set, the metric itself from each engine's set
        def_array[0] = summary_def;
        metric_set_array[0] = summary_set;
        metric_def_array[0] = PredefinedMetricDefinition.ELAPSED_TIME;
        name_array[0] = PredefinedMetricDefinition.ELAPSED_TIME.getName();
        desc_array[0] = PredefinedMetricDefinition.ELAPSED_TIME.getDescription();

        // Each engine slot takes its set from the metric set map by the subset's set id, with the
        // column name and description taken from the subset definition.
        for (int i = 0; i < engine_subsets.size(); i++)
        {
            def_array[i + 1] = engine_subsets.get(i);
            metric_set_array[i + 1] = analysis.getResult().getMetricSetMap().getSet(def_array[i + 1].getSetId());
            metric_def_array[i + 1] = metric_def;
            name_array[i + 1] = def_array[i + 1].getName();
            desc_array[i + 1] = def_array[i + 1].getDescription();
        }
        
        _table = new CustomMultipleMetricSetTabularModel(def_array, metric_set_array, metric_def_array, name_array, desc_array, summary_def);
        // The export name includes the metric id, so the sibling sections for different metrics
        // register distinct exports such as "engines-" plus that id.
        _export_id = registerResource(new ExportResource(getReport(), "engines-" + metric_def.getId(), _table));
	}
	
	public String getTitle ()
	{
		return TextFactory.getText("EnginesMetricSection.title_prefix") + _metric_def.getName();
	}
	
	public String getDescription() {
	    return _metric_def.getDescription();
	}
	
	protected String getTemplateName() {
	    return "loadtest/EnginesMetric.html";
	}

	public String getExportId() {
        return _export_id;
    }
	
	public String getChartId() {
        return _chart_id;
    }
	
    protected void initializeDataProvider(ReportSectionDataProvider provider) {
        super.initializeDataProvider(provider);
        
        provider.addLink("chart", getChartTag(_chart_id));
        // Only the displayed table is abbreviated; the export linked below still uses the full
        // _table.
        provider.addTable("table", new TabularDataListProvider(new AbbreviatedTabularDataProvider(_table), getReport().getMetricRenderingContext()));        
        provider.addLink("export", getExportLink(_export_id));        
    }
}
