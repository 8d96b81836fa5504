/*
 * Builds the executive summary from values that other sections have already put into the data
 * provider. It adds links that jump to other sections by their section ids. It copies the slowest
 * pages chart link, and when servers were monitored it copies the CPU, memory, network and disk
 * chart links that exist. The analyze_by_users flag read from the provider picks which variant of
 * each chart link name is looked up.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.builder.ReportSectionLinkMetric;
import com.dalvinia.report.builder.ReportSectionLinkRenderer;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class ExecutiveSummarySection extends ReportSection
{
    private LoadtestAnalysisFacade _analysis;
    
	/**
	 * NAME is passed to the superclass as this section's id.
	 */
	public static final String NAME = "ExecutiveSummary";
	
	public ExecutiveSummarySection (ReportSection parent,
	                                LoadtestAnalysisFacade analysis)
	{
		super(parent, NAME);

		_analysis = analysis;
	}
	
	public String getTitle ()
	{
		return TextFactory.getText("Executive_Summary");
	}
	
	protected String getTemplateName() {
	    return "loadtest/ExecutiveSummary.html";
	}
	
	protected void initializeDataProvider(ReportSectionDataProvider provider) {
	    super.initializeDataProvider(provider);
	    
	    // The flag is read from the provider, not computed here, so it must already be set by the
	    // time this runs; it changes the chart link names looked up below.
	    boolean analyze_by_users = provider.getBoolean("analyze_by_users");
	    
	    // setup the hyperlinks to other report sections
        ReportContext context = new ReportContext(getReport());
        
	    // Each section link names its target by section id (UserCapacity, PerformanceGoals, ppd,
	    // Summary, servers), and its label is the "go to X section" text filled in with that
	    // section's localized name.
	    provider.addLink("usercap.link", 
	                     ReportSectionLinkRenderer.INSTANCE.
	                         render(new ReportSectionLinkMetric("UserCapacity", 
	                                                            TextFactory.getText("go_to_X_section_>>", 
	                                                                                new Object[] {TextFactory.getText("User_Capacity")})), 
	                                context));

        provider.addLink("perfgoals.link", 
                ReportSectionLinkRenderer.INSTANCE.
                    render(new ReportSectionLinkMetric("PerformanceGoals", 
                                                       TextFactory.getText("go_to_X_section_>>", 
                                                                           new Object[] {TextFactory.getText("Performance_Goals")})), 
                           context));
	    
        provider.addLink("slowest_pages.link", 
                ReportSectionLinkRenderer.INSTANCE.
                    render(new ReportSectionLinkMetric("ppd", 
                                                       TextFactory.getText("go_to_X_section_>>", 
                                                                           new Object[] {TextFactory.getText("Slowest_Pages")})), 
                           context));

        
        provider.addLink("tlm.link", 
                ReportSectionLinkRenderer.INSTANCE.
                    render(new ReportSectionLinkMetric("Summary", 
                                                       TextFactory.getText("go_to_X_section_>>", 
                                                                           new Object[] {TextFactory.getText("Top-level_Metrics")})), 
                           context));
        
        provider.addLink("servers.link", 
                ReportSectionLinkRenderer.INSTANCE.
                    render(new ReportSectionLinkMetric("servers", 
                                                       TextFactory.getText("go_to_X_section_>>", 
                                                                           new Object[] {TextFactory.getText("Servers")})), 
                           context));

        
        // add any relevant charts
	    provider.addLink("slowest_pages_chart", provider.getLink(SlowestPagesDetailSection.getChartLinkName(PredefinedMetricDefinition.AVG_DUR, analyze_by_users)));

	    // The server chart entries are filled only when the analysis has at least one monitored
	    // server; otherwise none of the server flags or chart links below are added.
	    if (_analysis.getServers().size() > 0)
	    {
	        provider.addBoolean("has_monitored_servers", true);
	        
    	    // A null link means no chart of that name was registered for servers. In that case
    	    // has_cpu_chart is set to false and cpu_chart is left out. When the chart exists, only
    	    // the link is copied and no true flag is added; the same pattern repeats for memory,
    	    // network and disk.
    	    String cpu = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.CPU_PCT, analyze_by_users));
    	    if (cpu == null) provider.addBoolean("has_cpu_chart", false);
            else provider.addLink("cpu_chart", cpu);

            String mem = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.MEMORY_PCT, analyze_by_users));
            if (mem == null) provider.addBoolean("has_mem_chart", false);
            else provider.addLink("mem_chart", mem);

            String net = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, analyze_by_users));
            if (net == null) provider.addBoolean("has_net_chart", false);
            else provider.addLink("net_chart", net);
            
            String disk = provider.getLink(ServerMetricSection.getChartLinkName(PredefinedMetricDefinition.DISK_PCT_IOTIME, analyze_by_users));
            if (disk == null) provider.addBoolean("has_disk_chart", false);
            else provider.addLink("disk_chart", disk);
	    }
	}
	
	/**
	 * This uses the same server-count test as initializeDataProvider.
	 */
	public boolean hasServers ()
	{
	    return _analysis.getServers().size() > 0;
	}
	
	/**
	 * These three getters render "see full analysis" links to the same section ids as above,
	 * building a new ReportContext on each call.
	 */
	public String getUserCapacitySectionLink ()
	{
	    return ReportSectionLinkRenderer.INSTANCE.
            render(new ReportSectionLinkMetric("UserCapacity", 
                                               TextFactory.getText("see_full_analysis_>>")), 
                   new ReportContext(getReport()));
	}

    public String getPerformanceGoalsSectionLink ()
    {
        return ReportSectionLinkRenderer.INSTANCE.
            render(new ReportSectionLinkMetric("PerformanceGoals", 
                                               TextFactory.getText("see_full_analysis_>>")), 
                   new ReportContext(getReport()));
    }

    public String getSlowestPagesSectionLink ()
    {
        return ReportSectionLinkRenderer.INSTANCE.
            render(new ReportSectionLinkMetric("ppd", 
                                               TextFactory.getText("see_full_analysis_>>")), 
                   new ReportContext(getReport()));
    }
}
