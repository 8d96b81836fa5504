/*
 * Supplies report values for one HTTP transaction of a load test, built on the metric set and
 * definition handed to MetricSetAnalysisFacade. Names, URL, goal and baseline figures are read
 * from the test case and the recorded transaction. The count getters sum metrics on first call and
 * keep both text and number in fields, with a null string meaning not yet computed. Per-user-level
 * merged metrics are built once, and the performance-goal analysis builds them first because it
 * consumes them.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

public class TransactionAnalysisFacade
	extends MetricSetAnalysisFacade
{

	public TransactionAnalysisFacade(
		TransactionMetricSetDefinition definition,
		IMetricSet set,
		HTTPTestCase testcase,
		PageAnalysisFacade page,
		ProfileEntryAnalysisFacade entry,
		LoadtestAnalysisFacade testAnalysis)
	{
		// The base class gets the definition and set. _set_def keeps the narrower
		// TransactionMetricSetDefinition type so that getTransaction is reachable.
		super(definition,set);
		_set_def = definition;
		_testcase = testcase;
		_page = page;
		_entry = entry;
		_test_analysis = testAnalysis;
	}


	//////
	///	Properties
	//////

		public String getName()
		{
			return ( _testcase.getTitle(_set_def.getTransaction()) );
		}

		public String getTestcase()
		{
			return ( _entry.getName() );
		}

		public String getPerformanceGoal()
		{
			TransactionDurationGoal goal = _testcase.getTransactionDurationGoal(_set_def.getTransaction());
			// A NoTransactionDurationGoal marks a transaction without a duration goal, which is
			// shown as the localized "n/a". Otherwise the goal's maximum duration is formatted by
			// DateUtil.
			if (goal instanceof NoTransactionDurationGoal)
				return ( TextFactory.getText("n/a") );
			else
				return ( DateUtil.toDurationString(goal.getMaxDuration(),2) );
		}

		public HTTPTestCase getTestcaseObject()
		{
			return ( _testcase );
		}

		public String getPage()
		{
			return ( _testcase.getTitle(_page.getPage()) );
		}

		public HttpTransaction getTransaction()
		{
			return ( _set_def.getTransaction() );
		}

		public String getUrl()
		{
			// The transaction's secure flag is passed so that the full URL is built for the scheme
			// the request was recorded with.
			return ( _set_def.getTransaction().getRequest().getFullURL(_set_def.getTransaction().isSecure()) );
		}

		public String getBaselineDuration()
		{
			return ( DateUtil.toDurationString(_set_def.getTransaction().getMetrics().getDuration(),2) );
		}

		public String getRecordedSize()
		{
			// "&nbsp;" is passed as the separator; as an HTML non-breaking space it keeps the
			// number and unit on one line in HTML output.
			return ( NumberUtil.formatBytes(_set_def.getTransaction().getMetrics().getSize(),"&nbsp;") );
		}

		public String getErrors()
		{
			// Computed once and cached. FAILURES is preferred, and ERRORS is used when the
			// definition has no FAILURES metric.
			if (_errors == null) {
				int index = _set_def.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
				if (index < 0) {
					index = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
				}
				Number errors = computeMetricSummation(index);

				_errors = NumberUtil.formatInteger(errors);
			}

			return ( _errors );
		}

		@Override
		public MetricDefinition[] getDefaultMetrics()
		{
			PredefinedMetricDefinition[] defs = PredefinedMetricDefinition.REPORT_TXN_METRICS;
			// Under lite restrictions, BUSY_USERS and RESOURCE_AVERAGE_WAIT_TIME are left out of
			// the default report metrics.
			if ( _test_analysis.areLiteRestrictionsEnabled() )
			{
				defs = ArrayUtils.removeFrom(defs, PredefinedMetricDefinition.BUSY_USERS);
				defs = ArrayUtils.removeFrom(defs, PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
			}
			return ( defs );
		}

		public boolean isPerformanceGoalAnalysisEnabled()
		{
			// A duration goal alone enables the analysis. Without one, both transaction-level
			// failure analysis and a failure-rate goal on the parent profile are required. The
			// test case here comes from the profile entry rather than _testcase.
			HTTPTestCase testcase=(HTTPTestCase)_entry.getProfileEntry().getITestcase();
			TransactionDurationGoal goal=testcase.getTransactionDurationGoal(
				getTransaction());
			if(!(goal instanceof NoTransactionDurationGoal))
				return(true);

			if(!_test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled())
				return ( false );
			if(_test_analysis.getResult().getParentProfile().getFailureRateGoal()==null)
				return ( false );
			return ( true );
		}

		public LoadtestAnalysisFacade getTestAnalysis()
		{
			return ( _test_analysis );
		}

		public IMetricSet getUserLevelMetricSet()
		{
			initUserLevelMetrics();
			return ( _userlevel_metric_set );
		}

		public MetricSetDefinition getUserLevelMetricSetDefinition()
		{
			initUserLevelMetrics();
			return ( _userlevel_definition );
		}

			private void initUserLevelMetrics()
			{
				// A non-null _userlevel_definition marks the merge as done, so later calls reuse
				// it.
				if (_userlevel_definition != null)
					return;

				_userlevel_definition = new MetricSetDefinition(
					0,
					_set_def);
				List userlevels = _test_analysis.getAnalysisUserLevels();
				// The transaction's own metric set is merged over the user levels chosen by the
				// test analysis, using the load test result.
				_userlevel_metric_set = new UserLevelMergedMetricSetFactory(userlevels).createMergedMetricSet(
					_userlevel_definition, getMetricSet(),
					_test_analysis.getResult());
			}

		public IMetricSet getPerformanceGoalMetricSet()
		{
			initPerformanceGoalMetrics();
			return ( _perfgoal_metric_set );
		}

		public MetricSetDefinition getPerformanceGoalMetricSetDefinition()
		{
			initPerformanceGoalMetrics();
			return ( _perfgoal_definition );
		}

			private void initPerformanceGoalMetrics()
			{
				// Must run first: analyzePerformance below reads _userlevel_definition and
				// _userlevel_metric_set.
				initUserLevelMetrics();

				if (_perfgoal_definition != null)
					return;

				TransactionDurationGoal goal = _testcase.getTransactionDurationGoal(_set_def.getTransaction());

				// The analysis methods depend on this transaction's duration goal, so each
				// transaction gets its own definition.
				_perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(_test_analysis.getTransactionAnalysisMethods(goal));

				// The failure-rate goal is added only when transaction-level failure
				// analysis is enabled, so the list may be empty.
				ArrayList goals = new ArrayList();
				if (_test_analysis.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled())
				{
					goals.add(_test_analysis.getResult().getParentProfile().getFailureRateGoal());
				}

				_perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.analyzePerformance(
					_perfgoal_definition,
					_userlevel_definition,
					_userlevel_metric_set,
					_testcase,
					null,
					_set_def.getTransaction(),
					goals);
			}


		public String getAttempts()
		{
			getAttemptsValue();
			return ( _attempts );
		}

		/**
		 * Attempts are successes plus failures, only when both SUCCESSES and FAILURES metrics
		 * exist. For example, 90 successes and 10 failures give 100. Both checks matter: they make
		 * the sums below use exactly those metrics and not the REPEATS or ERRORS fallbacks.
		 */
		public long getAttemptsValue()
		{
			if (_attempts == null)
			{
				if (getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES) == -1
					|| getSetDefinition().findDefinitionIndex(PredefinedMetricDefinition.FAILURES) == -1)
				{
					// Setting _attempts to "n/a" also marks the absent case as computed, so the
					// lookup does not repeat.
					_attempts_present = false;
					_attempts_value = -1;
					_attempts = "n/a";
					return ( -1 );
				}

				_attempts_present = true;
				_attempts_value = getSuccessesValue() + getFailuresValue();
				_attempts = MetricRenderer.DEFAULT.render(_attempts_value,PlainContext.INSTANCE);

			}
			return ( _attempts_value );
		}

		public boolean hasAttemptsMetric()
		{
			// Forces the lazy computation, because _attempts_present is only valid after it.
			getAttemptsValue();
			return ( _attempts_present );
		}

		public String getCompletions()
		{
			getCompletionsValue();
			return ( _completions );
		}

		public long getCompletionsValue()
		{
			if (_completions == null)
			{
				// Completions are the summed COMPLETIONS metric. Without that metric the value is
				// -1 and the text is "n/a".
				int index = getSetDefinition().findDefinitionIndex(
					PredefinedMetricDefinition.COMPLETIONS);
				if (index < 0)
				{
					_completions_present = false;
					_completions_value = -1;
					_completions = "n/a";
					return ( -1 );
				}

				_completions_present = true;
				Number completions = computeMetricSummation(index);
				// longValue drops any fractional part, while the string renders the original
				// Number.
				_completions_value = completions.longValue();
				_completions = MetricRenderer.DEFAULT.render(completions,PlainContext.INSTANCE);

			}
			return ( _completions_value );
		}

		public boolean hasCompletionsMetric()
		{
			getCompletionsValue();
			return ( _completions_present );
		}

		public String getSuccesses()
		{
			getSuccessesValue();
			return ( _successes );
		}

		public String getSuccessesLabel()
		{
			getSuccessesValue();
			return ( _successes_label );
		}

		public long getSuccessesValue()
		{
			if (_successes == null)
			{
				// Falls back to REPEATS when SUCCESSES is absent. The label takes the name of
				// whichever metric was found, so reports show what was actually counted.
				int index = getSetDefinition().findDefinitionIndex(
					PredefinedMetricDefinition.SUCCESSES);
				if (index < 0)
				{
					index = getSetDefinition().findDefinitionIndex(
						PredefinedMetricDefinition.REPEATS);
				}
				Number successes = computeMetricSummation(index);
				_successes_value = successes.longValue();
				_successes = MetricRenderer.DEFAULT.render(successes,PlainContext.INSTANCE);
				_successes_label = getSetDefinition().getDefinition(index).getName();

			}
			return ( _successes_value );
		}

		public String getFailures()
		{
			getFailuresValue();
			return ( _failures );
		}

		public String getFailuresLabel()
		{
			getFailuresValue();
			return ( _failures_label );
		}

		public long getFailuresValue()
		{
			if (_failures == null)
			{
				// Falls back to ERRORS when FAILURES is absent, and the label follows the metric
				// actually used.
				int index = getSetDefinition().findDefinitionIndex(
					PredefinedMetricDefinition.FAILURES);
				if (index < 0)
				{
					index = getSetDefinition().findDefinitionIndex(
						PredefinedMetricDefinition.ERRORS);
				}
				Number failures = computeMetricSummation(index);
				_failures_value = failures.longValue();
				_failures = MetricRenderer.DEFAULT.render(failures,PlainContext.INSTANCE);
				_failures_label = getSetDefinition().getDefinition(index).getName();

			}
			return ( _failures_value );
		}


		public void analyzeDurations()
		{
			if (_max_dur_noformat != null)
				return;

			// One short-millisecond renderer formats both the average and the total.
			DurationRenderer rend = DurationRenderer.INSTANCE_SHORT_MILLIS;
			PredefinedMetricDefinition cnt_metric = PredefinedMetricDefinition.COMPLETIONS;
			// The count metric passed with AVG_DUR to the base class is COMPLETIONS when present
			// and REPEATS otherwise.
			if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.COMPLETIONS) < 0)
			{
				// no completions found, count repeats instead
				cnt_metric = PredefinedMetricDefinition.REPEATS;
			}
			Float avg = computeMetricAverage(PredefinedMetricDefinition.AVG_DUR,cnt_metric);
			// A null average is shown as "n/a". The total is rendered without such a check.
			if (avg == null)
				_avg_dur = "n/a";
			else
				_avg_dur = rend.render(avg,PlainContext.INSTANCE);

			Number tot = computeMetricTotal(PredefinedMetricDefinition.AVG_DUR,cnt_metric);
			_total_dur = rend.render(tot,PlainContext.INSTANCE);
		}

		public String getAverageDuration()
		{
			// Both duration getters run analyzeDurations themselves, so they can be called in any
			// order.
			analyzeDurations();
			return ( _avg_dur );
		}

		public String getTotalDuration()
		{
			analyzeDurations();
			return ( _total_dur );
		}



	///////
	//	Members
	///////

		private TransactionMetricSetDefinition _set_def;
		private HTTPTestCase _testcase;
		private String _errors;
		private PageAnalysisFacade _page;
		private ProfileEntryAnalysisFacade _entry;
		private LoadtestAnalysisFacade _test_analysis;

		/**
		 * Built lazily by initUserLevelMetrics; null means not yet built.
		 */
		private MetricSetDefinition _userlevel_definition = null;
		private IMetricSet _userlevel_metric_set = null;

		/**
		 * Built lazily by initPerformanceGoalMetrics after the user-level merge.
		 */
		private MetricSetDefinition _perfgoal_definition = null;
		private IMetricSet _perfgoal_metric_set = null;

		/**
		 * For each count, a null string means not computed. The value, label and present fields
		 * are meaningful only once the string is set.
		 */
		private String _failures = null;
		private String _failures_label = null;
		private long _failures_value = 0;
		private boolean _attempts_present = false;
		private String _attempts = null;
		private long _attempts_value = 0;
		private boolean _completions_present = false;
		private String _completions = null;
		private long _completions_value = 0;
		private String _successes = null;
		private String _successes_label = null;
		private long _successes_value = 0;

		private String _avg_dur = null;
		private String _total_dur = null;
		private String _max_dur_noformat = null;

}
