/*
 * Builds the load test report for one result. The constructor names the output file from the
 * result's creation time and name, then creates one analysis facade that every section shares. It
 * adds the header, content sections and footer, and fills the report-wide data provider with
 * titles, mode flags, test case kinds and links. The shared data provider is initialized last.
 * Bandwidth-only results drop the executive summary, capacity, goals, slowest pages and
 * configuration sections, and getDefaultSection applies the same test to choose the landing
 * section.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FooterSection;
import com.dalvinia.report.builder.HeaderSection;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.FileUtilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LoadtestReport2 extends CompoundReport
{
	public static final String REPORT_ID = "loadtest2";

	//==========================================================
	// Instance Variables
	//==========================================================
	private LoadtestAnalysisFacade _analysis;

	/**
	 * Constructor
	 */
	public LoadtestReport2(LoadtestResult result)
	{
		// The superclass call must come first, so the file name is computed by a static helper
		// that needs only the result.
		super(suggestFileName(result));

		LoadtestAnalysisSettings settings = result.getAnalysisSettings();
		_analysis = new LoadtestAnalysisFacade(result);

		this.setDefaultChartSize(settings.getChartSize());
		this.setCustomLogo(settings.getCustomLogoPath());

		// getDefaultSection reads this same flag again from the result, so the section list and
		// the default section stay consistent.
		boolean isBandwidth = result.getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly();

		this.setHeaderSection(new HeaderSection(getRootSection()));
		if (!isBandwidth) {
			this.addSection(new ExecutiveSummarySection(this.getRootSection(), _analysis));
			this.addSection(new UserCapacity2Section(this.getRootSection(), _analysis));
			this.addSection(new PerformanceGoalsSection(this.getRootSection(), _analysis));
			this.addSection(new SlowestPagesSection(this.getRootSection(), _analysis));
		}
		this.addSection(new ErrorsSection(this.getRootSection(), _analysis));
		this.addSection(new ServersSection(this.getRootSection(), _analysis));
		this.addSection(new DetailedMetricsSection(this.getRootSection(), _analysis));
	    if (!isBandwidth) {
	    	this.addSection(new ConfigurationSection(this.getRootSection(), _analysis));
	    }
	    this.addSection(new EnginesSection(this.getRootSection(), _analysis));
		this.setFooterSection(new FooterSection(this.getRootSection()));

		EntireReportDataProvider taop = getReportDataProvider();
		taop.addString("header.title1", TextFactory.getText("Load_Test_Report"));
		taop.addString("header.title2", _analysis.getName());
		boolean liteMode = _analysis.areLiteRestrictionsEnabled();
		taop.addBoolean("mode_is_lite", liteMode);
		// Lite mode overrides the settings: with lite on and settings of users=true, time=false,
		// analyze_by_users becomes false and analyze_by_time becomes true.
		taop.addBoolean("analyze_by_users", !liteMode && _analysis.getResult().getAnalysisSettings().isAnalyzeByUsersEnabled());
		taop.addBoolean("analyze_by_time", liteMode || _analysis.getResult().getAnalysisSettings().isAnalyzeByTimeEnabled());
		boolean http = false;
		boolean rb = false;
		// Each HTTPTestCase entry sets http and every other entry type sets rb, so both flags can
		// be true. An empty load profile leaves both false.
		for (LoadProfileEntry entry : _analysis.getResult().getLoadProfile().getEntries())
		{
			if (entry.getITestcase() instanceof HTTPTestCase)
			{
				http = true;
			}
			else
			{
				rb = true;
			}
		}
		taop.addBoolean("has_http_testcases", http);
		taop.addBoolean("has_rb_testcases", rb);

	    String pl = this.getRootSection().getPermlink("sample-loadtest-report");
	    // A missing trailing slash is added, so "x" becomes "x/", and an existing slash is not
	    // doubled.
	    if (!pl.endsWith("/")) {
	    	pl += "/";
	    }
	    taop.addLink("sample-loadtest-report", pl);

		if (liteMode) {
			taop.registerFileResource("sample-report-link.gif");
			taop.registerFileResource("loadtest/ProBanner.png");
		}

	    taop.addLink("application-mode-comparison", this.getRootSection().getPermlink("application-mode-comparison"));

	    // Runs after every value above has been added to the provider.
	    this.initializeSharedDataProvider();
	}

	private static String suggestFileName(LoadtestResult result)
 	{
		StringBuilder buff = new StringBuilder();
		// The pattern gives year_month_day_hourminutesecond in the default locale and time zone.
		// An underscore and the result name follow, and FileUtilities then adjusts the combined
		// text.
		buff.append(new SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault()).format(new Date(result.getMetadata().getCreationTimestamp())));
		buff.append('_');
		buff.append(result.getName());
		return FileUtilities.suggestFileName(buff.toString());
 	}

	@Override
	public ReportSection getDefaultSection()
	{
		// Bandwidth-only reports have no ExecutiveSummary section, so the lookup falls back to the
		// section named "Summary".
		if (this._analysis.getResult().getLoadProfile().getMetricCollectionConfig().isBandwidthMetricsOnly()) {
			return this.getRootSection().getSectionByName("Summary");
		}
		else {
			return this.getRootSection().getSectionByName("ExecutiveSummary");
		}
	}

	//==========================================================
	// Construction Components
	//==========================================================
	@Override
	public String getReportKey()
	{
		return REPORT_ID;
	}

	//==========================================================
	// Getters
	//==========================================================
	public LoadtestAnalysisFacade getAnalysis()
	{
		return _analysis;
	}
}
