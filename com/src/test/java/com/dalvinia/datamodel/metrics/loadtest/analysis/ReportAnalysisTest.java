/*
 * Before each test, builds a LoadtestResult from a load profile with one testcase holding one page
 * and one transaction. The page has a 250 ms goal, the transaction a 100 ms goal and the profile a
 * 40 % failure-rate goal. The result also gets two manual user levels, 2 and 4, and has every
 * duration and page-failure analysis enabled. fill then writes samples at 5, 10, 15 and 20 s into
 * the test summary, page and transaction metric sets, and the result is wrapped in a
 * LoadtestAnalysisFacade whose first page is kept in _page. The tests read page totals, per-level
 * analyzer statuses (through pageResults), goal summaries, peak-page rows, maximum users, user
 * levels found only in the rampdown and merged errors.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.goals.PerformanceGoalUserLevelSummary;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.ManualUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.methods.StandardDeviationAnalyzer;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.report.loadtest.ErrorModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * What the report shows of a load test result: a page's durations and counts, and whether the
 * page, transaction and failure-rate goals pass per user level. The result is built from a load
 * profile as the program does (LoadtestResult, LoadtestAnalysisFacade) and filled with hand-made
 * samples: 2 users from 0 to 10 s, 4 users from 10 to 20 s.
 */
public class ReportAnalysisTest {

    /**
     * Short aliases, so the sample rows in buildResult read as metric/value pairs.
     */
    private static final PredefinedMetricDefinition T = PredefinedMetricDefinition.ELAPSED_TIME;
    private static final PredefinedMetricDefinition C = PredefinedMetricDefinition.COMPLETIONS;
    private static final PredefinedMetricDefinition S = PredefinedMetricDefinition.SUCCESSES;
    private static final PredefinedMetricDefinition F = PredefinedMetricDefinition.FAILURES;
    private static final PredefinedMetricDefinition FR = PredefinedMetricDefinition.FAILURE_RATE;
    private static final PredefinedMetricDefinition MIN = PredefinedMetricDefinition.MIN_DUR;
    private static final PredefinedMetricDefinition AVG = PredefinedMetricDefinition.AVG_DUR;
    private static final PredefinedMetricDefinition MAX = PredefinedMetricDefinition.MAX_DUR;
    private static final PredefinedMetricDefinition SD = PredefinedMetricDefinition.DURATION_STANDARD_DEVIATION;
    private static final PredefinedMetricDefinition DETAIL = PredefinedMetricDefinition.PAGE_DURATION_DETAIL;

    /**
     * All three are rebuilt by buildResult before each test, so a test that adds samples does not
     * affect the others.
     */
    private LoadtestResult _result;
    private LoadtestAnalysisFacade _analysis;
    private PageAnalysisFacade _page;

    /** rows of (metric, value) pairs */
    private static void fill(MetricSetDefinition def, IMetricSet set, Object[]... rows) {
        for (Object[] row : rows) {
            Sample sample = new Sample(def.getNumberDefinitions());
            for (int i = 0; i < row.length; i += 2)
                sample.setMetric(def.findDefinitionIndex((MetricDefinition) row[i]), row[i + 1]);
            set.addSample(sample);
        }
    }

    /**
     * times and durations are parallel arrays: in the first page row, the page at 1000 ms took 100
     * ms and the one at 2000 ms took 200 ms.
     */
    private static DurationDetailMetric detail(int[] times, int[] durations) {
        return new DurationDetailMetric(times, durations);
    }

    @Before
    public void buildResult() {
        HttpTransaction txn = new HttpTransaction();
        txn.setTitle("Home");
        txn.setPerformanceGoal(new TransactionDurationGoal(100));
        WebPage page = new WebPage(txn);
        page.setPerformanceGoal(new PageDurationGoal(250));
        HTTPTestCase testcase = new HTTPTestCase("case");
        testcase.add(page);
        LoadProfile profile = new LoadProfile("profile");
        profile.add(new LoadProfileEntry(testcase));
        profile.setFailureRateGoal(new FailureRateGoal(0.4f));

        _result = new LoadtestResult(profile);
        // Levels 2 and 4 match the TOTAL_USERS values of the summary rows below: 2 users at 5 and
        // 10 s, 4 users at 15 and 20 s.
        _result.setUserLevelSelector(new ManualUserLevelSelector(new ArrayList<>(Arrays.asList(new UserLevel(2), new UserLevel(4)))));
        // Enabling these gives each user level the max, average, average plus deviation,
        // percentage (DETAIL) and failure-rate results that pageResults reads.
        LoadtestAnalysisSettings settings = _result.getAnalysisSettings();
        settings.setMaxDurationAnalysisEnabled(true);
        settings.setAvgDurationAnalysisEnabled(true);
        settings.setAvgPlusStdDevAnalysisEnabled(true);
        settings.setPercentageDurationAnalysisEnabled(true);
        settings.setPageLevelFailureAnalysisEnabled(true);

        TestSummaryMetricDefinition summary = _result.getDefinition().getTestSummaryDefinition();
        PredefinedMetricDefinition U = PredefinedMetricDefinition.TOTAL_USERS;
        PredefinedMetricDefinition PC = PredefinedMetricDefinition.PAGES_COMPLETED;
        PredefinedMetricDefinition PS = PredefinedMetricDefinition.PAGES_SUCCEEDED;
        PredefinedMetricDefinition PF = PredefinedMetricDefinition.PAGES_FAILED;
        PredefinedMetricDefinition PFR = PredefinedMetricDefinition.PAGE_FAILURE_RATE;
        PredefinedMetricDefinition E = PredefinedMetricDefinition.ERROR_LIST;
        // The error lists are on the 5 s and 15 s rows: Timeout at 1200, Status 500 at 3000, then
        // Timeout at 12000 and 14000. repeatedErrorsAreListedOnceWithTheirCount depends on these.
        fill(summary, _result.getMetricSetMap().getSet(summary.getSetId()),
                new Object[] { T, 5000L, U, 2, PC, 2, PS, 2L, PF, 0L, PFR, 0f,
                        E, Arrays.asList(new Error(1200, "Timeout"), new Error(3000, "Status 500")) },
                new Object[] { T, 10000L, U, 2, PC, 0, PS, 0L, PF, 1L, PFR, 1f },
                new Object[] { T, 15000L, U, 4, PC, 2, PS, 2L, PF, 0L, PFR, 0f,
                        E, Arrays.asList(new Error(12000, "Timeout"), new Error(14000, "Timeout")) },
                new Object[] { T, 20000L, U, 4, PC, 1, PS, 1L, PF, 0L, PFR, 0f });

        // The metric set definition for the first page of the first profile entry, the only page
        // there is.
        PageMetricSetDefinition page_def = (PageMetricSetDefinition) summary.getProfileEntryDefinitions().get(0)
                .getPageStepMetricDefinitions().get(0);
        fill(page_def, _result.getMetricSetMap().getSet(page_def.getSetId()),
                new Object[] { T, 5000L, C, 2L, S, 2L, F, 0L, FR, 0f, MIN, 100L, AVG, 150L, MAX, 200L, SD, 50.0,
                        DETAIL, detail(new int[] { 1000, 2000 }, new int[] { 100, 200 }) },
                // a period with only a failed page: no durations
                new Object[] { T, 10000L, C, 0L, S, 0L, F, 1L, FR, 1f },
                new Object[] { T, 15000L, C, 2L, S, 2L, F, 0L, FR, 0f, MIN, 120L, AVG, 350L, MAX, 580L, SD, 230.0,
                        DETAIL, detail(new int[] { 11000, 12000 }, new int[] { 120, 580 }) },
                new Object[] { T, 20000L, C, 1L, S, 1L, F, 0L, FR, 0f, MIN, 90L, AVG, 90L, MAX, 90L, SD, 0.0,
                        DETAIL, detail(new int[] { 16000 }, new int[] { 90 }) });

        // Unlike the page row, the 10 s transaction row has a duration of 60 ms for its one failed
        // completion.
        TransactionMetricSetDefinition txn_def = page_def.getTransactionDefinitions().get(0);
        fill(txn_def, _result.getMetricSetMap().getSet(txn_def.getSetId()),
                new Object[] { T, 5000L, C, 2L, S, 2L, F, 0L, FR, 0f, MIN, 30L, AVG, 40L, MAX, 50L },
                new Object[] { T, 10000L, C, 1L, S, 0L, F, 1L, FR, 1f, MIN, 60L, AVG, 60L, MAX, 60L },
                new Object[] { T, 15000L, C, 2L, S, 2L, F, 0L, FR, 0f, MIN, 120L, AVG, 150L, MAX, 180L },
                new Object[] { T, 20000L, C, 1L, S, 1L, F, 0L, FR, 0f, MIN, 90L, AVG, 90L, MAX, 90L });

        // _page is the first page of the first profile entry, the same page whose samples were
        // filled above.
        _analysis = new LoadtestAnalysisFacade(_result, ApplicationMode.Mode.LOADTESTER);
        _page = (PageAnalysisFacade) _analysis.getProfileEntries().get(0).getPages().get(0);
    }

    @Test
    public void pageFiguresWeighDurationsByCompletedPages() {
        // Completions 2 + 0 + 2 + 1 = 5, all of them successes; the one failure is the 10 s row.
        assertEquals(5, _page.getCompletionsValue());
        assertEquals(5, _page.getSuccessesValue());
        assertEquals(1, _page.getFailuresValue());
        // the period without completed pages is left out of the minimum and the average
        assertEquals(90, _page.getMinimumDurationValue());
        // (300 + 700 + 90) / 5 = 1090 / 5 = 218, with integer division.
        assertEquals((2 * 150 + 2 * 350 + 90) / 5, _page.getAverageDurationValue());
        // The largest MAX is 580, in the 15 s row, where the summary row has 4 users.
        assertEquals(580, _page.getPeakMaxDurationValue());
        assertEquals(15000, _page.getTimeValueAtPeakMaxDuration());
        assertEquals(4, _page.getUsersValueAtPeakMaxDuration());
        assertEquals(350, _page.getPeakAvgDurationValue());
        assertEquals(15000, _page.getTimeValueAtPeakAvgDuration());
    }

    /** analyzer results of the page for one user level, keyed by analyzer */
    private Map<String, Status> pageResults(UserLevel level) {
        MetricSetDefinition def = _page.getPerformanceGoalMetricSetDefinition();
        IMetricSet set = _page.getPerformanceGoalMetricSet();
        int level_index = def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        for (ISample sample : set.getSampleList()) {
            if (!level.equals(sample.getMetric(level_index)))
                continue;
            Map<String, Status> results = new HashMap<>();
            for (int i = 0; i < def.getNumberDefinitions(); i++) {
                if (def.getDefinition(i) instanceof PerformanceAnalysisMetricDefinition) {
                    PerformanceAnalysisMetricDefinition md = (PerformanceAnalysisMetricDefinition) def.getDefinition(i);
                    // The other analyzers are keyed by their id, which the tests compare with
                    // metric ids such as MAX.getId(); the standard-deviation analyzer is given a
                    // fixed key instead.
                    String key = md.getAnalyzer() instanceof StandardDeviationAnalyzer ? "stddev" : md.getAnalyzer().getId();
                    results.put(key, ((PerformanceAnalysisResult) sample.getMetric(i)).getStatus());
                }
            }
            return results;
        }
        throw new AssertionError("no analysis for user level " + level);
    }

    @Test
    public void goalsPassOrFailPerUserLevel() {
        // 2 users: max 200, avg 150, avg + 2 sd = 250 (equal to the goal: met), both pages within
        // 250 ms, failure rate 1/3 under 40 %
        Map<String, Status> low = pageResults(new UserLevel(2));
        assertEquals(Status.PASSED, low.get(MAX.getId()));
        assertEquals(Status.PASSED, low.get(AVG.getId()));
        assertEquals(Status.PASSED, low.get("stddev"));
        assertEquals(Status.PASSED, low.get(DETAIL.getId()));
        assertEquals(Status.PASSED, low.get(FR.getId()));

        // 4 users: max 580, avg (700 + 90) / 3 = 263, and only 2 of 3 pages within 250 ms, which
        // misses the default "99.9 % of pages" goal
        Map<String, Status> high = pageResults(new UserLevel(4));
        assertEquals(Status.FAILED, high.get(MAX.getId()));
        assertEquals(Status.FAILED, high.get(AVG.getId()));
        assertEquals(Status.FAILED, high.get("stddev"));
        assertEquals(Status.FAILED, high.get(DETAIL.getId()));
        // At 4 users there is no failed page (0 of 3), so the failure-rate goal passes while every
        // duration goal fails.
        assertEquals(Status.PASSED, high.get(FR.getId()));

        // the report's summary: the test's failure-rate goal, the page goal and the transaction
        // goal (avg 46 ms at 2 users, 130 ms at 4 users against 100 ms)
        PerformanceGoalSummary summary = new PerformanceGoalSummary(_analysis);
        // The profile, the page and the transaction each have exactly one goal.
        assertEquals(1, summary.getNumberTestGoals());
        assertEquals(1, summary.getNumberPageGoals());
        assertEquals(1, summary.getNumberTransactionGoals());
        List<PerformanceGoalUserLevelSummary> levels = summary.getUserlevelSummaries();
        assertEquals(2, levels.size());
        assertEquals(new UserLevel(2), levels.get(0).getUserLevel());
        // At 2 users the failure-rate, page and transaction goals all pass. The transaction
        // average there is (2 × 40 + 1 × 60) / 3 = 46.
        assertEquals(3, levels.get(0).getNumberItemsPassed());
        assertEquals(0, levels.get(0).getNumberItemsFailed());
        // At 4 users only the failure-rate goal passes. The transaction average is (2 × 150 + 1 ×
        // 90) / 3 = 130, above 100, so it fails with the page.
        assertEquals(1, levels.get(1).getNumberItemsPassed());
        assertEquals(2, levels.get(1).getNumberItemsFailed());
        // The failed items are listed with the page first, then its transaction.
        assertEquals(Arrays.asList(_page, _page.getTransactions().get(0)), levels.get(1).getItemsFailed());
    }

    @Test
    public void slowestPagesListEachPageThatWasNeverCompleted() {
        HTTPTestCase testcase = new HTTPTestCase("idle");
        for (String title : new String[] { "Never reached", "Not reached either" }) {
            HttpTransaction txn = new HttpTransaction();
            txn.setTitle(title);
            testcase.add(new WebPage(txn));
        }
        LoadProfile profile = new LoadProfile("idle profile");
        profile.add(new LoadProfileEntry(testcase));
        // the pages have no samples, so they have no peak: their rows have no time and no users
        PeakPageAnalysisFacade peak = new LoadtestAnalysisFacade(new LoadtestResult(profile), ApplicationMode.Mode.LOADTESTER)
                .getPeakPageAnalysis(AVG);
        // Each page of the profile gets a row, though neither page has any sample.
        assertEquals(2, peak.getNumberPages());
        ISample row = peak.getMetricSet().getSample(1);
        assertNull(row.getMetric(4));
        assertNull(row.getMetric(5));
    }

    @Test
    public void maxUsersOfARunStillGoing() {
        // no stop time is set: the test is still running
        assertEquals(4, _result.getMaxUsers());
    }

    @Test
    public void userLevelSeenOnlyInRampdownStillGetsItsRow() {
        // 1 user only after the rampdown point, which the user analysis leaves out
        TestSummaryMetricDefinition summary = _result.getDefinition().getTestSummaryDefinition();
        IMetricSet summary_set = _result.getMetricSetMap().getSet(summary.getSetId());
        // Adds a 25 s summary row with 1 user, a level seen nowhere else in the samples.
        fill(summary, summary_set, new Object[] { T, 25000L, PredefinedMetricDefinition.TOTAL_USERS, 1,
                PredefinedMetricDefinition.PAGES_COMPLETED, 1, PredefinedMetricDefinition.PAGES_SUCCEEDED, 1L,
                PredefinedMetricDefinition.PAGES_FAILED, 0L, PredefinedMetricDefinition.PAGE_FAILURE_RATE, 0f });
        _result.getAnalysisSettings().setIgnoreRampdownInUseAnalysisEnabled(true);

        MetricSetDefinition def = new MetricSetDefinition(0, summary);
        // Merges the summary set by the single user level 1, with the rampdown setting above
        // switched on.
        IMetricSet rows = new UserLevelMergedMetricSetFactory(new ArrayList<>(Arrays.asList(new UserLevel(1))))
                .createMergedMetricSet(def, summary_set, _result);
        // Exactly one row, and it is for level 1, although the user analysis leaves that part of
        // the run out.
        assertEquals(1, rows.getNumberSamples());
        assertEquals(new UserLevel(1), rows.getSample(0).getMetric(def.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL)));
    }

    @Test
    public void repeatedErrorsAreListedOnceWithTheirCount() {
        // The three Timeouts (at 1200, 12000 and 14000) become one entry with the earliest time
        // and a count of 3.
        List<ErrorModel> errors = _analysis.getErrors();
        assertEquals(2, errors.size());
        assertEquals("Timeout", errors.get(0).getDescription());
        assertEquals(1200, errors.get(0).getTime());
        assertEquals(3, errors.get(0).getCount());
        assertEquals("Status 500", errors.get(1).getDescription());
        // An error seen only once has a count of -1 rather than 1.
        assertEquals(-1, errors.get(1).getCount());

        IMetricSet rows = _analysis.getErrorAnalysis().getMetricSet();
        assertEquals(2, rows.getNumberSamples());
        // The error analysis keeps the same order: Status 500 is the second row, with its
        // description in column 1.
        assertEquals("Status 500", rows.getSample(1).getMetric(1));
    }
}
