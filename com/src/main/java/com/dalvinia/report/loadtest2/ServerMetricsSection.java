/*
 * Groups one ServerMetricSection per server metric under a compound section that starts collapsed.
 * Before it builds the children, the constructor removes ELAPSED_TIME from the collection returned
 * by discoverAvailableDefinitions on the server definition.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerMetricAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class ServerMetricsSection extends CompoundSection
{
	public static final String REPORT_ID = "server-metrics";

	public ServerMetricsSection( ReportSection parent, LoadtestAnalysisFacade analysis )
	{
		super( parent, REPORT_ID );

		// Remove the elapsed time from the available server metrics
		analysis.getResult().getDefinition().getServerDefinition().discoverAvailableDefinitions()
				.remove( PredefinedMetricDefinition.ELAPSED_TIME );

		// Children are added in the order that getServerMetrics returns them.
		for( ServerMetricAnalysisFacade metric : analysis.getServerMetrics() )
		{
			this.addSection( new ServerMetricSection( this, metric ) );
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return TextFactory.getText( "Individual_Metrics" );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeading()
	{
		return TextFactory.getText( "Detailed_Server_Metrics" );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		return TextFactory.getText( "ServerMetricsSection.description" );
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getTemplateName()
	{
		return "SimpleSection.html";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isExpandedByDefault()
	{
		return false;
	}
}
