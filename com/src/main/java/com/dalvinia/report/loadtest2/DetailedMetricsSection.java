/*
 * Groups the detailed metrics into one compound section. The top-level metrics subsection is
 * always added. The testcase summary and one pages subsection per profile entry are added only
 * when metric collection was not limited to bandwidth metrics. Subsections are added in the
 * constructor, in display order.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.report.builder.CompoundSection;
import com.dalvinia.report.builder.ReportSection;

public class DetailedMetricsSection extends CompoundSection
{
	public static final String REPORT_ID = "metrics";

	public DetailedMetricsSection (ReportSection parent, 
								   LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);
		
		addSection(new TopLevelMetricsSection(this, analysis));

		// Bandwidth-only results skip the testcase and page subsections, leaving only the
		// top-level metrics.
		if (!analysis.getResult().getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly())
		{
			addSection(new TestcasesSummarySection(this, analysis));
			for (ProfileEntryAnalysisFacade profile_entry : analysis.getProfileEntries())
				addSection(new PagesProfileEntrySection(this, analysis, profile_entry));
		}
		
		setShowInParent(false);
	}
	
	public String getTitle ()
	{
		return TextFactory.getText("Detailed_Metrics");
	}
	
	/**
	 * The section reports itself as expanded by default.
	 */
	public boolean isExpandedByDefault() {
	    return true;
	}
}
