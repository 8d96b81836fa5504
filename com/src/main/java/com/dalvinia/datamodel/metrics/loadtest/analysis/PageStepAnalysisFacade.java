package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.goals.PerformanceGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.util.ArrayList;

/**
 * Superclass representing the analysis of a page in the context of either a
 * profile entry or user profile. This is defined as a subclass of the metric
 * set analysis functionality so that page step data inherits metric set
 * analysis.
 */
public abstract class PageStepAnalysisFacade extends MetricSetAnalysisFacade {
	/**
	 * Constructs a new page step metric set analysis facade.
	 * 
	 * @param def The definition of the step. This is a metric set definition
	 *            representing a common set of metric data definitions of a
	 *            particular page step.
	 * @param set The set of metric data representing all the attributes
	 *            described by the metric set definition.
	 * @param tc 
	 * @param number
	 * @param facade
	 * @param entry
	 */
	public PageStepAnalysisFacade(PageStepMetricSetDefinition def,
	                              IMetricSet set, ITestcase tc, int number, 
	                              LoadtestAnalysisFacade facade, 
	                              ProfileEntryAnalysisFacade entry) {
		super(def, set);
		_set_def = def;
		_testcase = tc;
		_number = number;
		_test_analysis = facade;
		_entry = entry;
	} // end of constructor

	//----------------------------------------
	// BUILT-IN ASSIGNED PROPERTIES  

	/** 
	 * @return The name of the page.
	 */
	public String getName() { return _name; } 
	
	/**
	 * @return The number of the page step based on its chart color assignment. 
	 */
	public int getNumber() { return _number; }

	/**
	 * @return The assigned web page chart color for the page. 
	 */
	public String getColor() {
		return WpiChartFactory.getDefaultColorHtmlCode(_number);
	}

	/** 
	 * @return The formatted baseline average duration. 
	 */
	abstract public String getBaselineDuration();
	
	/** 
	 * @return The performance goal definition for the page. 
	 */
	abstract public String getPerformanceGoal();

	//----------------------------------------
	// BUILT-IN METRIC SET FLATTENED METRICS 
	//----------------------------------------

	/** @return The baseline average duration value. */
	abstract public long getBaselineDurationValue();
	abstract public String getBaselineDurationUnformatted();
	abstract public Object getPerformanceGoalTarget();
	
	/** 
	 * @return The number of attempts as a formatted string. 
	 */
	public String getAttempts() {
		getAttemptsValue();
		return _attempts; 
	}
	public String getAttemptsLabel() { 
		getAttemptsValue();
		return _attempts_label;
	}
	
	/** @return The number of attempts as a long value. */
	public long getAttemptsValue() { 
		// A null formatted string marks "not yet computed", so the work runs once per facade; the
		// "n/a" branch also sets it non-null and is cached the same way.
		if (_attempts == null) {
			// Compute it from a count of successes and failures.
			if (getSetDefinition().findDefinitionIndex(
			                PredefinedMetricDefinition.SUCCESSES) != -1
			 && getSetDefinition().findDefinitionIndex(
			                PredefinedMetricDefinition.FAILURES) != -1) {
				// Attempts is never read from its own metric; it is the sum of successes and
				// failures, e.g. 90 successes and 10 failures render as 100. Both metrics must
				// exist or the whole result becomes -1 and "n/a".
				_attempts_present = true;
				_attempts_value = getSuccessesValue() + getFailuresValue();
				_attempts = 
					MetricRenderer.DEFAULT.render(_attempts_value, PlainContext.INSTANCE);
				_attempts_label = PredefinedMetricDefinition.ATTEMPTS.getName();
			} else {
				_attempts_present = false;
				// -1 rather than 0 so callers can tell "no metric" from "zero attempts";
				// hasAttemptsMetric() gives the same answer as a flag.
				_attempts_value = -1;
				_attempts = "n/a";
				_attempts_label = "n/a";
			}
		}
		return _attempts_value;
	}
	
	/** @return Whether the result has an attempts metric. */
	public boolean hasAttemptsMetric() { 
		getAttemptsValue();
		return _attempts_present;
	}

	/** 
	 * @return The number of completions as a formatted string. 
	 */
	public String getCompletions() { 
		getCompletionsValue();
		return _completions; 
	}
	public String getCompletionsLabel() { 
		getCompletionsValue();
		return _completions_label; 
	}
	
	/** @return The number of completions as a long value. */
	public long getCompletionsValue() { 
		if (_completions == null) {
			// Only the completions metric is used here; unlike successes and failures there is no
			// older-name fallback, so a set without it reports -1 and "n/a".
			int index = getSetDefinition().findDefinitionIndex(
											  PredefinedMetricDefinition.COMPLETIONS);
			if (index >= 0) {
				_completions_present = true;
				// Completions is summed across all samples in the set, so the value is a total for
				// the whole test, not a per-sample figure.
				Number count = computeMetricSummation(index);
				_completions_value = count.longValue();
				_completions = MetricRenderer.DEFAULT.render(count, PlainContext.INSTANCE);
				_completions_label = getSetDefinition().getDefinition(index).getName();
			} else {
				_completions_present = false;
				_completions_value = -1;
				_completions = "n/a";
				_completions_label = "n/a";
			}
		}
		return _completions_value;
	}
	
	/** @return Whether the result has an completions metric. */
	public boolean hasCompletionsMetric() { 
		getCompletionsValue();
		return _completions_present;
	}

	/** 
	 * @return The number of Successes as a formatted string. 
	 */
	public String getSuccesses() { 
		getSuccessesValue();
		return _successes; 
	}
	public String getSuccessesLabel() { 
		getSuccessesValue();
		return _successes_label; 
	}

	/** @return The number of Successes (or repeats) as a long value. */
	public long getSuccessesValue() { 
		if (_successes == null) {
			int index = getSetDefinition().findDefinitionIndex(
											  PredefinedMetricDefinition.SUCCESSES);
			// Falls back to the repeats metric when successes is absent. There is no "n/a" branch,
			// so the set must define one of the two.
			if (index < 0) {
				// If there isn't the successes metric (new term), attempt to
				// use the older repeats terminology instead.
				index = getSetDefinition().findDefinitionIndex(
				                PredefinedMetricDefinition.REPEATS);
			}
			// The total across all samples; the label comes from whichever definition was found,
			// so it reads "Repeats" for sets that use the older term.
			Number count = computeMetricSummation(index);
			_successes_value = count.longValue();
			_successes = MetricRenderer.DEFAULT.render(count, PlainContext.INSTANCE);
			_successes_label = getSetDefinition().getDefinition(index).getName();
		}
		return _successes_value;
	}

	/** 
	 * @return The number of Failures as a formatted string. 
	 */
	public String getFailures() { 
		getFailuresValue();
		return _failures; 
	}
	
	public String getFailuresLabel() { 
		getFailuresValue();
		return _failures_label; 
	}

	/** @return The number of Failures (or errors) as a long value. */
	public long getFailuresValue() { 
		if (_failures == null) {
			int index = getSetDefinition().findDefinitionIndex(
											  PredefinedMetricDefinition.FAILURES);
			// Same fallback pattern as successes: failures first, then errors, and one of the two
			// must be defined.
			if (index < 0) {
				// If there isn't the failures metric (new term), attempt to
				// use the older errors terminology instead. 
				index = getSetDefinition().findDefinitionIndex(
				                PredefinedMetricDefinition.ERRORS);
			}
			Number count = computeMetricSummation(index);
			_failures_value = count.longValue();
			_failures = MetricRenderer.DEFAULT.render(count, PlainContext.INSTANCE);
			_failures_label = getSetDefinition().getDefinition(index).getName();
		}
		return _failures_value;
	}

	/** @return The average duration. */
	public String getAverageDuration() {
		analyzeDurations();
		return _avg_dur;
	}
	
	/** 
	 * @return The total accumulated duration for all completed pages. 
	 */
	public String getTotalDuration() {
		analyzeDurations();
		return _total_dur;
	}
	
	/** @return The average duration value. */
	public long getAverageDurationValue() {
		analyzeDurations();
		return _avg_dur_value;
	}
	
	/** @return The minimum duration. */
	public String getMinimumDuration() {
		analyzeDurations();
		return _min_dur;
	}
	
	/** @return The minimum duration value as a number of milliseconds. */
	public long getMinimumDurationValue() {
		analyzeDurations();
		return _min_dur_value;
	}
	
	/** Returns the maximum duration that any page took. */
	public String getMaximumDuration() {
		analyzeDurations();
		return _max_dur;
	}
	
	/** Returns the maximum page average duration. */
	public String getPeakAvgDuration() {
		analyzeDurations();
		return _max_avg_dur;
	}
	
	/** 
	 * Returns the maximum number of users busy with this page at one time. 
	 */
	public String getMaxUsers() {
		if (_max_users == null) {
			_max_users = renderMetricMaximum(PredefinedMetricDefinition.BUSY_USERS);
		}
		return _max_users;
	}
	
	/** 
	 * Computes duration maximum, minimum, total, and average and associate time 
	 * and users test values and stores the associated pre-formatted values
	 * for easy retrieval using the page accessor methods.  
	 */
	public void analyzeDurations() {
		if (_durations_analyzed) return;
		// The flag is set before the work, so a second call returns at once even if this pass
		// threw partway through; the fields then keep their initial values.
		_durations_analyzed = true;
		DurationRenderer dr = DurationRenderer.INSTANCE_SHORT_MILLIS;
		// Use the number of completions metric (new term) as the divisor
		// value in average computations by default. Use repeats (old term)
		// as backup.
		PredefinedMetricDefinition num_successes_metric =
			PredefinedMetricDefinition.COMPLETIONS;
		// Counts used to weight the min, average and total come from completions, or repeats when
		// completions is not defined.
		if (_set_def.findDefinitionIndex(
						PredefinedMetricDefinition.COMPLETIONS) < 0) {
			num_successes_metric = PredefinedMetricDefinition.REPEATS;
		}
		// Compute the minimum duration.
		Number min_dur = computeMetricMinimum(PredefinedMetricDefinition.MIN_DUR,
		                                         num_successes_metric);
		// A null minimum or average (no usable samples) is shown as "n/a" with a numeric value of
		// 0, so numeric callers see 0, not -1.
		if (min_dur == null) {
			_min_dur_value = 0;
			_min_dur = "n/a";
		} else {
			_min_dur_value = min_dur.longValue();
			_min_dur = dr.render(min_dur, PlainContext.INSTANCE);
		}
		// Compute the average duration.
		Number avg_dur = computeMetricAverage(PredefinedMetricDefinition.AVG_DUR,
		                                         num_successes_metric);
		if (avg_dur == null) {
			_avg_dur_value = 0;
			_avg_dur = "n/a";
		} else {
			_avg_dur_value = avg_dur.longValue();
			_avg_dur = dr.render(avg_dur, PlainContext.INSTANCE);
		}
		// Compute the total duration for all iterations.
		Number total_dur = computeMetricTotal(PredefinedMetricDefinition.AVG_DUR,
		                                         num_successes_metric);
		_total_dur = dr.render(total_dur, PlainContext.INSTANCE);
		// Compute and store the max durations (max and max avg).
		int maxIdx = getSetDefinition().findDefinitionIndex(
											   PredefinedMetricDefinition.MAX_DUR);
		// The maximum is taken per sample, and that sample's elapsed time is then used to look up
		// the user count, so the time and users describe the same moment as the peak.
		ISample sample = findSampleByMetricMaximum(maxIdx);
		if (sample == null) {
			// If no samples were found with the metric, then just
			// default all values to zero or "n/a".
			_max_dur_value = 0;
			_max_dur_noformat = "n/a";
			_max_dur = "n/a";
			_max_dur_time_noformat = "n/a";
			_max_dur_users = "n/a";
			_max_dur_users_noformat = "n/a";
		} else {
			Number max_dur = (Number)sample.getMetric(maxIdx);
			// A sample that exists but has no max value leaves _max_dur and _max_dur_noformat at
			// their "&nbsp;" defaults while the time and users are still filled in.
			if (max_dur != null) {
				_max_dur_value = max_dur.longValue();
				_max_dur_noformat = 
					MetricRenderer.DEFAULT.render(max_dur, PlainContext.INSTANCE);
				_max_dur = dr.render(max_dur, PlainContext.INSTANCE);
			} // end if max_dur != null
			// FOR THE OTHER METRICS, ELAPSED
			int timeIdx = getSetDefinition().findDefinitionIndex(
					   PredefinedMetricDefinition.ELAPSED_TIME);
			// The elapsed-time metric is cast to Long, so it must be stored as a Long in each
			// sample.
			_max_dur_time_value = (Long)sample.getMetric(timeIdx);
			_max_dur_time_noformat = 
				MetricRenderer.DEFAULT.render(sample.getMetric(timeIdx), CsvContext.INSTANCE);
			long atTime = (Long) sample.getMetric(timeIdx);
			_max_dur_time = DateUtil.toDurationString(atTime, 1);
			// Users come from the whole-test analysis at the peak time, not from this page's own
			// busy-user metric.
			_max_dur_users_value = _test_analysis.getUsersAtTime(atTime);
			_max_dur_users = NumberUtil.formatInteger(_max_dur_users_value);
			_max_dur_users_noformat = Integer.toString(_max_dur_users_value);
		} // end if max dur sample is not null
		// Now just do the max avg dur metric at its time and related metrics.
		int avgIdx = getSetDefinition().findDefinitionIndex(
		                      PredefinedMetricDefinition.AVG_DUR);
		// The same lookup is repeated for the highest average-duration sample; here the fallback
		// is 0, shown as a rendered zero duration instead of "n/a".
		sample = findSampleByMetricMaximum(avgIdx);
		if (sample == null) {
			// If no samples were found with the metric, then just
			// default all values to zero.
			_max_avg_dur_value = 0;
			_max_avg_dur_time_value = 0;
			_max_avg_dur_users_value = 0;
			_max_avg_dur = dr.render(_max_avg_dur_value, PlainContext.INSTANCE);
		} else {
			Number max_avg_dur = (Number)sample.getMetric(avgIdx);
			if (max_avg_dur != null) {
				_max_avg_dur_value = max_avg_dur.longValue();
				_max_avg_dur = dr.render(_max_avg_dur_value, PlainContext.INSTANCE);
			} // end if max_avg_dur != null
			// FOR THE OTHER METRICS, ELAPSED
			int timeIdx = getSetDefinition().findDefinitionIndex(
					   PredefinedMetricDefinition.ELAPSED_TIME);
			_max_avg_dur_time_value = (Long)sample.getMetric(timeIdx);
			long time = (Long) sample.getMetric(timeIdx);
			// FOR USERS COLUMN 
			_max_avg_dur_users_value = _test_analysis.getUsersAtTime(time);
		} // end if max avg dur sample is not null
	} // end of analyzeDurations()

	/** Returns the maximum duration that any page took. */
	public String getMaximumDurationUnformatted() {
		analyzeDurations();
		return _max_dur_noformat;
	}
	
	/** Returns the peak maximum duration value of any page. */
	public long getPeakMaxDurationValue() {
		analyzeDurations();
		return _max_dur_value;
	}
	
	/** Returns the peak average duration value of any page. */
	public long getPeakAvgDurationValue() {
		analyzeDurations();
		return _max_avg_dur_value;
	}
	
	/** 
	 * @return The formatted elapsed time at when the maximum duration
	 *         was taken. 
	 */
	public String getTimeAtMaxDuration() {
		analyzeDurations();
		return _max_dur_time;
	}
	
	/** 
	 * @return The long value of elapsed time at when the maximum duration
	 *         was taken. 
	 */
	public long getTimeValueAtPeakMaxDuration() {
		analyzeDurations();
		return _max_dur_time_value;
	}
	
	/** 
	 * @return The long value of elapsed time at when the peak average
	 *         duration was taken. 
	 */
	public long getTimeValueAtPeakAvgDuration() {
		analyzeDurations();
		return _max_avg_dur_time_value;
	}
	
	/** 
	 * @return The unformatted elapsed time at when the maximum duration
	 *         was taken. 
	 */
	public String getTimeAtMaxDurationUnformatted() {
		analyzeDurations();
		return _max_dur_time_noformat;
	}
	
	/** 
	 * Returns the number of users active at the time the maximum
	 * duration was taken. 
	 */
	public String getUsersAtMaxDuration() {
		analyzeDurations();
		return _max_dur_users;
	}
	
	/** 
	 * Returns the number of users active at the time the maximum
	 * duration was taken. 
	 */
	public int getUsersValueAtPeakMaxDuration() {
		analyzeDurations();
		return _max_dur_users_value;
	}
	
	/** 
	 * Returns the number of users active at the time the maximum
	 * average duration was taken. 
	 */
	public int getUsersValueAtPeakAvgDuration() {
		analyzeDurations();
		return _max_avg_dur_users_value;
	}
	
	/** 
	 * Returns the number of users active at the time the maximum
	 * duration was taken unformatted. 
	 */
	public String getUsersAtMaxDurationUnformatted() {
		analyzeDurations();
		return _max_dur_users_noformat;
	}
	
	/**
	 * @return The test case. 
	 */
	public ITestcase getTestcase() {
		return _testcase;
	}

	/** @return The default set of base metrics to display in the analysis. */
	@Override
	public MetricDefinition[] getDefaultMetrics() {
		PredefinedMetricDefinition[] defaults = PredefinedMetricDefinition.REPORT_PAGE_METRICS;
		// The lite restrictions remove busy users and resource wait time from the defaults; the
		// shared REPORT_PAGE_METRICS array is reassigned here rather than edited.
		if (_test_analysis.areLiteRestrictionsEnabled()) {
			defaults =
				ArrayUtils.removeFrom(defaults, PredefinedMetricDefinition.BUSY_USERS);			
			defaults =
				ArrayUtils.removeFrom(defaults, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);			
		}
		return defaults;
	}

	/** 
	 * @return The set of metric data containing the user-level metric
	 *         chart data. 
	 */
	public IMetricSet getUserLevelMetricSet() {
		return getUserlevelAnalysis().getMetricSet();
	}
	
	/** 
	 * @return The set of metric definitions containing the user-level metric
	 *         chart data. 
	 */
	public MetricSetDefinition getUserLevelMetricSetDefinition() {
		return getUserlevelAnalysis().getSetDefinition();
	}
	
	/** @return An facade object giving access to the user-level metric data analysis. */
	public UserLevelMetricSetAnalysisFacade getUserlevelAnalysis() {
		// Created lazily and reused; it shares this facade's definition and metric set.
		if (_userlevel_analysis == null) {
			_userlevel_analysis = new 
			  UserLevelMetricSetAnalysisFacade(_test_analysis, 
			     getSetDefinition(), getMetricSet());
		}
		return _userlevel_analysis;
	}
	
	//-----------------------------------
	// PERFORMANCE GOAL FACADES 

	/** @return The set of metric data for the performance goals analysis. */
	public IMetricSet getPerformanceGoalMetricSet() {
		if (_perfgoal_metric_set == null) {
			initPerformanceGoalMetrics();
		}
		return _perfgoal_metric_set;
	}
	
	/** @return The definition of the metrics in the performance goals analysis. */
	public MetricSetDefinition getPerformanceGoalMetricSetDefinition() {
		if (_perfgoal_definition == null) {
			initPerformanceGoalMetrics();
		}
		return _perfgoal_definition;
	}
	
	private void initPerformanceGoalMetrics() {
		// The definition and the metric set are built together; either getter triggers both, and
		// each rebuilds them while its own field stays null.
		_perfgoal_definition = PerformanceAnalysisMetricSetFactory.
		  createMetricSetDefinition(_test_analysis.
		     getPageAnalysisMethods(_testcase.getDurationGoal(
		    		 getPerformanceGoalTarget())));
		ArrayList<PerformanceGoal> goals = new ArrayList<PerformanceGoal>(); 
		// The failure-rate goal is included only when page-level failure analysis is enabled;
		// otherwise subclasses receive an empty goal list.
		if (_test_analysis.getResult().getAnalysisSettings()
	                      .isPageLevelFailureAnalysisEnabled()) {
			goals.add(_test_analysis.getResult().getParentProfile().getFailureRateGoal());
		}
		_perfgoal_metric_set = 
			createPerformanceGoalMetricSet(goals, _perfgoal_definition);
	}
	
	/**
	 * Subclasses returns the metric sets applicable to the test case or user profile
	 * being analyzed by the subclass. 
	 * @param goals
	 * @param definition
	 * @return Returns the metric set.
	 */
	protected abstract IMetricSet createPerformanceGoalMetricSet(
						ArrayList<PerformanceGoal> goals,
	                    MetricSetDefinition definition);
		
	/**
	 * A convenience method to return the load test analysis facade. 
	 * @return Returns the facade.
	 */
	public LoadtestAnalysisFacade getTestAnalysis() {
		return _test_analysis;
	}
	
	private MetricSetDefinition _perfgoal_definition = null;
	private IMetricSet _perfgoal_metric_set = null;
	
	private UserLevelMetricSetAnalysisFacade _userlevel_analysis = null;

	protected ITestcase _testcase;
	protected LoadtestAnalysisFacade _test_analysis;
	protected ProfileEntryAnalysisFacade _entry;
	protected PageStepMetricSetDefinition _set_def;
	protected String _name;
	private int _number;
	private String _failures = null;
	private String _failures_label = null;
	private long _failures_value = 0;
	private boolean _attempts_present = false;
	private String _attempts = null;
	private String _attempts_label = null;
	private long _attempts_value = 0;
	private boolean _completions_present = false;
	private String _completions = null;
	private String _completions_label = null;
	private long _completions_value = 0;
	private String _successes = null;
	private String _successes_label = null;
	private long _successes_value = 0;
	private boolean _durations_analyzed = false;
	private String _min_dur = null;
	private long _min_dur_value = 0;
	private String _avg_dur = null;
	private long _avg_dur_value = 0;
	private String _total_dur = null;
	/**
	 * "&nbsp;" is the default for a max sample without a value, so HTML output shows a blank cell.
	 */
	private String _max_dur = "&nbsp;";
	private long _max_dur_value = 0;
	private String _max_dur_noformat = "&nbsp;";
	private int _max_dur_users_value = 0;
	private String _max_dur_users = null;
	private String _max_dur_users_noformat = null;
	private long _max_dur_time_value = 0;
	private String _max_dur_time = null;
	private String _max_dur_time_noformat;
	private long _max_avg_dur_value = 0;
	private String _max_avg_dur = null;
	private int _max_avg_dur_users_value = 0;
	private long _max_avg_dur_time_value = 0;
	private String _max_users = null;
}
