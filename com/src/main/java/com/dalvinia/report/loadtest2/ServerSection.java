/*
 * Builds the compound section for one server by adding a fixed sequence of child sections in the
 * constructor: summary, processor, memory, disk, bandwidth, connections, network errors, .NET CLR,
 * ASP.NET, IIS and three IIS cache groups. Each group becomes a ServerMetricGroupSection or, when
 * server.hasAnyMetric finds none of its metrics, a SimpleSection with the "no metrics" text under
 * the same id prefix. A group section's two charts come from the same WpiChartFactory call and
 * differ only in the last boolean flag. The three private addSection overloads wrap this choice
 * for generic metric charts. Disk, bandwidth, network errors and garbage collection call
 * specialised chart methods inline.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.SimpleSection;

public class ServerSection extends CompoundSection
{
	/**
	 * The server whose name is appended to the title, heading and description.
	 */
	private ServerAnalysisFacade _server;

	/**
	 * Passed to the superclass as the section id; it has the same value for every server.
	 */
	public static final String REPORT_ID = "server";

	public ServerSection( ReportSection parent, LoadtestAnalysisFacade analysis, ServerAnalysisFacade server )
	{
		super( parent, REPORT_ID );
		_server = server;

		// Create a summary metrics section
		ServerMetricGroupSection groupSection = new ServerMetricGroupSection( this, analysis, server,
				WpiChartFactory.createServerSummaryChartAdvanced( analysis.getResult(), server, true, true,
						false, false ),
				WpiChartFactory.createServerSummaryChartAdvanced( analysis.getResult(), server, true, true,
						false, true ), TextFactory.getText( "Summary" ), TextFactory.getText( "Summary" )
						+ ": " + server.getName(), "server-summary-", PredefinedMetricDefinition.SERVER_SUMMARY_METRICS );
		// The summary group is added without a hasAnyMetric check, so it appears even when the
		// server lacks summary metrics.
		addSection( groupSection );

		// Processor metrics
		this.addSection( analysis, server, PredefinedMetricDefinition.SERVER_PROCESSOR_METRICS,
				"server-processor-", TextFactory.getText( "Processor" ) );

		// Memory metrics
		this.addSection( analysis, server, PredefinedMetricDefinition.SERVER_MEMORY_METRICS,
				"server-memory-", TextFactory.getText( "Memory" ) );

		// Disk metrics
		if( server.hasAnyMetric( PredefinedMetricDefinition.SERVER_DISK_METRICS ) )
		{
			// Create a disk metrics section
			groupSection = new ServerMetricGroupSection( this, analysis, server, WpiChartFactory
					.createServerDiskChart( analysis.getResult(), server, true, true, false, false ),
					WpiChartFactory.createServerDiskChart( analysis.getResult(), server, true, true, false,
							true ), TextFactory.getText( "Disk" ), TextFactory
							.getText( "Disk_Utilization" )
							+ ": " + server.getName(), "server-disk-", PredefinedMetricDefinition.SERVER_DISK_METRICS );
			addSection( groupSection );
		}
		else
		{
			// The placeholder keeps the group's id prefix, so either branch adds a child under
			// "server-disk-". Its heading carries no server name.
			addSection( new SimpleSection( this, "server-disk-", TextFactory.getText( "Disk" ),
					TextFactory.getText( "Disk_Utilization" ), TextFactory
							.getText( "ServerSection.no_metrics" ) ) );
		}
		// Bandwidth metrics
		if( server.hasAnyMetric( PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS ) )
		{
			// Bandwidth uses the network-traffic chart method rather than the generic metrics
			// chart.
			groupSection = new ServerMetricGroupSection( this, analysis, server, WpiChartFactory
					.createServerNetworkTrafficChart( analysis.getResult(), server, true, true, false, false ),
					WpiChartFactory.createServerNetworkTrafficChart( analysis.getResult(), server, true, true,
							false, true ), TextFactory.getText( "Bandwidth" ), TextFactory
							.getText( "Network_Bandwidth" )
							+ ": " + server.getName(), "server-netband-", PredefinedMetricDefinition.SERVER_BANDWIDTH_METRICS );
			addSection( groupSection );
		}
		else
		{
			addSection( new SimpleSection( this, "server-netband-", TextFactory.getText( "Bandwidth" ),
					TextFactory.getText( "Network_Bandwidth" ), TextFactory
							.getText( "ServerSection.no_metrics" ) ) );
		}
		// Connection metrics
		this.addSection( analysis, server, PredefinedMetricDefinition.SERVER_CONNECTION_METRICS,
				"server-netconn-", TextFactory.getText( "Connections" ) );
		// Network error metrics
		if( server.hasAnyMetric( PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS ) )
		{
			// Network errors have their own chart method as well.
			groupSection = new ServerMetricGroupSection( this, analysis, server, WpiChartFactory
					.createServerNetworkErrorChart( analysis.getResult(), server, true, true, false, false ),
					WpiChartFactory.createServerNetworkErrorChart( analysis.getResult(), server, true, true,
							false, true ), TextFactory.getText( "Errors" ), TextFactory
							.getText( "Network_Errors" )
							+ ": " + server.getName(), "server-neterr-", PredefinedMetricDefinition.SERVER_NETWORK_ERROR_METRICS );
			addSection( groupSection );
		}
		else
		{
			addSection( new SimpleSection( this, "server-neterr-", TextFactory.getText( "Errors" ),
					TextFactory.getText( "Network_Errors" ), TextFactory
							.getText( "ServerSection.no_metrics" ) ) );
		}
		
		// .NET metrics
		this.addSection( analysis, server, PredefinedMetricDefinition.CLR_MEMORY_USAGE_METRICS,
				"server-clrmem-", TextFactory.getText( ".NET_CLR_Memory_Usage" ) );
		// Garbage collection is the only .NET group built inline; the other CLR groups use the
		// generic overloads.
		if( server.hasAnyMetric( PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS ) )
		{
			groupSection = new ServerMetricGroupSection( this, analysis, server, WpiChartFactory
					.createDotNetGarbageCollectionChart( analysis.getResult(), server, true, true, false,
							false ), WpiChartFactory.createDotNetGarbageCollectionChart( analysis.getResult(),
					server, true, true, false, true ), TextFactory.getText( ".NET_CLR_Garbage_Collection" ),
					TextFactory.getText( ".NET_CLR_Garbage_Collection" ) + ": " + server.getName(),
					"server-clrgc-", PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS );
			addSection( groupSection );
		}
		else
		{
			// Title and heading are the same text here, whereas the disk, bandwidth and error
			// placeholders use a different heading.
			addSection( new SimpleSection( this, "server-clrgc-", TextFactory
					.getText( ".NET_CLR_Garbage_Collection" ), TextFactory
					.getText( ".NET_CLR_Garbage_Collection" ), TextFactory
					.getText( "ServerSection.no_metrics" ) ) );
		}
		this.addSection( analysis, server, PredefinedMetricDefinition.CLR_ERROR_METRICS,
				"server-clrerrors-", TextFactory.getText( ".NET_CLR_Errors" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.CLR_LOCK_METRICS,
				"server-clrlocks-", TextFactory.getText( ".NET_CLR_Locks" ) );
		// The six-argument overload charts the metrics separately under the chart title
		// "Thread_Count".
		this.addSection( analysis, server, PredefinedMetricDefinition.CLR_THREAD_METRICS,
				"server-clrthreads-", TextFactory.getText( ".NET_CLR_Threads" ), TextFactory.getText( "Thread_Count" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.CLR_LOADING_METRICS,
				"server-clrloading-", TextFactory.getText( ".NET_CLR_Loading" ) );
		
		// ASP.NET and IIS
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_REQ_METRICS,
				"server-aspreqexe-", TextFactory.getText( "ASP.NET_Request_Execution" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_QUEUE_METRICS,
				"server-aspqueue-", TextFactory.getText( "ASP.NET_Request_Queue" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_CACHE_METRICS,
				"server-aspcache-", TextFactory.getText( "ASP.NET_Cache" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_ERROR_METRICS,
				"server-asperr-", TextFactory.getText( "ASP.NET_Errors" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_APP_REQ_METRICS,
				"server-aspappreq-", TextFactory.getText( "ASP.NET_Application_Requests" ) );
		// The six-argument overload is used here too, with "Failed_Requests" as the chart title.
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_APP_REQ_FAIL_METRICS,
				"server-aspappreqfail-", TextFactory.getText( "ASP.NET_Application_Request_Failures" ), TextFactory
						.getText( "Failed_Requests" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_APP_ERROR_METRICS,
				"server-aspapperr-", TextFactory.getText( "ASP.NET_Application_Errors" ) );
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_SESSION_METRICS,
				"server-aspappsess-", TextFactory.getText( "ASP.NET_Sessions" ) );
		
		// The ASP.NET groups end here; the IIS groups follow.
		this.addSection( analysis, server, PredefinedMetricDefinition.ASP_APPLICATION_METRICS,
				"server-aspapps-", TextFactory.getText( "ASP.NET_Applications" ) );

		// IIS summary
		this.addSection( analysis, server, PredefinedMetricDefinition.IIS_SUMMARY_METRICS,
				"server-iissum-", TextFactory.getText( "IIS_Summary" ) );

		// IIS processor
		this.addSection( analysis, server, PredefinedMetricDefinition.IIS_PROCESSOR_METRICS,
				"server-iisproc-", TextFactory.getText( "IIS_Processor" ) );
		
		// IIS connections 
		this.addSection( analysis, server, PredefinedMetricDefinition.IIS_CONNECTION_METRICS,
				"server-iisconn-", TextFactory.getText( "IIS_Connections" ) );

		// IIS requests 
		this.addSection( analysis, server, PredefinedMetricDefinition.IIS_REQUEST_METRICS,
				"server-iisreq-", TextFactory.getText( "IIS_Requests" ) );

		// IIS memory
		this.addSection( analysis, server, PredefinedMetricDefinition.IIS_MEMORY_METRICS,
				"server-iismem-", TextFactory.getText( "IIS_Memory" ) );
		
		// The seven-argument overload takes hit percent and entries as the primary metrics and
		// hits and misses as the secondary ones. The section covers all four, but only the primary
		// pair decides whether it becomes a group or a placeholder.
		this.addSection( analysis, server, 
				new MetricDefinition[] {PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS_PERCENT, 
						PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_ENTRIES}, 
				"server-iisfilecache-",
				TextFactory.getText( "IIS_File_Cache" ), 
				new MetricDefinition[] {PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS,
					PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_MISSES},
				TextFactory.getText("Cache_Hits_/_Misses"));

		// Same layout as the file cache group, for the URI cache counters.
		this.addSection( analysis, server, 
				new MetricDefinition[] {PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS_PERCENT, 
						PredefinedMetricDefinition.WEBSERVER_URI_CACHE_ENTRIES}, 
				"server-iisuricache-",
				TextFactory.getText( "IIS_URI_Cache" ), 
				new MetricDefinition[] {PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS,
					PredefinedMetricDefinition.WEBSERVER_URI_CACHE_MISSES},
				TextFactory.getText("Cache_Hits_/_Misses"));
		
		// Same layout again, for the kernel URI cache counters.
		this.addSection( analysis, server, 
				new MetricDefinition[] {PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT, 
						PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_ENTRIES}, 
				"server-iiskeruricache-",
				TextFactory.getText( "IIS_Kernel_URI_Cache" ), 
				new MetricDefinition[] {PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS,
					PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_MISSES},
				TextFactory.getText("Cache_Hits_/_Misses"));
	}

	/**
	 * Both charts are built from the same definitions and differ only in the last boolean flag.
	 * The group heading adds the server name, so "Memory" on server "web1" gives "Memory: web1".
	 */
	private void addSection( LoadtestAnalysisFacade analysis, ServerAnalysisFacade server,
			MetricDefinition[] definitions, String sectionId, String sectionTitle )
	{
		// Create a metric group section, or a placeholder if the server has none of the metrics
		if( server.hasAnyMetric( definitions ) )
		{
			ServerMetricGroupSection groupSection = new ServerMetricGroupSection( this, analysis, server,
					WpiChartFactory.createServerMetricsChart( analysis.getResult(), server, true, true, false,
							false, definitions ), WpiChartFactory.createServerMetricsChart( analysis
							.getResult(), server, true, true, false, true, definitions ), sectionTitle,
					sectionTitle + ": " + server.getName(), sectionId, definitions );
			addSection( groupSection );
		}
		else
		{
			// The placeholder uses sectionTitle as both title and heading, with no server name.
			addSection( new SimpleSection( this, sectionId, sectionTitle, sectionTitle, TextFactory
					.getText( "ServerSection.no_metrics" ) ) );
		}
	}

	/**
	 * Like the five-argument overload, except that both charts receive separateChartMetrics true
	 * and chartTitle.
	 */
	private void addSection( LoadtestAnalysisFacade analysis, ServerAnalysisFacade server,
			MetricDefinition[] definitions, String sectionId, String sectionTitle, String chartTitle )
	{
		// Create a metric group section, or a placeholder if the server has none of the metrics
		if( server.hasAnyMetric( definitions ) )
		{
			ServerMetricGroupSection groupSection = new ServerMetricGroupSection( this, analysis, server,
					WpiChartFactory.createServerMetricsChart( analysis.getResult(), server, true, true, false,
							false, definitions, true /* separateChartMetrics */, chartTitle ), WpiChartFactory
							.createServerMetricsChart( analysis.getResult(), server, true, true, false,
									true, definitions, true /* separateChartMetrics */, chartTitle ), sectionTitle,
					sectionTitle + ": " + server.getName(), sectionId, definitions );
			addSection( groupSection );
		}
		else
		{
			addSection( new SimpleSection( this, sectionId, sectionTitle, sectionTitle, TextFactory
					.getText( "ServerSection.no_metrics" ) ) );
		}
	}

	/*
	 * Charts the primary definitions together with a set of secondary definitions; the section
	 * covers both sets.
	 */
	private void addSection( LoadtestAnalysisFacade analysis, ServerAnalysisFacade server,
			MetricDefinition[] definitions, String sectionId, String sectionTitle, MetricDefinition[] secondarydef, String secondaryDefinitionTitle )
	{
		// Create a metric group section, or a placeholder if the server has none of the metrics
		if( server.hasAnyMetric( definitions ) )
		{	MetricDefinition[] allDefinitions = definitions;
			// When secondarydef is null, allDefinitions remains the primary array itself.
			// Otherwise a new array holds the primary entries first and the secondary ones after
			// them: two plus two gives indices 0..1 and 2..3.
			if (secondarydef != null) {
				allDefinitions = new MetricDefinition[definitions.length + secondarydef.length];
				System.arraycopy(definitions, 0, allDefinitions, 0, definitions.length);
				System.arraycopy(secondarydef, 0, allDefinitions, definitions.length, secondarydef.length);
			}
			// The charts receive the primary and secondary arrays separately, while the group
			// section receives the merged array.
			ServerMetricGroupSection groupSection = new ServerMetricGroupSection( this, analysis, server,
					WpiChartFactory.createServerMetricsChart( analysis.getResult(), server, true, true, false,
							false, definitions, true /* separateChartMetrics */, secondaryDefinitionTitle, secondarydef), WpiChartFactory
							.createServerMetricsChart( analysis.getResult(), server, true, true, false,
									true, definitions, true /* separateChartMetrics */, secondaryDefinitionTitle, secondarydef), sectionTitle,
					sectionTitle + ": " + server.getName(), sectionId, allDefinitions );
			addSection( groupSection );
		}
		else
		{
			// The placeholder is chosen only from the primary definitions, even if the server has
			// secondary metrics.
			addSection( new SimpleSection( this, sectionId, sectionTitle, sectionTitle, TextFactory
					.getText( "ServerSection.no_metrics" ) ) );
		}
	}
	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		// The title uses the "Server" prefix; the heading below uses "Server_Analysis".
		return TextFactory.getText( "Server" ) + ": " + _server.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getHeading()
	{
		return TextFactory.getText( "Server_Analysis" ) + ": " + _server.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription()
	{
		// The server name is passed as a format argument to the localised description text.
		return TextFactory.getText( "ServerSection.description", new Object[] { _server.getName() } );
	}

	/**
	 * {@inheritDoc}
	 */
	protected String getTemplateName()
	{
		return "SimpleSection.html";
	}

	/**
	 * By default, all servers are expanded.
	 * 
	 * @see com.dalvinia.report.builder.ReportSection#isExpandedByDefault()
	 */
	public boolean isExpandedByDefault()
	{
		return true;
	}

}
