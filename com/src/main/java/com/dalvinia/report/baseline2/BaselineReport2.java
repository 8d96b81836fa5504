/*
 * Assembles a baseline report for one load profile. It derives a single BaselineReportModel from
 * the profile and its analysis settings and gives that model to the summary, bandwidth and goals
 * sections. It wraps those sections in a header and footer and publishes two header titles before
 * initializing the shared data provider.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;

public class BaselineReport2 extends CompoundReport {

	public static final String REPORT_ID="baseline2";

	public BaselineReport2(LoadProfile profile)
			{
		super(profile.getName());
		
		// One model instance is shared by all three sections, so every section sees the same
		// analysis results.
		BaselineReportModel model = new BaselineReportModel(profile, profile.getAnalysisSettings());
		
		this.setHeaderSection(new HeaderSection(getRootSection()));
		
		addSection(new SummarySection(this.getRootSection(), model));
		addSection(new BandwidthSection(this.getRootSection(), model));
		addSection(new GoalsSection(this.getRootSection(), model));
		
		this.setFooterSection(new FooterSection(this.getRootSection()));
		
		ReportDataProvider dp = getReportDataProvider();
		
		dp.addString("header.title1", TextFactory.getText("Baseline_Performance_Analysis"));
		dp.addString("header.title2", profile.getName());
		
		// Called last, after every section and both header strings are in place.
		initializeSharedDataProvider();
	}
	
	@Override
	public ReportSection getDefaultSection() {
		return this.getRootSection().getSectionByName("Summary");
	}

	@Override
	public String getReportKey() {
		return REPORT_ID;
	}
}
