/*
 * Builds the report section for one server metric, using a ServerMetricAnalysisFacade for the
 * metric definition and two metric sets: one by user level and one combined over time.
 * initializeSharedDataProvider builds up to two charts, registers them as chart resources and
 * publishes their tags as shared links under keys from getChartLinkName. initializeDataProvider
 * later reads those links back through the same keys and republishes them under section-local
 * names, beside the tables and export links. Section-level initialization therefore depends on
 * shared initialization having already run. Each half of both methods runs only when its
 * "analyze_by_users" or "analyze_by_time" flag is set.
 */
package com.dalvinia.report.loadtest2;

import com.dalvinia.chart.WpiChart;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;

/**
 * Report section for an individual server metric.
 */
public class ServerMetricSection extends ReportSection
{
	/**
	 * Source of the metric definition and of both metric sets; it is assigned once in the
	 * constructor and read by every other method.
	 */
	private ServerMetricAnalysisFacade _analysis;

	/**
	 * Also serves as the prefix of resource ids: the metric id is appended, so a metric with id
	 * "cpu" gives "server-metric-cpu".
	 */
	public static final String REPORT_ID = "server-metric-";

	/**
	 * Evaluates to "server-metric-byusers" and prefixes only the user-level export id, which keeps
	 * it apart from the by-time export id of the same metric.
	 */
	public static final String USER_LEVEL_REPORT_ID = REPORT_ID + "byusers";

	public ServerMetricSection( ReportSection parent, ServerMetricAnalysisFacade analysis )
	{
		super( parent, REPORT_ID );
		_analysis = analysis;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		// TODO: i18n
		return _analysis.getMetricDef().getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		// TODO: i18n
		return _analysis.getMetricDef().getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getTemplateName()
	{
		return "loadtest/ServerMetric.html";
	}

	/**
	 * The key both publishes and looks up a shared chart link, so writer and reader must pass the
	 * same byUsers value. With id "cpu", true gives "shared.server.chart.byusers.cpu" and false
	 * gives "shared.server.chart.cpu".
	 */
	public static String getChartLinkName( MetricDefinition metricDef, boolean byUsers )
	{
		StringBuffer buf = new StringBuffer();
		buf.append( "shared.server.chart." );
		if( byUsers )
		{
			buf.append( "byusers." );
		}
		buf.append( metricDef.getId() );
		return buf.toString();
	}

	// For creating the shared content
	public void initializeSharedDataProvider( ReportDataProvider dataProvider )
	{
		super.initializeSharedDataProvider( dataProvider );

		// Create the charts up front so links are available to reuse
		if( dataProvider.getBoolean( "analyze_by_users" ) )
		{
			// This call and the combined-chart call below take different data and differ only in
			// their last boolean flag.
			WpiChart userlevelChart = WpiChartFactory.createMultipleServersMetricChart(
					_analysis.getUserlevelSetDefinition(), _analysis.getUserlevelMetricSet(), _analysis
							.getMetricDef().getName(), true, true, false, true );
			ChartResource resource = new ChartResource( getReport(), REPORT_ID
					+ _analysis.getMetricDef().getId(), userlevelChart );
			dataProvider.addLink( getChartLinkName( _analysis.getMetricDef(), true ),
					getChartTag( registerResource( resource ) ) );
		}

		if( dataProvider.getBoolean( "analyze_by_time" ) )
		{
			WpiChart combinedChart = WpiChartFactory.createMultipleServersMetricChart(
					_analysis.getCombinedSetDefinition(), _analysis.getCombinedMetricSet(),
					_analysis.getMetricDef().getName(), true, true, false, false );
			ChartResource resource = new ChartResource( getReport(), REPORT_ID
					+ _analysis.getMetricDef().getId(), combinedChart );
			dataProvider.addLink( getChartLinkName( _analysis.getMetricDef(), false ),
					getChartTag( registerResource( resource ) ) );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void initializeDataProvider( ReportSectionDataProvider dataProvider )
	{
		super.initializeDataProvider( dataProvider );

		if( dataProvider.getBoolean( "analyze_by_users" ) )
		{
			// Load the userlevel example and copy metrics into a custom metric set
			MetricSetDefinition userlevelDef = _analysis.getUserlevelSetDefinition();
			IMetricSet userlevelValues = _analysis.getUserlevelMetricSet();

			// Slot 0 is written without a check, so the user-level definition must hold at least
			// one entry. With n definitions, column 0 is USER_LEVEL and columns 1..n-1 take
			// definitions 0..n-2.
			MetricDefinition[] totalDefs = new MetricDefinition[userlevelDef.getNumberDefinitions()];
			totalDefs[0] = PredefinedMetricDefinition.USER_LEVEL;
			for( int i = 0; i < totalDefs.length - 1; i++ )
			{
				totalDefs[i + 1] = userlevelDef.getDefinition( i );
			}

			// Re-exposes the shared chart link under the local name "chart_byusers".
			dataProvider.addLink( "chart_byusers", dataProvider.getLink( getChartLinkName( _analysis
					.getMetricDef(), true ) ) );
			CustomMetricSetTabularModel userlevelModel = new CustomMetricSetTabularModel( userlevelDef,
					userlevelValues, totalDefs );
			dataProvider.addTable( "table_byusers", new TabularDataListProvider( userlevelModel, this
					.getReport().getMetricRenderingContext() ) );
			// The export receives the same unwrapped model that backs the table.
			ExportResource resource = new ExportResource( getReport(), USER_LEVEL_REPORT_ID + _analysis.getMetricDef().getId(), userlevelModel );
			dataProvider.addLink( "export_byusers", getExportLink( registerResource( resource ) ) );
		}

		if( dataProvider.getBoolean( "analyze_by_time" ) )
		{
			dataProvider.addLink( "chart_bytime", dataProvider.getLink( getChartLinkName( _analysis
					.getMetricDef(), false ) ) );
			MetricSetDefinition setDef = _analysis.getCombinedSetDefinition();
			IMetricSet setValues = _analysis.getCombinedMetricSet();
			SimpleMetricSetTabularModel combinedModel = new SimpleMetricSetTabularModel( setDef,
					setValues );
			// Only the on-page table goes through AbbreviatedTabularDataProvider; the export below
			// receives the full combinedModel.
			dataProvider.addTable( "table_bytime", new TabularDataListProvider(
					new AbbreviatedTabularDataProvider( combinedModel ), this.getReport()
							.getMetricRenderingContext() ) );
			ExportResource resource = new ExportResource( getReport(), REPORT_ID + _analysis.getMetricDef().getId(), combinedModel );
			dataProvider.addLink( "export_bytime", getExportLink( registerResource( resource ) ) );
		}
	}
}
