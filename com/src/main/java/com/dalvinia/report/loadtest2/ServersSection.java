/*
 * Builds the top-level servers section. When the server definition counts at least one server, it
 * adds a checklist, then one ServerSection per server, then the detailed ServerMetricsSection;
 * with no servers it has no children. In either case it registers itself in the report index under
 * "servers" and is hidden in its parent.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class ServersSection extends CompoundSection
{
	public static final String REPORT_ID = "servers";

	public ServersSection( ReportSection parent, LoadtestAnalysisFacade analysis )
	{
		super( parent, REPORT_ID );

		// The decision uses the count from the server definition, not the size of getServers().
		if( analysis.getResult().getDefinition().getServerDefinition().getNumberServers() > 0 )
		{
			this.addSection( new ServerChecklistSection( this, analysis ) );

			// Per-server sections are added in the order that getServers returns them, between the
			// checklist and the detailed metrics.
			for( ServerAnalysisFacade server : analysis.getServers() )
			{
				this.addSection( new ServerSection( this, analysis, server ) );
			}

			// Display detailed metric sections - only when there are servers
			this.addSection( new ServerMetricsSection( this, analysis ) );
		}

		// These steps run even when no child sections were added, so the index entry always
		// exists.
		getReport().getIndex().addEntry( REPORT_ID, this );
		this.setShowInParent( false );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return TextFactory.getText( "Servers" );
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeading()
	{
		return getTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		return TextFactory.getText( "ServersSection.description" );
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getTemplateName()
	{
		return "SimpleSection.html";
	}

	/**
	 * By default, this section is expanded.
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#isExpandedByDefault()
	 */
	public boolean isExpandedByDefault()
	{
		return true;
	}
}
