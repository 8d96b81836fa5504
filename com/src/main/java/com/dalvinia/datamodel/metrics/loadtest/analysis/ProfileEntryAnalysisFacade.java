/*
 * Analysis view of one load-profile entry and its metric set. On first use it builds and caches
 * the page and step facades for the entry, a page summary, the peak user count and the total
 * repeat count, and later calls reuse them. It also builds a merged performance-goal metric set
 * from the per-page and per-step goal sets plus those of goal-enabled transactions. Building that
 * set calls getPages.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.StepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisMetricSetFactory;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;

import java.util.ArrayList;
import java.util.List;

public class ProfileEntryAnalysisFacade extends MetricSetAnalysisFacade {

    public ProfileEntryAnalysisFacade(
            ProfileEntryMetricSetDefinition def, IMetricSet set, int number,
            MetricSetMap metric_sets, LoadtestAnalysisFacade test_analysis) {

        super(def, set);
        _number = number;
        // number is zero-based but the display name is one-based: entry number 0 named Login
        // becomes "Login (1)".
        _name = def.getName() + " (" + (number+1) + ")";
        _metric_sets = metric_sets;
        _entry_def = def;
        _test_analysis = test_analysis;
    }

    public List<PageStepAnalysisFacade> getPages() {
        if (_pages == null) {
            ArrayList<PageStepAnalysisFacade> pages = new ArrayList<PageStepAnalysisFacade>();
            int index = 0;
            // index counts pages and steps together in definition order, so a page that follows
            // two steps gets index 2.
            for (PageStepMetricSetDefinition page_def : _entry_def.getPageStepMetricDefinitions()) {
                if (page_def instanceof PageMetricSetDefinition) {
                    pages.add(new PageAnalysisFacade((PageMetricSetDefinition) page_def,
                            _metric_sets.getSet(page_def.getSetId()),
                            (HTTPTestCase) _entry_def.getProfileEntry().getITestcase(),
                            index++, _test_analysis, this));
                } else {
                    // Every definition that is not a page definition is treated as a step, and any
                    // other type fails these casts with ClassCastException.
                    pages.add(new StepAnalysisFacade((StepMetricSetDefinition) page_def,
                            _metric_sets.getSet(page_def.getSetId()),
                            (SteppedTestcase) _entry_def.getProfileEntry().getITestcase(),
                            index++, _test_analysis, this));
                }
            }
            // The list is stored only after the loop finishes, so an exception partway leaves
            // _pages null and the next call rebuilds it from scratch.
            _pages = pages;
        }
        return _pages;
    }

    public TestcasePagesAnalysisFacade getPageSummary() {
        if (_page_summary == null) {
            _page_summary = new TestcasePagesAnalysisFacade(this);
        }
        return _page_summary;
    }

    public String getName() {
        return _name;
    }

    public String getColor() {
        return WpiChartFactory.getDefaultColorHtmlCode(_number);
    }

    public int getNumber() {
        return _number;
    }

    /**
     * short-hand method for accessing the peak users value derived from PLAIN
     * rendering the peak of the PredefinedMetricDefinition.USERS metric
     */
    public String getPeakUsers() {
        if (_peak_users == null) {
            // getPeakUsersValue fills _peak_users itself, and the boxed long it returns is
            // rendered again here.
            _peak_users = MetricRenderer.DEFAULT.render(getPeakUsersValue(), PlainContext.INSTANCE);
        }
        return _peak_users;
    }
    
    /**
     * short-hand method for accessing the peak users value derived from the PredefinedMetricDefinition.USERS metric
     */
    public long getPeakUsersValue() {
        if (_peak_users == null) {
            // _peak_users_value keeps its -1 default until this runs; the string field, not the
            // number, marks the pair as computed.
            Number usersTestcase = computeMetricMaximum(PredefinedMetricDefinition.USERS);
            _peak_users_value = usersTestcase.longValue();
            _peak_users = MetricRenderer.DEFAULT.render(usersTestcase, PlainContext.INSTANCE);
        }
        return _peak_users_value;
    }

    /**
     * short-hand method for accessing the total_repeats value derived from
     * PLAIN rendering the peak of the TOTAL_COMPLETIONS or TOTAL_REPEATS metric
     */
    public String getTotalRepeats() {
        if (_total_repeats == null) {
            _total_repeats = MetricRenderer.DEFAULT.render(getTotalRepeatsValue(), PlainContext.INSTANCE);
        }
        return _total_repeats;
    }
    
    /**
     * short-hand method for accessing the total_repeats value derived from
     * the peak of the TOTAL_COMPLETIONS or TOTAL_REPEATS metric
     */
    public long getTotalRepeatsValue() {
        if (_total_repeats == null) {
            Number total_repeats = null;
            // Completions are used when the set defines them, and only sets without
            // TOTAL_COMPLETIONS fall back to TOTAL_REPEATS.
            if (_set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_COMPLETIONS) >= 0) {
                total_repeats = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_COMPLETIONS);
            } else {
                total_repeats = computeMetricMaximum(PredefinedMetricDefinition.TOTAL_REPEATS);
            }
            // Both fields are set together, so whichever of the two total-repeats getters is
            // called first fills both.
            _total_repeats_value = total_repeats.longValue();
            _total_repeats = MetricRenderer.DEFAULT.render(total_repeats, PlainContext.INSTANCE);
        }
        return _total_repeats_value;
    }    
    
    public LoadProfileEntry getProfileEntry() {
        return _entry_def.getProfileEntry();
    }
    
    /**
     * merged metric set used for evaluating performance goals.
     * This contains the page/step metricsets and those of the transactions with
     * Performance Goal analysis enabled, merged into a single set.
     */
    public IMetricSet getPerformanceGoalMetricSet() {
        if (_perfgoal_metric_set == null)  {
            // initPerformanceGoalMetrics fills both the set and its definition, so whichever
            // getter runs first prepares the other.
            initPerformanceGoalMetrics();
        }
        return _perfgoal_metric_set;
    }    
    
    public MetricSetDefinition getPerformanceGoalMetricSetDefinition() {
        if (_perfgoal_definition == null)  {
            initPerformanceGoalMetrics();
        }
        return _perfgoal_definition;
    }
    
    private void initPerformanceGoalMetrics() {
        
        // The target definition comes from the test's page analysis methods for the testcase's
        // default duration goal.
        _perfgoal_definition = PerformanceAnalysisMetricSetFactory.createMetricSetDefinition(
                _test_analysis.getPageAnalysisMethods(getProfileEntry().getITestcase().getDefaultDurationGoal()));
        
        // These two lists stay parallel: each definition sits at the same position as the set it
        // belongs to.
        List<MetricSetDefinition> template_defs = new ArrayList<MetricSetDefinition>();
        List<IMetricSet> template_sets = new ArrayList<IMetricSet>();
        
        for (PageStepAnalysisFacade page_step : getPages()) {
            template_defs.add(page_step.getPerformanceGoalMetricSetDefinition());
            template_sets.add(page_step.getPerformanceGoalMetricSet());

            // Only page facades contribute transactions, each added after its own page; step
            // facades add only their own goal set, and transactions without goal analysis are
            // skipped.
            if (page_step instanceof PageAnalysisFacade) {
                for (TransactionAnalysisFacade transaction : ((PageAnalysisFacade) page_step).getTransactions()) {
                    if (transaction.isPerformanceGoalAnalysisEnabled()) {
                        template_defs.add(transaction.getPerformanceGoalMetricSetDefinition());
                        template_sets.add(transaction.getPerformanceGoalMetricSet());
                    }
                }                
            }
        }
        
        _perfgoal_metric_set = PerformanceAnalysisMetricSetFactory.mergePerformanceAnalysis(
                _perfgoal_definition, 
                template_defs, template_sets);
    }
    
    public LoadtestAnalysisFacade getTestAnalysis() {
        return _test_analysis;
    }
    
    public ProfileEntryMetricSetDefinition getEntryDefinition() {
        return _entry_def;
    }
    
    /**
     * Both stay null until initPerformanceGoalMetrics assigns them in a single pass.
     */
    private MetricSetDefinition _perfgoal_definition = null;
    private IMetricSet _perfgoal_metric_set = null;

    private String _total_repeats = null;
    /**
     * -1 marks a value that has not been computed yet; the getters test the matching string field.
     */
    private long _total_repeats_value = -1;
    private String _peak_users = null;
    private long _peak_users_value = -1;
    private TestcasePagesAnalysisFacade _page_summary;
    private LoadtestAnalysisFacade _test_analysis;
    private String _name;
    private int _number;
    private List<PageStepAnalysisFacade> _pages;
    private MetricSetMap _metric_sets;
    private ProfileEntryMetricSetDefinition _entry_def;

}
