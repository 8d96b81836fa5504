/*
 * Builds the top-level summary section of a load test report from one LoadtestAnalysisFacade,
 * turning its metric sets into registered chart and export resources and publishing them with
 * flags, strings and tables to the report template. Most charts follow the same path:
 * WpiChartFactory builds a chart, a named ChartResource wraps it, registerResource adds it to the
 * report, and getChartTag turns it into a link stored in a data provider.
 * initializeSharedDataProvider writes "shared.tlm.*" entries in a by-users block and a by-time
 * block. Each block is gated by a boolean the provider must already hold. initializeDataProvider
 * fills the section's own provider through three analysis helpers and then adds general stats.
 * Every step reads from the single _analysis field set in the constructor.
 */
package com.dalvinia.report.loadtest2;

import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.AbbreviatedTabularDataProvider;
import com.dalvinia.datamodel.TabularDataListProvider;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.builder.ChartResource;
import com.dalvinia.report.builder.ExportResource;
import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportDataProvider;
import com.dalvinia.report.provider.ReportSectionDataProvider;
import com.dalvinia.report.provider.ReportTableColumn;

/**
 * Top-level summary section of the load test report. This includes the first chart section and
 * all the summary stats up top.
 *
 */
public class TopLevelMetricsSection extends ReportSection
{
	/**
	 * Set only in the constructor; every chart, table, flag and stat in this section is derived
	 * from this object.
	 */
	private LoadtestAnalysisFacade _analysis;
	/**
	 * Passed to the parent constructor as this section's id and also used as a second index key,
	 * so the section can be looked up by this string as well as by its analysis object.
	 */
	public static final String REPORT_ID = "Summary";
	
	/**
	 * Index registration happens inside the constructor, so the section is findable as soon as it
	 * is built, before any data provider is filled.
	 */
	public TopLevelMetricsSection(ReportSection parent, LoadtestAnalysisFacade analysis)
	{
		super(parent, REPORT_ID);
		_analysis = analysis;
		// Two entries point to this section: one keyed by the analysis object, one by REPORT_ID.
		getReport().getIndex().addEntry(analysis, this);
		getReport().getIndex().addEntry(REPORT_ID, this);
	}
	

	/**
	 * Localized through TextFactory, so the shown title follows whatever text that key maps to.
	 */
	public String getTitle()
	{
		return TextFactory.getText("Top-level_Metrics");
	}

	public String getDescription()
	{
		return TextFactory.getText("SummarySection.description");
	}

	
	/**
	 * Relative template path; the keys written into the providers below are the names this
	 * template has to read.
	 */
	protected String getTemplateName()
	{
		return "loadtest/TopLevelMetrics.html";
	}

          
          /**
           * Calls super first, then reads the "analyze_by_users" and "analyze_by_time" flags,
           * which this method never sets itself. Both blocks can run in one call, and some keys
           * such as "shared.tlm.average_pg_dur" and "shared.tlm.has-failures" are written by both.
           * When neither flag is true, only the parent's entries are added.
           */
          public void initializeSharedDataProvider(ReportDataProvider shared)
          {
              super.initializeSharedDataProvider(shared);
              // The result supplies the test summary definition, which gates the pages-per-second
              // and waiting-users charts in both blocks.
              LoadtestResult result = _analysis.getResult();
                  // By-users charts take the user-level definition and set from the analysis and
                  // use USER_LEVEL as the x metric, so each point is one user level, not one time
                  // sample.
                  if (shared.getBoolean("analyze_by_users"))  {
                      MetricSetDefinition aDef = _analysis.getUserLevelMetricSetDefinition();
			IMetricSet aSet = _analysis.getUserLevelMetricSet();
			//-----------------------------------------------------------------------------------
			//
			//    PAGE DURATIONS
			//
			//------------------
                        if(_analysis.hasAveragePageDurationMetric()){
			// This flag is only ever set to true; when the metric is missing no false value is
			// written.
			shared.addBoolean("shared.tlm.average_pg_dur", true);
			// Where the by-time version of this chart passes TOTAL_USERS and ELAPSED_TIME, this
			// one passes null and USER_LEVEL, and its last flag is true instead of false.
			shared.addLink("shared.tlm.pdur-byusers", 
						   getChartTag(registerResource(new ChartResource(getReport(), "pdur-byusers", 
								WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart(
										_analysis,
										aDef, 
										aSet, 
										null,
										PredefinedMetricDefinition.USER_LEVEL, 
										true, 
										true, 
										false, 
										true)))));
                        }
                        
    				// Presence is checked against the test summary definition, while the chart
    				// itself is drawn from the user-level set aDef/aSet.
    				if (result.getDefinition().getTestSummaryDefinition().
    							findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC) >= 0)
    			{
    			// Like the page-duration flag, this is written only as true.
    			shared.addBoolean("shared.tlm.pages_per_sec", true);
    			shared.addLink("shared.tlm.pps-byusers", 
    						   getChartTag(registerResource(new ChartResource(getReport(), "pps-byusers", 
    								WpiChartFactory.createChart(aDef, aSet, 
    										new MetricDefinition[] { PredefinedMetricDefinition.PAGES_PER_SEC },
    										PredefinedMetricDefinition.USER_LEVEL,
    										true, true, false, true)))));
    			}
			//-----------------------------------------------------------------------------------
			//
			//    BANDWIDTH (HTTP)
			//
			//------------------
			if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0)
			{
				// Unlike the flags above, this key is written in both outcomes: true here, false
				// in the trailing else.
				shared.addBoolean("shared.tlm.has-http-bandwidth-byusers", true);
				// BANDWIDTH_OUT alone gives a one-series chart; with BANDWIDTH_IN also present,
				// the overload with a "Bandwidth" title is used. Example: OUT at index 3 and IN
				// missing gives a one-series "bandwidth-byusers" chart.
				if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN) < 0)
				{
					shared.addLink("shared.tlm.bandwidth-byusers", 
							   getChartTag(registerResource(new ChartResource(getReport(), "bandwidth-byusers", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.BANDWIDTH_OUT
									},
											PredefinedMetricDefinition.USER_LEVEL,
											true, true, false, true)))));
				}
				else
				{
					// Both directions share one chart; the title comes from the "Bandwidth" text
					// key, and null fills the slot where the by-time block passes TOTAL_USERS.
					shared.addLink("shared.tlm.bandwidth-byusers", 
							   getChartTag(registerResource(new ChartResource(getReport(), "bandwidth-byusers", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.BANDWIDTH_OUT,
										PredefinedMetricDefinition.BANDWIDTH_IN
									},
											TextFactory.getText("Bandwidth"),
											null,
											PredefinedMetricDefinition.USER_LEVEL,
											true, true, false, true)))));
				}
			}
			else shared.addBoolean("shared.tlm.has-http-bandwidth-byusers", false);
			
			//-----------------------------------------------------------------------------------
			//
			//    BANDWIDTH (BROWSER)
			//
			//------------------
			if (_analysis.getSetDefinition().
					findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC) >= 0)
			{
				// Same shape as the HTTP bandwidth block, gated on the transmit metric; the
				// receive metric only decides between the one-series and the titled two-series
				// chart.
				shared.addBoolean("shared.tlm.has-browser-bandwidth-byusers", true);
				if (_analysis.getSetDefinition().
						findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC) < 0)
				{
					shared.addLink("shared.tlm.browser-bandwidth-byusers", 
								   getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth-byusers", 
										WpiChartFactory.createChart(aDef, aSet, 
												new MetricDefinition[] { 
											PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC
										},
												PredefinedMetricDefinition.USER_LEVEL,
												true, true, false, true)))));
				}
				else
				{
					// Series order here is receive then transmit; the by-time version lists
					// transmit first.
					shared.addLink("shared.tlm.browser-bandwidth-byusers", 
								   getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth-byusers", 
										WpiChartFactory.createChart(aDef, aSet, 
												new MetricDefinition[] { 
											PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC,
											PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC
										},
												TextFactory.getText("Bandwidth"),
												null,
												PredefinedMetricDefinition.USER_LEVEL,
												true, true, false, true)))));
				}
			}
			else shared.addBoolean("shared.tlm.has-browser-bandwidth-byusers", false);
			
			//-----------------------------------------------------------------------------------
			//
			//    FAILURES
			//
			//------------------
			if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0)
			{
				// TOTAL_PAGES_FAILED is preferred; TOTAL_ERRORS is used only when it is absent.
				// When neither exists, no failure flag, link or strings are written at all.
				shared.addBoolean("shared.tlm.has-failures", true);

				// The failures chart comes from its own factory method with the analysis, not from
				// the generic createChart.
				shared.addLink("shared.tlm.failures-byusers", 
							   getChartTag(registerResource(new ChartResource(getReport(), "failures-byusers", 
									WpiChartFactory.createTestFailuresChart(
											_analysis,
											aDef, 
											aSet, 
											true, 
											true, 
											true)))));
				// The name and description are stored beside the chart so the template labels
				// match whichever metric drew it.
				shared.addString("shared.tlm.failures-byusers-name", TextFactory.getText("Failures"));
				shared.addString("shared.tlm.failures-byusers-description", TextFactory.getText("SummarySection.failures.byusers.description"));
			}
			else

			if (_analysis.getSetDefinition().
					findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS) >= 0)
			{
				// Fallback path: the chart shows only TOTAL_ERRORS per user level, under the same
				// link key as the preferred path.
				shared.addBoolean("shared.tlm.has-failures", true);

				shared.addLink("shared.tlm.failures-byusers", 
							   getChartTag(registerResource(new ChartResource(getReport(), "failures-byusers", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
											PredefinedMetricDefinition.TOTAL_ERRORS
									},
											PredefinedMetricDefinition.USER_LEVEL,
											true, true, false, true)))));
				// Here the label and description come from the metric definition itself, not from
				// localized text keys.
				shared.addString("shared.tlm.failures-byusers-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName());
				shared.addString("shared.tlm.failures-byusers-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription());

			}
			
			
			
			//-----------------------------------------------------------------------------------
			//
			//    WAITING USERS
			//
			//------------------
			if (result.getDefinition().getTestSummaryDefinition().
					findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0)
			{
				// Gated by BUSY_PAGE_USERS in the test summary definition; when it is missing the
				// availability flag is left unset.
				shared.addBoolean("shared.tlm.waiting_users_by_users_available", true);
				shared.addLink("shared.tlm.waitusers-byusers", 
						   getChartTag(registerResource(new ChartResource(getReport(), "waitusers-byusers", 
								WpiChartFactory.createWaitingUsersChart(
										_analysis,
										aDef, 
										aSet, 
										true, 
										true, 
										true,
										true)))));
			}
			
			
                  }// ANALYZE_BY_USERS
                  
                  // By-time charts use the test summary definition and its set, with ELAPSED_TIME
                  // as the x metric and usually TOTAL_USERS as a second series. Key names drop the
                  // "-byusers" suffix so both blocks' entries can coexist.
                  if (shared.getBoolean("analyze_by_time"))  {
			//-----------------------------------------------------------------------------------
			//
			//                    ADD CHARTS
			//
			//------------------
			MetricSetDefinition aDef = result.getDefinition().getTestSummaryDefinition();
			// The set is found in the result's metric set map by the definition's set id.
			IMetricSet aSet = result.getMetricSetMap().getSet(aDef.getSetId());
			// Writes the same "shared.tlm.average_pg_dur" key as the by-users block; both only
			// ever write true.
			if(_analysis.hasAveragePageDurationMetric()){
			shared.addBoolean("shared.tlm.average_pg_dur", true);
			shared.addLink("shared.tlm.pdur", 
						   getChartTag(registerResource(new ChartResource(getReport(), "pdur", 
								WpiChartFactory.createLoadtestPageDurationMinMaxAvgChart(
										_analysis,
										aDef, 
										aSet, 
										PredefinedMetricDefinition.TOTAL_USERS, 
										PredefinedMetricDefinition.ELAPSED_TIME, 
										true, 
										true, 
										false, 
										false)))));
                        }
			// Gated by hasPagesPerSecondMetric on the analysis, unlike the by-users block, which
			// searches the test summary definition.
			if (_analysis.hasPagesPerSecondMetric())
			{
				shared.addBoolean("shared.tlm.pages_per_sec", true);
				shared.addLink("shared.tlm.pps", 
							   getChartTag(registerResource(new ChartResource(getReport(), "pps", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.PAGES_PER_SEC,
										PredefinedMetricDefinition.TOTAL_USERS
									},
											PredefinedMetricDefinition.ELAPSED_TIME,
											true, true, false, false)))));
			}
			//-----------------------------------------------------------------------------------
			//
			//    BANDWIDTH (HTTP)
			//
			//------------------
			if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT) >= 0)
			{
				// Written true or false in both outcomes, like its by-users counterpart.
				shared.addBoolean("shared.tlm.has-http-bandwidth", true);
				if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN) < 0)
				{
					// With only outbound bandwidth, TOTAL_USERS is added as a second series
					// instead of using the titled overload.
					shared.addLink("shared.tlm.bandwidth", 
							   getChartTag(registerResource(new ChartResource(getReport(), "bandwidth", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.BANDWIDTH_OUT, 
										PredefinedMetricDefinition.TOTAL_USERS
									},
											PredefinedMetricDefinition.ELAPSED_TIME,
											true, true, false, false)))));
				}
				else
				{
					// When both directions exist, TOTAL_USERS moves into the overload's extra
					// slot, which the by-users block fills with null.
					shared.addLink("shared.tlm.bandwidth", 
							   getChartTag(registerResource(new ChartResource(getReport(), "bandwidth", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.BANDWIDTH_OUT, 
										PredefinedMetricDefinition.BANDWIDTH_IN
									},
											TextFactory.getText("Bandwidth"),
											PredefinedMetricDefinition.TOTAL_USERS,
											PredefinedMetricDefinition.ELAPSED_TIME,
											true, true, false, false)))));
				}
			}
			else shared.addBoolean("shared.tlm.has-http-bandwidth", false);
			
			//-----------------------------------------------------------------------------------
			//
			//    BANDWIDTH (BROWSER)
			//
			//------------------
			if (_analysis.getSetDefinition().
					findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC) >= 0)
			{
				// Gated on the transmit metric; the receive metric only chooses the chart variant.
				shared.addBoolean("shared.tlm.has-browser-bandwidth", true);
				if (_analysis.getSetDefinition().
						findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC) < 0)
				{
					shared.addLink("shared.tlm.browser-bandwidth", 
								   getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth", 
										WpiChartFactory.createChart(aDef, aSet, 
												new MetricDefinition[] { 
											PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC,
											PredefinedMetricDefinition.TOTAL_USERS
										},
												PredefinedMetricDefinition.ELAPSED_TIME,
												true, true, false, false)))));
				}
				else
				{
					// Transmit is listed before receive here, the reverse of the by-users
					// two-series chart.
					shared.addLink("shared.tlm.browser-bandwidth", 
								   getChartTag(registerResource(new ChartResource(getReport(), "browser-bandwidth", 
										WpiChartFactory.createChart(aDef, aSet, 
												new MetricDefinition[] { 
											PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC,
											PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC
										},
												TextFactory.getText("Bandwidth"),
												PredefinedMetricDefinition.TOTAL_USERS,
												PredefinedMetricDefinition.ELAPSED_TIME,
												true, true, false, false)))));
				}
			}
			else shared.addBoolean("shared.tlm.has-browser-bandwidth", false);
			
			//-----------------------------------------------------------------------------------
			//
			//    FAILURES
			//
			//------------------
			if (_analysis.getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED) >= 0)
			{
				// Shares the "shared.tlm.has-failures" flag with the by-users block, but the link,
				// name and description keys are separate.
				shared.addBoolean("shared.tlm.has-failures", true);

				// Same factory call as the by-users failures chart except the last argument, which
				// is false here.
				shared.addLink("shared.tlm.failures", 
							   getChartTag(registerResource(new ChartResource(getReport(), "failures", 
									WpiChartFactory.createTestFailuresChart(
											_analysis,
											aDef, 
											aSet, 
											true, 
											true, 
											false)))));
				shared.addString("shared.tlm.failures-name", TextFactory.getText("Failures"));
				shared.addString("shared.tlm.failures-description", TextFactory.getText("SummarySection.failures.description"));
			}
			else

			if (_analysis.getSetDefinition().
					findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS) >= 0)
			{
				// Fallback to TOTAL_ERRORS plotted with TOTAL_USERS over elapsed time; when
				// neither failure metric exists nothing is written.
				shared.addBoolean("shared.tlm.has-failures", true);

				shared.addLink("shared.tlm.failures", 
							   getChartTag(registerResource(new ChartResource(getReport(), "failures", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
											PredefinedMetricDefinition.TOTAL_ERRORS, 
											PredefinedMetricDefinition.TOTAL_USERS
									},
											PredefinedMetricDefinition.ELAPSED_TIME,
											true, true, false, false)))));
				shared.addString("shared.tlm.failures-name", PredefinedMetricDefinition.TOTAL_ERRORS.getName());
				shared.addString("shared.tlm.failures-description", PredefinedMetricDefinition.TOTAL_ERRORS.getDescription());

			}
			
			

			// Fetches the same test summary definition as aDef, but typed as
			// TestSummaryMetricDefinition; its set is looked up again by id for the chart call.
			TestSummaryMetricDefinition aTestDef = result.getDefinition().getTestSummaryDefinition();
			if (result.getDefinition().getTestSummaryDefinition().
					findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS) >= 0)
			{
				// Uses its own key, so by-users and by-time waiting-user availability are reported
				// separately.
				shared.addBoolean("shared.tlm.waiting_users_available", true);
				shared.addLink("shared.tlm.waitusers", 
						   getChartTag(registerResource(new ChartResource(getReport(), "waitusers", 
								WpiChartFactory.createWaitingUsersChart(
										_analysis,
										aTestDef, 
										result.getMetricSetMap().getSet(aTestDef.getSetId()), 
										true, 
										true, 
										false,true)))));
			}
			
			
			
			
                  }// ANALYZE_BY_TIME
              
              

          }// end initializeSharedDataProvider()
          
	/**
	 * Runs super first, then the by-time, by-users and performance-goal helpers in that order,
	 * then the general stats. The helpers read their gating booleans from this section provider,
	 * not from the shared one. The general stats are added whatever those flags say.
	 */
	protected void initializeDataProvider(ReportSectionDataProvider data)
     {
		super.initializeDataProvider(data);
		
        // The result is only needed by analyzeByTime; the other helpers read from _analysis
        // directly.
        LoadtestResult result = _analysis.getResult();
		//-----------------------------------------------------------------------------------
		//
		//    TEST SUMMARY ANALYSIS - BY TIME
		//
		//------------------
		analyzeByTime(data, result);
		
		//-----------------------------------------------------------------------------------
		//
		//    TEST SUMMARY ANALYSIS - BY USERS
		//
		//------------------
		analyzeByUsers(data);
		
		//-----------------------------------------------------------------------------------
		//
		//    PERFORMANCE GOALS
		//
		//------------------
		analyzePerformanceGoals(data);	
		
          
		
		
		//***********************************************************************************
		//**                                                                               **
		//**                            ADD GENERAL STATS                                  **
		//**                                                                               **
		//***********************************************************************************
		data.addString("user_capacity", _analysis.getUserCapacity().getEstimatedCapacity());
		// These stats, like user_capacity just above, are taken as values the analysis has already
		// formatted and are stored as plain strings, with no presence checks.
		data.addString("maximum_users", _analysis.getMaxUsers());
		data.addString("start_time", _analysis.getStartTime());
		data.addString("duration", _analysis.getDuration());
		data.addString("total_repeats", _analysis.getTotalRepeats());
		data.addString("total_repeats_label", _analysis.getTotalRepeatsLabel());
		data.addString("total_hits", _analysis.getTotalHits());
		data.addString("peak_hit_rate", _analysis.getPeakHitsSec());
		data.addString("peak_transfer_speed", _analysis.getPeakTransferSpeed());
		data.addString("peak_cases_min", _analysis.getPeakCasesMin());
		data.addString("total_failures", _analysis.getTotalFailures());
		data.addString("total_failures_label", _analysis.getTotalFailuresLabel());
		
    }
          
          /**
           * Does nothing unless "analyze_by_time" is true. It adds the hits and cases charts, the
           * detailed page-duration charts with an optional testcase key, and the summary table
           * with its export link. The one variable r is reused for each chart resource before it
           * is registered.
           */
          private void analyzeByTime(ReportSectionDataProvider data, LoadtestResult result)
          {
              if (data.getBoolean("analyze_by_time"))  {
                  
                    //-----------------------------------------------------------------------------------
			//
			//    HITS PER SECOND
			//
			//------------------
			MetricSetDefinition aDef = result.getDefinition().getTestSummaryDefinition();
			// Same definition and set lookup as the by-time block of the shared provider.
			IMetricSet aSet = result.getMetricSetMap().getSet(aDef.getSetId());
			
			// The hits-per-second chart is built with no presence check, unlike the
			// cases-per-minute chart below.
			ChartResource r =
					new ChartResource(getReport(), "hps", 
							WpiChartFactory.createChart(aDef, aSet, 
									new MetricDefinition[] { 
								PredefinedMetricDefinition.HITS_SEC, 
								PredefinedMetricDefinition.TOTAL_USERS
							},
									PredefinedMetricDefinition.ELAPSED_TIME,
									true, true, false, false));
			data.addLink("hps",
						 getChartTag(registerResource(r)));
				// Cases per minute is checked against the analysis set definition. When it is
				// missing, neither the "cpm" link nor any false flag is written.
				if (_analysis.getSetDefinition().
							findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN) >= 0)
				{
				data.addBoolean("cases_per_min_available", true);
				r = new ChartResource(getReport(), "cpm", 
							WpiChartFactory.createChart(aDef, aSet, 
									new MetricDefinition[] { 
								PredefinedMetricDefinition.CASES_PER_MIN, 
										PredefinedMetricDefinition.TOTAL_USERS
							},
									PredefinedMetricDefinition.ELAPSED_TIME,
									true, true, false, false));

				data.addLink("cpm",
					 getChartTag(registerResource(r)));
				}
			//-----------------------------------------------------------------------------------
			//
			//    DETAILED PAGE DURATIONS
			//
			//------------------
			if (_analysis.hasDetailedPageDurationMetrics())
			{
				// Set only when detailed durations exist; no false value is written otherwise.
				data.addBoolean("detailed_durations_available", true);

				// All four boolean options are true for the plain detail chart; the colored
				// variant below turns the first and last off.
				r = new ChartResource(getReport(), "pdurdetail", 
								  WpiChartFactory.createPageDurationDetailChart(
										  _analysis,
										  true, 
										  true, 
										  true, 
										  true));
				data.addLink("pdurdetail", 
						   getChartTag(registerResource(r)));

				//----------------------------------------------------------------------------------------------------
				//
				//    ADD COLORED CHART AND TESTCASE KEY, IF THERE'RE MULTIPLE PROFILE ENTRIES
				//
				//------------------
				if (_analysis.getProfileEntries().size() > 1)
				{
					// The colored chart and testcase key appear only with more than one profile
					// entry. Example: 2 entries give "pdurdetailcolor" plus the "testcase" table,
					// while 1 entry sets the flag false and adds neither.
					data.addBoolean("colored_detailed_durations_available", true);

					r = new ChartResource(getReport(), "pdurdetailcolor", 
										  WpiChartFactory.createPageDurationDetailChart(
												  _analysis,
												  false, 
												  true, 
												  true, 
												  false));
					data.addLink("pdurdetailcolor", 
							   getChartTag(registerResource(r)));

					// The testcase list model is wrapped in an abbreviating provider, and the
					// table provider renders that wrapper with the report's metric rendering
					// context.
					AbbreviatedTabularDataProvider abbreviator = new AbbreviatedTabularDataProvider(
											_analysis.getTestcaseAnalysis().getTestcaseListModel());
					

					TabularDataListProvider tableProvider = 
							new TabularDataListProvider(
									abbreviator,
									getReport().getMetricRenderingContext());
					
					// Two alignments for the key table: the first column centered, the second
					// left-aligned.
					tableProvider.setColumnAlignment(new ReportTableColumn.Alignment[] {
							ReportTableColumn.Alignment.CENTER,
							ReportTableColumn.Alignment.LEFT
					});
					// Stored under "testcase", in the table namespace of the section provider.
					data.addTable("testcase", tableProvider);
				}
				else data.addBoolean("colored_detailed_durations_available", false);
			}

			
			
			//-----------------------------------------------------------------------------------
			//
			//    SUMMARY TABLE
			//
			//------------------
			MetricSetTabularModel summaryModel = _analysis.getTableModel();
			// The same summary model feeds both the export resource and the on-page table, so the
			// export and the page show the same rows; "summary" is used both as a link key and as
			// a table key.
			data.addLink("summary", getExportLink(registerResource
					(new ExportResource(getReport(), "summary", summaryModel))));
			data.addTable("summary", 
				new TabularDataListProvider(summaryModel, getReport().getMetricRenderingContext()));
			
		      
		    }//==== END - ANALYZE_BY_TIME
          }

        /**
         * Does nothing unless "analyze_by_users" is true. It always adds the hits and cases charts
         * over user levels, with no metric presence checks. It then builds a user-level table
         * limited to REPORT_SUMMARY_USERLEVEL_METRICS and shares that one model between the page
         * table and the "summary_users" export.
         */
        private void analyzeByUsers(ReportSectionDataProvider data)
        {
            if (data.getBoolean("analyze_by_users"))  
			{
				MetricSetDefinition aDef = _analysis.getUserLevelMetricSetDefinition();
				IMetricSet aSet = _analysis.getUserLevelMetricSet();
			//-----------------------------------------------------------------------------------
			//
			//    HITS PER SECOND
			//
			//------------------
				data.addLink("hps-byusers", 
							   getChartTag(registerResource(new ChartResource(getReport(), "hps-byusers", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.HITS_SEC
									},
											PredefinedMetricDefinition.USER_LEVEL, 
											true, true, false, true)))));
			//-----------------------------------------------------------------------------------
			//
			//    CASES PER MINUTE
			//
			//------------------
				data.addLink("cpm-byusers", 
							   getChartTag(registerResource(new ChartResource(getReport(), "cpm-byusers", 
									WpiChartFactory.createChart(aDef, aSet, 
											new MetricDefinition[] { 
										PredefinedMetricDefinition.CASES_PER_MIN
									},
											PredefinedMetricDefinition.USER_LEVEL, 
											true, true, false, true)))));

                    
		//***********************************************************************************
		//**                                                                               **
		//**                        USERLEVEL PAGE STATISTICS                              **
		//**                                                                               **
		//***********************************************************************************
			
			CustomMetricSetTabularModel userModel = new CustomMetricSetTabularModel(aDef, aSet, 
									PredefinedMetricDefinition.REPORT_SUMMARY_USERLEVEL_METRICS);
			// The same userModel instance backs this table and the export below.
			data.addTable("userlevel", new TabularDataListProvider(userModel, getReport().getMetricRenderingContext()));
			data.addLink("userlevel-export", getExportLink(registerResource
					(new ExportResource(getReport(), "summary_users", userModel))));
			}//==== END - ANALYZE_BY_USERS
        }
        
        /**
         * Enabled only when the parent profile has a failure-rate goal and the analysis settings
         * turn on summary-level page failure analysis; otherwise the flag is set false and nothing
         * else is added. One model feeds both the export and the table.
         */
        private void analyzePerformanceGoals(ReportSectionDataProvider data)
          {
	 	//***********************************************************************************
		//**                                                                               **
		//**                                PERFORMANCE GOALS                              **
		//**                                                                               **
		//***********************************************************************************
		if (_analysis.getResult().getParentProfile().getFailureRateGoal() != null &&
			_analysis.getResult().getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled())
		{
			data.addBoolean("performance_goals_enabled", true);
			
			MetricSetDefinition aDef = _analysis.getPerformanceGoalMetricSetDefinition();
			IMetricSet aSet = _analysis.getPerformanceGoalMetricSet();

			SimpleMetricSetTabularModel performanceGoalsModel = new SimpleMetricSetTabularModel(aDef, aSet);
			
			data.addLink("perfgoals-export", getExportLink(registerResource
							(new ExportResource(getReport(), "testcase_goals", performanceGoalsModel))));
			TabularDataListProvider tableProvider = new TabularDataListProvider(performanceGoalsModel, getReport().getMetricRenderingContext());
			//-- create alignment array, first column LEFT, others CENTER
			ReportTableColumn.Alignment[] array = new ReportTableColumn.Alignment[performanceGoalsModel.getNumberColumns() + 2];
			// The array is two longer than the model's reported column count. Example: 5 columns
			// give 7 entries, with index 0 LEFT and indexes 1 to 6 CENTER.
			array[0] = ReportTableColumn.Alignment.LEFT;
			for(int i = 1; i < array.length; i++) array[i] = ReportTableColumn.Alignment.CENTER;
			tableProvider.setColumnAlignment(array);
			
			// The table provider carries the alignment set just above; it is stored as "perfgoal"
			// next to the "perfgoals-export" link.
			data.addTable("perfgoal", tableProvider);
		}
		else 	data.addBoolean("performance_goals_enabled", false);
         
        }
	
}
