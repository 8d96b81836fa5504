/*
 * Holds the load test analysis options as key/value properties, where each getter pairs a key
 * constant with a default that applies while the key is unset. One shared instance is loaded
 * lazily from the preferences directory, using the older file name only when the newer file is
 * absent, and saveAsDefault replaces it. The three getSelected...AnalysisMethods methods build the
 * list of PerformanceAnalyzer objects to run. They combine the enabled flags, the kind of
 * performance goal, and whether the result's metric definitions contain the metric each analyzer
 * needs. Integer lists such as the deviation factors and percentages are kept as a single encoded
 * string property.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.DetailedPageDurationAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.FailureRateAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.SimpleDurationGoalAnalyzer;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.StandardDeviationAnalyzer;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class LoadtestAnalysisSettings extends PropertyMap {
	/**
	 * The first call builds and caches the instance, and every later call returns that same
	 * object, so edits to the file on disk are not seen until DEFAULT_SETTINGS is replaced or set
	 * to null. With no file at all, the map starts empty and each getter returns its default.
	 */
	public static LoadtestAnalysisSettings getDefaultSettings() {
		if (DEFAULT_SETTINGS != null) {
			return DEFAULT_SETTINGS;
		}
		File sourceFile = new File(SystemProperties.getPreferencesFileLocation(), FILENAME);
		
		// fall back to the old file name when only the old file exists
		File oldSourceFile = new
		File(SystemProperties.getPreferencesFileLocation(), OLD_FILENAME);

		// The new name wins whenever it exists; the old file is read only when the new one is
		// missing and the old one is present.
		if (!sourceFile.exists()) {
			if (oldSourceFile.exists()) {
				sourceFile = oldSourceFile;
			}
		}

		LoadtestAnalysisSettings settings = new LoadtestAnalysisSettings();
		if (sourceFile.exists()) {
			// A read failure is only logged; the instance is still cached and returned, holding
			// whatever the load call left in it.
			try {
				settings.load(sourceFile);
			} catch (IOException ex) {
				Debug.log.out("LoadtestAnalysisSettings.getDefaultSettings()", ex);
			}
		}
		else {
			// Reached only when neither file exists, so sourceFile still points at the new name,
			// and a later save goes there.
			settings.setSourceFile(sourceFile); // default future save location - not yet existing though
		}
		
		DEFAULT_SETTINGS = settings;
		return DEFAULT_SETTINGS;
	}

	/**
	 * Always writes under FILENAME, even for settings that were read from OLD_FILENAME, so after
	 * one save the old file is no longer consulted.
	 */
	public static void saveAsDefault(LoadtestAnalysisSettings settings) {
		File sourceFile = new File(SystemProperties.getPreferencesFileLocation(), FILENAME);
		
		try {
			// A write failure is logged but not rethrown, and the settings still become the shared
			// default below.
			settings.save(sourceFile, LoadtestAnalysisSettings.class.getSimpleName());

		} catch (IOException ex) {
			Debug.log.out("LoadtestAnalysisSettings.saveAsDefault()", ex);
		}

		settings.setSourceFile(sourceFile); // default future save location 
		DEFAULT_SETTINGS = settings;		
	}

	public LoadtestAnalysisSettings() {		
	}

	public LoadtestAnalysisSettings(LoadtestAnalysisSettings other) {
		super(other);
	}

	/**
	 * Unset analysis flags default as follows: max duration off, average duration on, average wait
	 * on, average plus deviation off, percentage durations off, and all three failure analyses on.
	 */
	public boolean isMaxDurationAnalysisEnabled() {
		return getBoolean(ANALYSIS_MAX_DURATION, false);
	}

	public void setMaxDurationAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_MAX_DURATION, enabled);
	}

	private static final String ANALYSIS_MAX_DURATION = "analysis.max_duration";

	public boolean isAvgDurationAnalysisEnabled() {
		return getBoolean(ANALYSIS_AVG_DURATION, true);
	}

	public void setAvgDurationAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_AVG_DURATION, enabled);
	}

	private static final String ANALYSIS_AVG_DURATION = "analysis.avg_duration";


	public boolean isAvgWaitAnalysisEnabled() {
		return getBoolean(ANALYSIS_AVG_WAIT, true);
	}

	public void setAvgWaitAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_AVG_WAIT, enabled);
	}

	private static final String ANALYSIS_AVG_WAIT = "analysis.avg_wait";

	public boolean isAvgPlusStdDevAnalysisEnabled() {
		return getBoolean(ANALYSIS_AVG_PLUS_STDDEV, false);
	}

	public void setAvgPlusStdDevAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_AVG_PLUS_STDDEV, enabled);
	}

	private static final String ANALYSIS_AVG_PLUS_STDDEV = "analysis.avg_plus_stddev";

	/**
	 * Decodes the stored string into a new list on each call, so changing the returned list has no
	 * effect until it is passed back to the setter. When the key is unset, the default "2" yields
	 * [2].
	 */
	public List<Integer> getStandardDeviationFactors() {
		List<Integer> factors = new ArrayList<Integer>();
		ArrayUtils.addAllToCollection(StringUtils.decodeIntegerArray(getString(STANDARD_DEVIATION_FACTORS, "2")), factors);
		return factors;
	}

	public void setStandardDeviationFactors(List<Integer> factors) {
		setString(STANDARD_DEVIATION_FACTORS, StringUtils.encodeIntegerArray(ArrayUtils.toIntArray(factors)));
	}

	private static final String STANDARD_DEVIATION_FACTORS = "analysis.avg_plus_stddev.factors";
	/**
	 * These are the values offered as choices; the setter stores any list without checking it
	 * against them.
	 */
	public static final int[] AVAILABLE_STDDEV_FACTORS = new int[] {1, 2, 3, 4};


	public boolean isPercentageDurationAnalysisEnabled() {
		return getBoolean(ANALYSIS_PERCENT_DURATION, false);
	}

	public void setPercentageDurationAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_PERCENT_DURATION, enabled);

	}

	private static final String ANALYSIS_PERCENT_DURATION = "analysis.percentage_duration";

	/**
	 * When the key is unset, the default "999" yields [999], and each call returns a new list.
	 */
	public List<Integer> getDetailedDurationPercentages() {
		List<Integer> percentages = new ArrayList<Integer>();
		ArrayUtils.addAllToCollection(StringUtils.decodeIntegerArray(getString(DETAILED_DURATION_PERCENTAGES, "999")), percentages);
		return percentages;
	}

	public void setDetailedDurationPercentages(List<Integer> percentages) {
		setString(DETAILED_DURATION_PERCENTAGES, StringUtils.encodeIntegerArray(ArrayUtils.toIntArray(percentages)));
	}

	private static final String DETAILED_DURATION_PERCENTAGES = "analysis.percentage_duration.list";
	/**
	 * These use the same tenths-of-a-percent units, so 500 is the 50th percentile and 985 is the
	 * 98.5th.
	 */
	public static final int[] AVAILABLE_DETAILED_PERCENTAGES = new int[] {500, 700, 800, 850, 900, 950, 970, 980, 985, 990, 995, 999};


	public boolean isSummaryLevelPageFailureAnalysisEnabled() {
		return getBoolean(ANALYSIS_SUMMARY_PAGE_FAILURES, true);
	}

	public void setSummaryLevelPageFailureAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_SUMMARY_PAGE_FAILURES, enabled);
	}

	private static final String ANALYSIS_SUMMARY_PAGE_FAILURES = "analysis.failure.summary_pages";

	public boolean isPageLevelFailureAnalysisEnabled() {
		return getBoolean(ANALYSIS_PAGE_FAILURES, true);
	}

	public void setPageLevelFailureAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_PAGE_FAILURES, enabled);
	}

	private static final String ANALYSIS_PAGE_FAILURES = "analysis.failure.pages";

	public boolean isTransactionLevelFailureAnalysisEnabled() {
		return getBoolean(ANALYSIS_SUMMARY_TXN_FAILURES, true);
	}

	public void setTransactionLevelFailureAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYSIS_SUMMARY_TXN_FAILURES, enabled);
	}

	private static final String ANALYSIS_SUMMARY_TXN_FAILURES = "analysis.failure.txns";

	/**
	 * The only summary-level analyzer is the page failure rate analyzer. The metric counts as
	 * present only when findDefinitionIndex returns a positive index, and the same test is used in
	 * the methods below.
	 */
	public List<PerformanceAnalyzer> getSelectedSummaryAnalysisMethods(LoadtestResult result) {
		ArrayList<PerformanceAnalyzer> actions = new ArrayList<PerformanceAnalyzer>();

		if (isSummaryLevelPageFailureAnalysisEnabled() &&
			result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
			actions.add(new FailureRateAnalyzer(PredefinedMetricDefinition.PAGE_FAILURE_RATE));
		}

		return actions;
	}

	/**
	 * Analyzers are appended in a fixed order: max, average, wait, deviation, percentiles,
	 * failures. A NoPageDurationGoal suppresses every duration-based analyzer but not the failure
	 * analyzer. The percentile test reads the first profile entry's first page step definitions,
	 * so both lists must be non-empty whenever percentage analysis is enabled and no
	 * NoPageDurationGoal is given.
	 */
	public List<PerformanceAnalyzer> getSelectedPageAnalysisMethods(LoadtestResult result, PerformanceGoal goal) {
		ArrayList<PerformanceAnalyzer> actions = new ArrayList<PerformanceAnalyzer>();

		if (!(goal instanceof NoPageDurationGoal) && isMaxDurationAnalysisEnabled()) {
			actions.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.MAX_DUR));
		}

		if (!(goal instanceof NoPageDurationGoal) &&  isAvgDurationAnalysisEnabled()) {
			actions.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.AVG_DUR));
		}

		// Presence is tested with the page wait-time metric, but the analyzer added is built on
		// the resource wait-time metric.
		if (!(goal instanceof NoPageDurationGoal) &&  isAvgWaitAnalysisEnabled()  &&
				result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME) > 0) {
			actions.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, true));
		}
		
		if (!(goal instanceof NoPageDurationGoal) &&  isAvgPlusStdDevAnalysisEnabled() &&
			result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION) > 0) {
			// One analyzer is added per stored factor, so factors [1, 3] add two
			// StandardDeviationAnalyzer objects, in that order.
			for (int factor : this.getStandardDeviationFactors()) {
				actions.add(new StandardDeviationAnalyzer(factor));
			}
		}

		// percentages are stored in tenths of a percent (999 == 99.9%)
		if (!(goal instanceof NoPageDurationGoal) && isPercentageDurationAnalysisEnabled() &&
			result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0).getPageStepMetricDefinitions().get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL) > 0) {
			for (int factor : this.getDetailedDurationPercentages()) {
				// For example, 950 becomes 0.95f and 999 becomes 0.999f.
				float percentage = factor / 1000.0f;
				actions.add(new DetailedPageDurationAnalyzer(percentage));
			}
		}

		// Presence is tested with the summary page failure metric, while the analyzer uses
		// FAILURE_RATE.
		if (isPageLevelFailureAnalysisEnabled() &&
			 result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
			actions.add(new FailureRateAnalyzer(PredefinedMetricDefinition.FAILURE_RATE));
		}
		
		return actions;
	}

	/**
	 * Works like the page variant, gated on NoTransactionDurationGoal instead. It has no
	 * percentile analyzers and uses the transaction-level failure flag. Its wait, deviation and
	 * failure checks still look up the page metrics in the test summary definition.
	 */
	public List<PerformanceAnalyzer> getSelectedTransactionAnalysisMethods(LoadtestResult result, PerformanceGoal goal) {
		ArrayList<PerformanceAnalyzer> actions = new ArrayList<PerformanceAnalyzer>();

		if (!(goal instanceof NoTransactionDurationGoal) &&  isMaxDurationAnalysisEnabled()) {
			actions.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.MAX_DUR));
		}

		if (!(goal instanceof NoTransactionDurationGoal) &&  isAvgDurationAnalysisEnabled()) {
			actions.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.AVG_DUR));
		}

		if (!(goal instanceof NoTransactionDurationGoal) &&  isAvgWaitAnalysisEnabled() &&
			result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME) > 0) {
			actions.add(new SimpleDurationGoalAnalyzer(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME, true));
		}

		if (!(goal instanceof NoTransactionDurationGoal) &&  isAvgPlusStdDevAnalysisEnabled() &&
			result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION) > 0) {
			for (int factor : this.getStandardDeviationFactors()) {
				actions.add(new StandardDeviationAnalyzer(factor));
			}
		}

		if (isTransactionLevelFailureAnalysisEnabled() &&
			result.getDefinition().getTestSummaryDefinition().findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) > 0) {
			actions.add(new FailureRateAnalyzer(PredefinedMetricDefinition.FAILURE_RATE));
		}

		return actions;
	}


	/**
	 * The value is in milliseconds, as the setter's parameter name shows.
	 */
	public int getDurationThreshold() {
		return getInt(USERCAP_DUR_THRESHOLD, 6000); // 6 secs default
	}

	public void setDurationThreshold(int millis) {
		setInt(USERCAP_DUR_THRESHOLD, millis);
	}
	private static final String USERCAP_DUR_THRESHOLD = "usercap.duration_threshold";

	/** Returns a number from 0-1 */
	public float getDurationCompliance() {
		// Defaults to 1.0, the top of the stated range; the setter stores any float without
		// clamping it.
		return getFloat(USERCAP_DUR_COMPLIANCE, 1.0f);
	}
	public void setDurationCompliance(float compliance) {
		setFloat(USERCAP_DUR_COMPLIANCE, compliance);
	}
	private static final String USERCAP_DUR_COMPLIANCE = "usercap.duration_compliance";

	/**
	 * Defaults to 0 when unset.
	 */
	public float getErrorThreshold() {
		return getFloat(USERCAP_ERROR_THRESHOLD, 0);
	}
	public void setErrorThreshold(float threshold) {
		setFloat(USERCAP_ERROR_THRESHOLD, threshold);
	}
	private static final String USERCAP_ERROR_THRESHOLD = "usercap.error_threshold";

	/** Stored as the numeric predefined metric type */
	public MetricDefinition getAnalysisMetric() {
		// Without a stored value, the average duration type is used; the setter accepts only
		// PredefinedMetricDefinition instances, as it casts to that type.
		int metricId = getInt(USERCAP_METRIC, PredefinedMetricDefinition.TYPE_AVG_DUR);
		// A new definition is created on every call from the stored numeric type.
		return new PredefinedMetricDefinition(metricId);
	}
	public void setAnalysisMetric(MetricDefinition metric) {
		setInt(USERCAP_METRIC, ((PredefinedMetricDefinition) metric).getType()); 
	}
	private static final String USERCAP_METRIC = "usercap.metric";


	/**
	 * Error display defaults are limiting on, a limit of 100, and hiding duplicates on.
	 */
	public boolean isLimitDisplayedErrors() {
		return getBoolean(LIMIT_ERRORS, true);
	}
	public void setLimitDisplayedErrors(boolean enabled) {
		setBoolean(LIMIT_ERRORS, enabled);
	}
	private static final String LIMIT_ERRORS = "errors.limit";

	public int getLimitErrorDisplay() {
		return getInt(LIMIT_ERROR_AMOUNT, 100);
	}
	public void setLimitErrorDisplay(int amount) {
		setInt(LIMIT_ERROR_AMOUNT, amount);
	}
	private static final String LIMIT_ERROR_AMOUNT = "errors.limit.value";

	public boolean isHideDuplicateErrors() {
		return getBoolean(ERRORS_HIDE_DUPLICATES, true);
	}
	public void setHideDuplicateErrors(boolean enabled) {
		setBoolean(ERRORS_HIDE_DUPLICATES, enabled);
	}
	private static final String ERRORS_HIDE_DUPLICATES = "errors.hidedupes";

	/**
	 * Both analysis views, by time and by users, default to on, as does ignoring the ramp-down in
	 * the user analysis.
	 */
	public boolean isAnalyzeByTimeEnabled() {
		return getBoolean(ANALYZE_BY_TIME, true);
	}
	public void setAnalyzeByTimeEnabled(boolean enabled) {
		setBoolean(ANALYZE_BY_TIME, enabled);
	}
	private static final String ANALYZE_BY_TIME = "analysis.by_time";

	public boolean isAnalyzeByUsersEnabled() {
		return getBoolean(ANALYZE_BY_USERS, true);
	}
	public void setAnalyzeByUsersEnabled(boolean enabled) {
		setBoolean(ANALYZE_BY_USERS, enabled);
	}
	private static final String ANALYZE_BY_USERS = "analysis.by_users";

	public boolean isIgnoreRampdownInUserAnalysisEnabled() {
		return getBoolean(ANALYZE_BY_USERS_IGNORE_RAMPDOWN, true);
	}
	public void setIgnoreRampdownInUseAnalysisEnabled(boolean enabled) {
		setBoolean(ANALYZE_BY_USERS_IGNORE_RAMPDOWN, enabled);
	}
	private static final String ANALYZE_BY_USERS_IGNORE_RAMPDOWN = "analysis.by_users.ignore_rampdown";

	public Dimension getChartSize() {
		try {
			// Both keys are read without defaults. If reading either one throws
			// NoSuchElementException, both fall back to 730 by 400, so a stored width without a
			// stored height is ignored.
			return new Dimension(getInt(CHART_WIDTH), getInt(CHART_HEIGHT));
		} catch (NoSuchElementException e) {
			return new Dimension(730, 400);
		}
	}
	/**
	 * Writes both keys so that getChartSize can find them together.
	 */
	public void setChartSize(Dimension dim) {
		setInt(CHART_WIDTH, dim.width);
		setInt(CHART_HEIGHT, dim.height);
	}
	private static final String CHART_WIDTH = "chart.width";
	private static final String CHART_HEIGHT = "chart.height";

	public String getCustomLogoPath() {
		// Null when no custom logo path has been stored.
		return getString(CUSTOM_LOGO_PATH, null);
	}
	public void setCustomLogoPath(String value) {
		setString(CUSTOM_LOGO_PATH, value);
	}
	private static final String CUSTOM_LOGO_PATH = "custom_logo_path";	

	/**
	 * Files are read from and written to under this name; OLD_FILENAME is only ever read, in
	 * getDefaultSettings.
	 */
	public static final String FILENAME = "LoadtestAnalysisSettings.properties";
	public static final String OLD_FILENAME = "LoadTestReportSettings.properties";

	/**
	 * Set by both getDefaultSettings and saveAsDefault. Assigning null makes the next
	 * getDefaultSettings call reload from disk.
	 */
	public static LoadtestAnalysisSettings DEFAULT_SETTINGS = null; // shared	
	static final long serialVersionUID = -8984970697949431458L;
}
