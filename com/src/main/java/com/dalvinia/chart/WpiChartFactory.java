/*
 * Builds chart descriptions for load-test results and one JFreeChart trend chart. Most factory
 * methods look up metric columns by definition in a MetricSetDefinition and wrap each one in a
 * ChartItemDescriptor: the set, its data, a domain column, a value column and an axis index. They
 * then pair those items with a ChartDescriptor that holds the legend, tooltip, domain, axis
 * labels, rolling window and marker settings, and return a SimpleChart, SingleStatMultiSourceChart
 * or BarChart. Several methods also add goal markers taken from test case or profile goals, except
 * when the analysis reports lite restrictions. Series colors come from a JFreeChart palette that
 * is built once and cached in a shared static array.
 */
package com.dalvinia.chart;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.analysis.PerformanceTrendDatasource;
import com.dalvinia.datamodel.analysis.TabularDatasource;
import com.dalvinia.datamodel.goals.DurationGoal;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.NoPageDurationGoal;
import com.dalvinia.datamodel.goals.NoTransactionDurationGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.AllServersMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PeakPageAnalysisItem;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserCapacity2AnalysisFacade;
import com.dalvinia.report.baseline.BandwidthAnalysisModel;
import com.dalvinia.report.baseline.BandwidthRequirementAnalysisFacade;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.SparseArrayList;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.RectangleInsets;

/** Creates Charts. */
public class WpiChartFactory {

    /**
     * Cached palette filled by getDefaultColorList on its first call and returned as the same
     * array from then on. It stays null until that call, and because it is public and non-final,
     * any code that reassigns or edits it changes the colors every later chart receives.
     */
    public static Color[] COLORS;

    /**
     * Delegates to the overload below with no range titles, so the chart keeps whatever axis
     * labels ChartDescriptor gives by default. Each listed metric still ends up on its own axis
     * index.
     */
    public static WpiChart createChart(MetricSetDefinition setDef, IMetricSet metricSet, MetricDefinition[] arrayMapMetricDefinition,
            MetricDefinition domainDef, boolean showLegend, boolean showTooltips, boolean rolling, boolean plotShapes) {
        return createChart(setDef, metricSet, arrayMapMetricDefinition, null, domainDef, showLegend, showTooltips, rolling, plotShapes);
    }

    /**
     * Every item reads the same domain column, and each metric gets the axis index of its position
     * in the array. For example, passing AVG, MAX and MIN puts them on axes 0, 1 and 2. Axis
     * labels are applied only when rangeTitle is non-null, and they are set in array order so that
     * title k describes axis k.
     */
    public static WpiChart createChart(MetricSetDefinition setDef, IMetricSet metricSet, MetricDefinition[] arrayMapMetricDefinition,
            String[] rangeTitle,
            MetricDefinition domainDef, boolean showLegend, boolean showTooltips, boolean rolling, boolean plotShapes) {

        // Looks up the domain column once in setDef and shares it across all items, so domainDef
        // must be a column of the same set as the plotted metrics.
        int domainIndex = setDef.findDefinitionIndex(domainDef);
        ChartItemDescriptor[] descriptors = new ChartItemDescriptor[arrayMapMetricDefinition.length];
        for (int i = 0; i < arrayMapMetricDefinition.length; i++) {
            int metricIndex = setDef.findDefinitionIndex(arrayMapMetricDefinition[i]);
            // The last argument is the loop counter, which gives each metric a separate axis
            // rather than stacking them on one.
            descriptors[i] = new ChartItemDescriptor(setDef, metricSet, domainIndex, metricIndex, i);
            descriptors[i]._plot_shapes = plotShapes;
        }
        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainDef);
        if (rangeTitle != null) {
            chartDescriptor.setAxisLabels(rangeTitle, true);
        }
        // The rolling flag and the sample count read from SystemProperties go to the descriptor
        // together. When rolling is true, that sample count sets the size of the live window.
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Places all primary metrics together on axis 0 and the optional second metric on axis 1, so
     * two scales can sit side by side. When metricDefinition2 is null, only the primary metrics
     * are drawn and only a single axis label can be set.
     */
    public static WpiChart createChart(MetricSetDefinition def1, IMetricSet metricSet1, MetricDefinition[] metricDefinitions,
            String rangeTitle, MetricDefinition metricDefinition2,
            MetricDefinition domainDef, boolean showLegend, boolean showTooltips, boolean rolling,
            boolean plotShapes) {

        int domainIndex = def1.findDefinitionIndex(domainDef);

        // Counts one slot per primary metric plus one if a second metric is given. For example,
        // three duration metrics plus a user metric gives four slots, and the user metric goes
        // into the last one, at index 3.
        int numberCharts = metricDefinitions.length;
        if (metricDefinition2 != null) {
            numberCharts++;
        }

        ChartItemDescriptor[] descriptors = new ChartItemDescriptor[numberCharts];
        for (int i = 0; i < metricDefinitions.length; i++) {
            int metricIndex = def1.findDefinitionIndex(metricDefinitions[i]);
            // Axis index 0 for every primary metric, which is what makes them share one scale.
            descriptors[i] = new ChartItemDescriptor(def1, metricSet1, domainIndex, metricIndex, 0);
            descriptors[i]._plot_shapes = plotShapes;
        }
        String range2Title = null;
        if (metricDefinition2 != null) {
            int metricIndex2 = def1.findDefinitionIndex(metricDefinition2);
            // The second metric goes in the slot just after the primary ones, on axis 1, and its
            // name becomes the second axis title.
            descriptors[metricDefinitions.length] = new ChartItemDescriptor(def1, metricSet1, domainIndex, metricIndex2, 1);
            descriptors[metricDefinitions.length]._plot_shapes = plotShapes;
            range2Title = metricDefinition2.getName();
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainDef);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        // Labels are set only when rangeTitle is given. A second metric's name is therefore shown
        // as a title only alongside a primary title, never by itself.
        if (rangeTitle != null) {
            if (range2Title == null) {
                chartDescriptor.setAxisLabels(new String[] {rangeTitle}, true);
            } else {
                chartDescriptor.setAxisLabels(new String[] {rangeTitle, range2Title}, true);
            }
        }
        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Plots the one column at metricIndex against the set's ELAPSED_TIME column on axis 0. If that
     * column is PAGE_DURATION_DETAIL, the item is flagged as a scatter chart instead of a line.
     */
    public static WpiChart createChart(IMetricSet metricSet, MetricSetDefinition def, int metricIndex,
            boolean showLegend, boolean showTooltips, boolean rolling) {

        ChartItemDescriptor[] descriptors = new ChartItemDescriptor[1];
        descriptors[0] = new ChartItemDescriptor(def, metricSet, def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), metricIndex, 0);
        PredefinedMetricDefinition scatter = PredefinedMetricDefinition.PAGE_DURATION_DETAIL;
        // Matches by equals on the definition found at metricIndex, so any other metric, including
        // other duration metrics, is drawn as an ordinary line.
        if (def.getDefinition(metricIndex).equals(scatter)) {
            // draw the scatterchart.
            descriptors[0]._scatter_chart = true;
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Compares one metric across several metric sets, one line per set. Each line is labelled with
     * its set's name, and sets that do not contain the metric are left out.
     */
    public static WpiChart createChart(MetricSetMap map, MetricSetDefinition[] defArray, MetricDefinition metricDef,
            boolean showLegend, boolean showTooltips, boolean rolling) {

        ArrayList descriptors = new ArrayList();
        for (int i = 0; i < defArray.length; i++) {
            int metricIndex = defArray[i].findDefinitionIndex(metricDef);
            // A negative index means this set lacks the metric, so the set is skipped with no
            // placeholder.
            if (metricIndex >= 0) {
                // Each set supplies its own ELAPSED_TIME column and its own data, which is looked
                // up in the map by set id. The sets may therefore place their columns at different
                // positions.
                ChartItemDescriptor descriptor = new ChartItemDescriptor(defArray[i], map.getSet(defArray[i].getSetId()), defArray[i].findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), metricIndex, 0);
                descriptor._name = defArray[i].getName();
                // The color comes from the position in defArray, not the position among the kept
                // items. So if defArray[1] is skipped, defArray[2] still gets palette color 2, and
                // colors stay tied to their source sets.
                descriptor._color = getDefaultColor(i);
                descriptors.add(descriptor);
            }
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        // Converts the list to an array sized to the number of kept items. If no set has the
        // metric, the chart gets an empty array.
        ChartItemDescriptor[] descriptorArray = (ChartItemDescriptor[]) descriptors.toArray(new ChartItemDescriptor[descriptors.size()]);
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    public static WpiChart createLoadtestPageDurationMinMaxAvgChart(LoadtestAnalysisFacade analysis, MetricSetDefinition setDef, IMetricSet metricSet,
            MetricDefinition user2Metric, MetricDefinition domainMetric,
            boolean includeLegend, boolean includeTooltips, boolean rolling, boolean plotShapes) {

        // Average, maximum and minimum page duration share axis 0, and user2Metric, if given, goes
        // on axis 1 through the four-range overload. The axis title is the predefined duration
        // title in seconds.
        WpiChart chart = createChart(setDef, metricSet, new MetricDefinition[] {PredefinedMetricDefinition.AVG_PAGE_DUR,
                                                                                PredefinedMetricDefinition.MAX_PAGE_DUR,
                                                                                PredefinedMetricDefinition.MIN_PAGE_DUR},
                PredefinedMetricDefinition.GENERAL_DURATION_TITLE_IN_SECONDS, user2Metric, domainMetric, includeLegend, includeTooltips, rolling,
                plotShapes);
        // Adds a test-wide page duration goal line only when all load profile entries agree on one
        // default goal (see the marker method below).
        addPageDurationGoalMarker(analysis, chart.getChartDescriptor());

        return chart;
    }

    /**
     * Draws one chosen statistic for every page step of a single profile entry on a shared axis,
     * with one colored line per page. It also adds that entry's page duration goal.
     */
    public static WpiChart createLoadtestTestcasePageSummaryChart(ProfileEntryAnalysisFacade analysisFacade,
            MetricSetMap map, MetricDefinition metricToCompare, String title_on_the_axis,
            boolean showLegend, boolean showTooltips) {

        ProfileEntryMetricSetDefinition def = analysisFacade.getEntryDefinition();

        // The domain and control column positions come from the entry definition, and each page
        // set is then read at those same positions.
        int domain_index = def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        // how many pages?

        List pageMetricSetDef = def.getPageStepMetricDefinitions();
        int numberOfPage = pageMetricSetDef.size();
        // One slot per page step definition, filled in list order.
        ChartItemDescriptor[] descriptors = new ChartItemDescriptor[numberOfPage];

        for (int i = 0; i < numberOfPage; i++) {
            PageStepMetricSetDefinition pageDefinition = (PageStepMetricSetDefinition) pageMetricSetDef.get(i);
            // Looks up the compared metric in each page's own definition, so its column position
            // may differ from page to page.
            int metric_index = pageDefinition.findDefinitionIndex(metricToCompare);
            descriptors[i] = new ChartItemDescriptor(pageDefinition, map.getSet(pageDefinition.getSetId()), domain_index, metric_index, 0);
            // Sets REPEATS as the control metric of each item, using its index in the entry
            // definition.
            descriptors[i]._control_metric_index = def.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
            descriptors[i]._color = getDefaultColor(i);
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.setAxisLabels(new String[] {title_on_the_axis}, true);
        addPageDurationGoalMarker(analysisFacade, chartDescriptor);
        // Returns a SingleStatMultiSourceChart rather than a SimpleChart, because every item plots
        // the same statistic from a different source set.
        return new SingleStatMultiSourceChart(chartDescriptor, descriptors);
    }

    /**
     * Compares one metric across the peak pages, either over elapsed time or over user level. In
     * user-level mode it uses each page's user-level set and data, and shapes are drawn at each
     * point.
     */
    public static WpiChart createPeakPageDurationSummaryChart(PeakPageAnalysisFacade facade, MetricDefinition metricToCompare,
            String title_on_the_axis, boolean showLegend, boolean showTooltips, boolean userLevel) {

        // The array is sized by getNumberPages but filled by walking getPageList, so those two
        // counts have to match for every slot to be filled without overrunning.
        ChartItemDescriptor[] descriptors = new ChartItemDescriptor[facade.getNumberPages()];
        Iterator itor = facade.getPageList().iterator();
        int i = 0;
        while (itor.hasNext()) {
            PeakPageAnalysisItem item = (PeakPageAnalysisItem) itor.next();
            PageStepAnalysisFacade pageAnalysisFacade = item.getPage();

            MetricSetDefinition setDef;
            IMetricSet metricSet;
            // The same userLevel flag picks both the data source here and the domain column below,
            // which keeps each set paired with a domain column of its own.
            if (userLevel) {
                setDef = pageAnalysisFacade.getUserLevelMetricSetDefinition();
                metricSet = pageAnalysisFacade.getUserLevelMetricSet();
            } else {
                setDef = pageAnalysisFacade.getSetDefinition();
                metricSet = pageAnalysisFacade.getMetricSet();
            }

            int domain_index = 0;
            if (userLevel) {
                domain_index = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            } else {
                domain_index = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            }
            int metric_index = setDef.findDefinitionIndex(metricToCompare);

            descriptors[i] = new ChartItemDescriptor(setDef, metricSet, domain_index, metric_index, 0);
            // Point shapes are shown only in user-level mode.
            descriptors[i]._plot_shapes = userLevel;
            descriptors[i]._color = getDefaultColor(i);
            ++i;
        }

        ChartDescriptor chartDescriptor;
        if (userLevel) {
            chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
        } else {
            chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        }
        chartDescriptor.setAxisLabels(new String[] {title_on_the_axis}, true);
        // The goal marker comes from the whole-test analysis, not from the individual pages.
        addPageDurationGoalMarker(facade.getTestAnalysis(), chartDescriptor);
        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Builds the shared min, max and average duration chart with its page goal marker turned off,
     * then adds the goal set for this transaction.
     */
    public static WpiChart createTransactionDurationMinMaxAvgChart(TransactionAnalysisFacade analysis,
            MetricSetDefinition setDef, IMetricSet metricSet,
            boolean includeLegend, boolean includeTooltips, boolean rolling) {
        WpiChart chart = createDurationMinMaxAvgChart(analysis.getTestAnalysis(), setDef, metricSet, includeLegend, includeTooltips, rolling, false);
        addTransactionDurationGoalMarker(analysis, chart.getChartDescriptor());
        return chart;
    }

    /**
     * The shape of the chart depends on rolling. When rolling, there are three items (average,
     * minimum, maximum) against USER_LEVEL. Otherwise there are four items against ELAPSED_TIME,
     * the fourth being total users from the test summary set on axis 1. When rolling, the user
     * level already serves as the domain.
     */
    private static WpiChart createDurationMinMaxAvgChart(LoadtestAnalysisFacade analysis,
            MetricSetDefinition setDef, IMetricSet metricSet, boolean includeLegend, boolean includeTooltips, boolean rolling, boolean addGoalMarker) {

        ChartItemDescriptor[] descriptors = null;

        int domainIndex = 0;
        if (rolling) {
            descriptors = new ChartItemDescriptor[3];
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        } else {
            descriptors = new ChartItemDescriptor[4];
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        }

        // REPEATS is the control metric for all three duration items.
        int repeats = setDef.findDefinitionIndex(PredefinedMetricDefinition.REPEATS);
        descriptors[0] = new ChartItemDescriptor(setDef, metricSet, domainIndex, setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR), 0);
        descriptors[0]._control_metric_index = repeats;
        descriptors[1] = new ChartItemDescriptor(setDef, metricSet, domainIndex, setDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_DUR), 0);
        descriptors[1]._control_metric_index = repeats;
        descriptors[2] = new ChartItemDescriptor(setDef, metricSet, domainIndex, setDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_DUR), 0);
        descriptors[2]._control_metric_index = repeats;

        if (!rolling) {
            // In the non-rolling case, total users is read from the test summary set, not from
            // setDef.
            LoadtestResult dataResult = analysis.getResult();
            TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
            int summaryDomainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            descriptors[3] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), summaryDomainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
        }

        // Point shapes are turned on exactly when the chart is rolling, which matches the
        // user-level domain.
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i]._plot_shapes = rolling;
        }

        ChartDescriptor chartDescriptor;
        if (rolling) {
            // use userlevel
            chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.USER_LEVEL);
        } else {
            chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        }
        // A single localized duration title is set for the first axis.
        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("Duration_(min:sec)")}, true);
        if (addGoalMarker) {
            addPageDurationGoalMarker(analysis, chartDescriptor);
        }

        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Same pattern as the transaction variant, but it adds the page-level duration goal of this
     * particular page.
     */
    public static WpiChart createPageDurationMinMaxAvgChart(PageStepAnalysisFacade analysis,
            MetricSetDefinition setDef, IMetricSet metricSet,
            boolean includeLegend, boolean includeTooltips, boolean rolling) {
        WpiChart chart = createDurationMinMaxAvgChart(analysis.getTestAnalysis(), setDef, metricSet, includeLegend, includeTooltips, rolling, false);
        addPageDurationGoalMarker(analysis, chart.getChartDescriptor());
        return chart;
    }

    public static WpiChart createTestFailuresChart(LoadtestAnalysisFacade analysisFacade, MetricSetDefinition setDef,
            IMetricSet metricSet,
            boolean showLegend, boolean showTooltips, boolean rolling) {

        // The three public failure-chart methods differ only in which analysis setting turns on
        // the failure-rate goal marker. This one uses the summary-level page failure setting.
        boolean showGoalMarker = analysisFacade.getResult().getAnalysisSettings().isSummaryLevelPageFailureAnalysisEnabled();
        return createFailuresChart(analysisFacade, setDef, metricSet,
                showLegend, showTooltips, rolling, showGoalMarker);
    }

    public static WpiChart createPageFailuresChart(LoadtestAnalysisFacade analysisFacade, MetricSetDefinition setDef,
            IMetricSet metricSet, boolean showLegend, boolean showTooltips, boolean rolling) {

        // Uses the page-level failure analysis setting to decide whether the goal marker is shown.
        boolean showGoalMarker = analysisFacade.getResult().getAnalysisSettings().isPageLevelFailureAnalysisEnabled();
        return createFailuresChart(analysisFacade, setDef, metricSet,
                showLegend, showTooltips, rolling, showGoalMarker);
    }

    public static WpiChart createTransactionFailuresChart(LoadtestAnalysisFacade analysisFacade,
            MetricSetDefinition setDef, IMetricSet metricSet,
            boolean showLegend, boolean showTooltips, boolean rolling) {

        // Uses the transaction-level failure analysis setting to decide whether the goal marker is
        // shown.
        boolean showGoalMarker = analysisFacade.getResult().getAnalysisSettings().isTransactionLevelFailureAnalysisEnabled();
        return createFailuresChart(analysisFacade, setDef, metricSet,
                showLegend, showTooltips, rolling, showGoalMarker);
    }

    private static WpiChart createFailuresChart(LoadtestAnalysisFacade analysisFacade,
            MetricSetDefinition setDef, IMetricSet metricSet,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean showGoalMarker) {

        // Slot count is 2, plus 1 if a FAILURE_RATE or PAGE_FAILURE_RATE column exists, minus 1
        // for a rolling chart, because rolling charts omit total users. For example, a non-rolling
        // chart with a failure-rate column gives 3 slots: failures, users and failure rate.
        int descriptorCount = 2;
        // The failures column is searched for as FAILURES first and PAGES_FAILED second, and
        // ERRORS is tried further down if neither exists.
        int failuresDefinitionIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
        if (failuresDefinitionIndex == -1) {
            failuresDefinitionIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.PAGES_FAILED);
        }
        if (setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE) >= 0
                || setDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE) >= 0) {
            ++descriptorCount;
        }

        if (rolling) {
            --descriptorCount;
        }

        // The array size must match the number of items created below. Otherwise a slot stays null
        // or an index goes out of range.
        ChartItemDescriptor[] descriptors = new ChartItemDescriptor[descriptorCount];

        int itemIndex = 0;

        int domainIndex;
        if (rolling) {
            // use userlevel
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        } else {
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        }
        int failuresIndex = failuresDefinitionIndex;
        // The last fallback for the failures series. If ERRORS is missing too, the index stays
        // negative and is passed on unchanged.
        if (failuresIndex < 0) {
            failuresIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ERRORS);
        }
        // itemIndex serves as both the array slot and the axis index. Failures always goes on axis
        // 0. Total users goes on axis 1 in the non-rolling case. Failure rate goes on axis 2 in
        // the non-rolling case and on axis 1 when rolling.
        descriptors[itemIndex] = new ChartItemDescriptor(setDef, metricSet, domainIndex, failuresIndex, itemIndex);
        ++itemIndex;

        if (!rolling) {
            LoadtestResult dataResult = analysisFacade.getResult();
            TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
            int summaryDomainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            descriptors[itemIndex] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), summaryDomainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), itemIndex);
            ++itemIndex;
        }

        int failureRateDescriptorIndex = -1;
        // Uses the same FAILURE_RATE then PAGE_FAILURE_RATE preference as the slot count above, so
        // the item is created exactly when a slot was reserved for it.
        int failureRateIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURE_RATE);
        if (failureRateIndex == -1) {
            failureRateIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
        }
        if (failureRateIndex >= 0) {
            descriptors[itemIndex] = new ChartItemDescriptor(setDef, metricSet, domainIndex, failureRateIndex, itemIndex);

            MetricDefinition def = setDef.getDefinition(failureRateIndex);
            // The series label appends " (%)" to the metric name. The goal marker multiplies its
            // rate by 100 to match this.
            String shortName = def.getName() + " (%)";
            descriptors[itemIndex]._name = shortName;

            // Records the axis index of the failure rate series so that the goal line is drawn on
            // that axis and not on the failures axis.
            failureRateDescriptorIndex = itemIndex;
        }

        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i]._plot_shapes = rolling;
        }

        ChartDescriptor chartDescriptor;
        if (rolling) {
            // use userlevel
            chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
        } else {
            chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        }
        // The marker needs both a failure-rate series and the analysis setting passed in by the
        // public wrapper.
        if ((failureRateDescriptorIndex >= 0) && showGoalMarker) {
            addFailureRateGoalMarker(analysisFacade, chartDescriptor, failureRateDescriptorIndex);
        }

        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Shows page duration detail as scatter points for every page of the test. With the flag set,
     * all pages go into one combined scatter series. Otherwise the pages of each profile entry
     * form their own colored series.
     */
    public static WpiChart createPageDurationDetailChart(LoadtestAnalysisFacade analysis, boolean includeLegend, boolean includeTooltips,
            boolean addGoalMarker, boolean showAllTransactionsInSingleChart) {
        WpiChart chart;
        if (showAllTransactionsInSingleChart) {
            // The two parallel lists are filled together, so position k of one always matches
            // position k of the other.
            ArrayList allPagesSetDef = new ArrayList();
            ArrayList allPagesMetricSet = new ArrayList();
            Iterator profIter = analysis.getProfileEntries().iterator();
            while (profIter.hasNext()) {
                ProfileEntryAnalysisFacade entryAnalysis = (ProfileEntryAnalysisFacade) profIter.next();
                Collection pages = entryAnalysis.getPages();
                Iterator pageIter = pages.iterator();
                while (pageIter.hasNext()) {
                    PageStepAnalysisFacade page = (PageStepAnalysisFacade) pageIter.next();
                    allPagesSetDef.add(page.getSetDefinition());
                    allPagesMetricSet.add(page.getMetricSet());
                }
            }
            // The flag is true on this branch, which selects the single combined scatter item in
            // the flat overload.
            chart = createMultiPageDurationDetailChart(analysis.getResult(), allPagesSetDef, allPagesMetricSet, includeLegend, includeTooltips, showAllTransactionsInSingleChart);

        } else {
            ArrayList transactionSetDef = new ArrayList();
            ArrayList transactionMetricSet = new ArrayList();
            Iterator profIter = analysis.getProfileEntries().iterator();
            while (profIter.hasNext()) {
                ProfileEntryAnalysisFacade entryAnalysis = (ProfileEntryAnalysisFacade) profIter.next();
                // A fresh pair of lists per profile entry makes each entry one group in the nested
                // overload.
                ArrayList pageSetDef = new ArrayList();
                ArrayList pageMetricSet = new ArrayList();
                Collection pages = entryAnalysis.getPages();
                Iterator pageIter = pages.iterator();
                while (pageIter.hasNext()) {
                    PageStepAnalysisFacade page = (PageStepAnalysisFacade) pageIter.next();
                    pageSetDef.add(page.getSetDefinition());
                    pageMetricSet.add(page.getMetricSet());
                }
                transactionSetDef.add(pageSetDef);
                transactionMetricSet.add(pageMetricSet);
            }
            // This nested overload takes no legend flag and always hides the legend.
            chart = createMultiPageDurationDetailChart(analysis.getResult(), transactionSetDef, transactionMetricSet, includeTooltips);
        }

        // The test-wide page goal is added only on request, after whichever of the two chart kinds
        // was built.
        if (addGoalMarker) {
            addPageDurationGoalMarker(analysis, chart.getChartDescriptor());
        }
        return chart;
    }

    /**
     * Same as above but limited to the pages of one profile entry. All of its pages go into the
     * flat overload, which either merges them or draws one series per page, depending on the flag.
     */
    public static WpiChart createPageDurationDetailChart(LoadtestAnalysisFacade analysis, ProfileEntryAnalysisFacade entryAnalysis,
            boolean includeLegend, boolean includeTooltips, boolean addGoalMarker, boolean showAllTransactionsInSingleChart) {

        ArrayList pageSetDef = new ArrayList();
        ArrayList pageMetricSet = new ArrayList();
        Collection pages = entryAnalysis.getPages();
        Iterator pageIter = pages.iterator();
        while (pageIter.hasNext()) {
            PageStepAnalysisFacade page = (PageStepAnalysisFacade) pageIter.next();
            pageSetDef.add(page.getSetDefinition());
            pageMetricSet.add(page.getMetricSet());
        }

        WpiChart chart = createMultiPageDurationDetailChart(analysis.getResult(), pageSetDef, pageMetricSet, includeLegend, includeTooltips, showAllTransactionsInSingleChart);
        if (addGoalMarker) {
            addPageDurationGoalMarker(analysis, chart.getChartDescriptor());
        }
        return chart;
    }

    /**
     * Single-page detail chart. It is always built as a combined scatter, with total users on axis
     * 1 and this page's own duration goal.
     */
    public static WpiChart createPageDurationDetailChart(LoadtestResult dataResult, PageStepAnalysisFacade pageAnalysisFacade,
            boolean includeLegend, boolean includeTooltips) {

        ArrayList setDefArray = new ArrayList();
        setDefArray.add(pageAnalysisFacade.getSetDefinition());
        ArrayList metricSetArray = new ArrayList();
        metricSetArray.add(pageAnalysisFacade.getMetricSet());

        WpiChart chart = createMultiPageDurationDetailChart(dataResult, setDefArray, metricSetArray, includeLegend, includeTooltips, true);
        addPageDurationGoalMarker(pageAnalysisFacade, chart.getChartDescriptor());
        return chart;
    }

    /**
     * Slot 0 is always total users from the test summary set, on axis 1. When combineTransactions
     * is set, slot 1 is one scatter item built over all the sets. Otherwise each set gets its own
     * scatter item in slots 1 to n.
     */
    private static WpiChart createMultiPageDurationDetailChart(LoadtestResult dataResult, List<MetricSetDefinition> setDefArray, List<IMetricSet> metricSetArray,
            boolean includeLegend, boolean includeTooltips, boolean combineTransactions) {
        ChartItemDescriptor[] descriptors = null;
        if (combineTransactions) {
            descriptors = new ChartItemDescriptor[2];
        } else {
            // One extra slot is kept for total users. For example, three page sets give four
            // slots, with the pages in slots 1 to 3.
            descriptors = new ChartItemDescriptor[1 + setDefArray.size()];
        }

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
        int summaryDomainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        descriptors[0] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), summaryDomainIndex,
                testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);

        // The first set decides the domain and detail column positions for every item. An empty
        // list therefore fails at get(0), and all the sets are read at those same positions.
        MetricSetDefinition firstDef = setDefArray.get(0);
        int domain_index = firstDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        if (combineTransactions) {
            // This constructor takes the whole list of sets and their data, so one item spans all
            // the pages.
            descriptors[1] = new ChartItemDescriptor(setDefArray, metricSetArray, domain_index, firstDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
            descriptors[1]._scatter_chart = true;
        } else {
            /* Add each individual transaction to the chart */
            for (int i = 0; i < setDefArray.size(); i++) {
                MetricSetDefinition pageDefinition = setDefArray.get(i);
                IMetricSet metricSet = metricSetArray.get(i);
                descriptors[i + 1] = new ChartItemDescriptor(pageDefinition, metricSet, domain_index, pageDefinition.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
                descriptors[i + 1]._scatter_chart = true;
                // Colors start at palette index 0 for the first page (slot 1), because the total
                // users item in slot 0 gets no color here.
                descriptors[i + 1]._color = getDefaultColor(i);
            }
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        // Two axis titles: duration for axis 0, where the scatter points sit, and users for axis
        // 1, where total users sits.
        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("Duration_(min:sec)"), PredefinedMetricDefinition.USERS.getName()}, true);
        return new SimpleChart(chartDescriptor, descriptors);
    }

    /**
     * Nested variant: each inner list holds the pages of one profile entry and becomes a single
     * scatter item, so each entry gets one color.
     */
    private static WpiChart createMultiPageDurationDetailChart(LoadtestResult dataResult, List<List<MetricSetDefinition>> setDefArray,
            List<List<IMetricSet>> metricSetArray, boolean includeTooltips) {
        ChartItemDescriptor[] descriptors = null;

        descriptors = new ChartItemDescriptor[1 + setDefArray.size()];

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
        int summaryDomainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        descriptors[0] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), summaryDomainIndex,
                testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);

        // The first page of the first group sets the domain column. Each group takes its detail
        // column from its own first page.
        MetricSetDefinition firstDef = setDefArray.get(0).get(0);
        int domain_index = firstDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        /* Add each individual transaction to the chart */
        for (int i = 0; i < setDefArray.size(); i++) {
            List<MetricSetDefinition> pageDefinitions = setDefArray.get(i);
            descriptors[i + 1] = new ChartItemDescriptor(pageDefinitions, metricSetArray.get(i), domain_index, pageDefinitions.get(0).findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL), 0);
            descriptors[i + 1]._scatter_chart = true;
            descriptors[i + 1]._color = getDefaultColor(i);
        }

        // The legend is always off here, whatever the caller asked for.
        ChartDescriptor chartDescriptor = new ChartDescriptor(false, includeTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("Duration_(min:sec)"), PredefinedMetricDefinition.USERS.getName()}, true);
        return new SimpleChart(chartDescriptor, descriptors);
    }

    public static WpiChart createWaitingUsersChart(PageStepAnalysisFacade analysis, MetricSetDefinition setDef,
            IMetricSet metricSet, boolean includeLegend, boolean includeTooltips, boolean rolling) {
        // Delegates with the generic page goal marker off, then adds the goal of this specific
        // page.
        WpiChart chart = createWaitingUsersChart(analysis.getTestAnalysis(), setDef, metricSet, includeLegend, rolling, includeTooltips, false);
        addPageDurationGoalMarker(analysis, chart.getChartDescriptor());
        return chart;
    }

    public static WpiChart createWaitingUsersChart(TransactionAnalysisFacade analysis, MetricSetDefinition setDef,
            IMetricSet metricSet, boolean includeLegend, boolean includeTooltips, boolean rolling) {
        // Delegates with the generic page goal marker off, then adds this transaction's duration
        // goal.
        WpiChart chart = createWaitingUsersChart(analysis.getTestAnalysis(), setDef, metricSet, includeLegend, rolling, includeTooltips, false);
        addTransactionDurationGoalMarker(analysis, chart.getChartDescriptor());
        return chart;
    }

    /**
     * Plots average wait time and average duration on axis 0 and busy users on axis 1. In the
     * non-rolling case it also plots total users on axis 1. Each of the three setDef metrics falls
     * back to a page-level counterpart in the test summary definition when setDef lacks it.
     */
    public static WpiChart createWaitingUsersChart(LoadtestAnalysisFacade analysis, MetricSetDefinition setDef,
            IMetricSet metricSet,
            boolean includeLegend, boolean includeTooltips, boolean rolling, boolean addGoalMarker) {
        ChartItemDescriptor[] descriptorArray = null;
        if (rolling) {
            descriptorArray = new ChartItemDescriptor[3];
        } else {
            descriptorArray = new ChartItemDescriptor[4];
        }

        LoadtestResult dataResult = analysis.getResult();
        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        int domainIndex;
        if (rolling) {
            // use userlevel
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        } else {
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        }
        // Using Tx.
        MetricSetDefinition txSetDef = setDef;
        // The RESOURCE_AVERAGE_WAIT_TIME column is preferred. Without it, PAGE_AVERAGE_WAIT_TIME
        // is looked up in the summary definition, and that definition becomes the item's set
        // definition.
        int txDefIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.RESOURCE_AVERAGE_WAIT_TIME);
        if (txDefIndex < 0) {
            txSetDef = testSummaryMetricDef;
            txDefIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME);
        }
        descriptorArray[0] = new ChartItemDescriptor(txSetDef, metricSet, domainIndex, txDefIndex, 0);

        // Using Tx.
        txSetDef = setDef;
        // The same fallback pattern for duration: AVG_DUR from setDef, or AVG_PAGE_DUR from the
        // test summary definition.
        txDefIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
        if (txDefIndex < 0) {
            txSetDef = testSummaryMetricDef;
            txDefIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
        }
        descriptorArray[1] = new ChartItemDescriptor(txSetDef, metricSet, domainIndex, txDefIndex, 0);

        int summaryDomainIndex;
        if (rolling) {
            // use userlevel
            summaryDomainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        } else {
            summaryDomainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        }

        // Busy users lands in slot 2 when rolling and in slot 3 otherwise, because total users is
        // placed in between only for non-rolling charts.
        int itemIndex = 2;
        if (!rolling) {
            descriptorArray[itemIndex] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), summaryDomainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
            ++itemIndex;
        }
        // Using Tx.
        txSetDef = setDef;
        // The busy user fallback: BUSY_USERS from setDef, or BUSY_PAGE_USERS from the test summary
        // definition, always on axis 1.
        txDefIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.BUSY_USERS);
        if (txDefIndex < 0) {
            txSetDef = testSummaryMetricDef;
            txDefIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.BUSY_PAGE_USERS);
        }
        descriptorArray[itemIndex] = new ChartItemDescriptor(txSetDef, metricSet, domainIndex, txDefIndex, 1);

        for (int i = 0; i < descriptorArray.length; i++) {
            descriptorArray[i]._plot_shapes = rolling;
        }

        ChartDescriptor chartDescriptor;
        if (rolling) {
            // use userlevel
            chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.USER_LEVEL);
        } else {
            chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        }
        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("Duration_(min:sec)")}, true);
        if (addGoalMarker) {
            addPageDurationGoalMarker(analysis, chartDescriptor);
        }
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * CPU and memory percentages from one server go on axis 0, and total users goes on axis 1. All
     * three items use the domain index found in the test summary set.
     */
    public static WpiChart createServerStatsChart(LoadtestResult dataResult, ServerMetricDefinition def, boolean showLegend, boolean showTooltips,
            boolean rolling) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
        int domainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

        ChartItemDescriptor[] descriptorArray = null;
        descriptorArray = new ChartItemDescriptor[3];
        // Both server items read their data from the result's metric set map, looked up by the
        // server set id.
        descriptorArray[0] = new ChartItemDescriptor(def, dataResult.getMetricSetMap().getSet(def.getSetId()), domainIndex,
                def.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT), 0);
        descriptorArray[1] = new ChartItemDescriptor(def, dataResult.getMetricSetMap().getSet(def.getSetId()), domainIndex,
                def.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT), 0);


        descriptorArray[2] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("CPU_%") + " / " + TextFactory.getText("Memory_%")}, true);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /* advanced chart */
    public static WpiChart createServerSummaryChartAdvanced(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel) {

        // Per-server overview. CPU and memory share axis 0, network transmit rate uses axis 1,
        // disk I/O time uses axis 2, and total users uses axis 3 in the non-user-level case.
        // Metrics the server set does not have are simply left out, and the remaining items keep
        // their fixed axis indexes.
        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        MetricSetDefinition serverSetDef;
        IMetricSet metricSet;
        PredefinedMetricDefinition domainMetric;
        int domainIndex;

        if (userlevel) {
            serverSetDef = serverAnalysisFacade.getUserlevelSetDefinition();
            metricSet = serverAnalysisFacade.getUserlevelMetricSet();
            domainMetric = PredefinedMetricDefinition.USER_LEVEL;
            domainIndex = serverSetDef.findDefinitionIndex(domainMetric);
        } else {
            serverSetDef = serverAnalysisFacade.getServerDefinition();
            metricSet = dataResult.getMetricSetMap().getSet(serverSetDef.getSetId());
            domainMetric = PredefinedMetricDefinition.ELAPSED_TIME;
            // In elapsed-time mode, the domain index is found in the test summary definition and
            // then used for both the server items and the summary item.
            domainIndex = testSummaryMetricDef.findDefinitionIndex(domainMetric);
        }

        ArrayList descriptorArrayList = new ArrayList();
        int chartIndex = 0;

        int metricIndex;

        // chartIndex stays 0 throughout this method, so CPU and memory share axis 0, while the
        // later metrics use the literal indexes written beside them.
        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT), chartIndex));
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.MEMORY_PCT), chartIndex));
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC), 1));
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME), 2));
        }

        if (!userlevel) {
            descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 3));
        }

        // toArray copies references, so the shape flag set in the loop below still reaches the
        // items in this array.
        ChartItemDescriptor[] descriptorArray = (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]);

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            descriptor._plot_shapes = userlevel;
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainMetric);
        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("CPU_%") + " / " + TextFactory.getText("Memory_%")}, true);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * Disk chart with up to three metric groups, each on its own axis, plus total users in
     * elapsed-time mode. Axis titles are added in the same order as their axes, so title k matches
     * axis k.
     */
    public static WpiChart createServerDiskChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean includeLegend, boolean includeTooltips, boolean rolling, boolean userlevel) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        MetricSetDefinition serverSetDef;
        IMetricSet metricSet;
        PredefinedMetricDefinition domainDefinition;
        int domainIndex;

        if (userlevel) {
            serverSetDef = serverAnalysisFacade.getUserlevelSetDefinition();
            metricSet = serverAnalysisFacade.getUserlevelMetricSet();
            domainDefinition = PredefinedMetricDefinition.USER_LEVEL;
            domainIndex = serverSetDef.findDefinitionIndex(domainDefinition);
        } else {
            serverSetDef = serverAnalysisFacade.getServerDefinition();
            metricSet = dataResult.getMetricSetMap().getSet(serverSetDef.getSetId());
            domainDefinition = PredefinedMetricDefinition.ELAPSED_TIME;
            domainIndex = testSummaryMetricDef.findDefinitionIndex(domainDefinition);
        }

        ArrayList descriptorArrayList = new ArrayList();
        ArrayList rangeTitles = new ArrayList();

        int chartIndex = 0;
        int metricIndex;

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME);
        if (metricIndex > 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    metricIndex, chartIndex));
            rangeTitles.add(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME.getName());
            ++chartIndex;
        }

        // Reads per second and writes per second share one axis and one title whenever either of
        // them is present.
        if (serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_READS_PERSEC) > 0 ||
                serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_WRITES_PERSEC) > 0) {
            metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_READS_PERSEC);
            if (metricIndex > 0) {
                descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                        metricIndex, chartIndex));
            }
            metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_WRITES_PERSEC);
            if (metricIndex > 0) {
                descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                        metricIndex, chartIndex));
            }
            rangeTitles.add(TextFactory.getText("Read_/_Writes_per_sec"));
            ++chartIndex;
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DISK_PCT_IOTIME);
        if (metricIndex > 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    metricIndex, chartIndex));
            rangeTitles.add(PredefinedMetricDefinition.DISK_PCT_IOTIME.getName());
            ++chartIndex;
        }

        // +1 to give total users a chart all to itself.
        if (chartIndex == 2) {
            // For example, with exactly two disk groups present, users move from axis 2 to axis 3.
            // With one group or three groups, users stay at axis 1 or axis 3.
            ++chartIndex;
        }

        // The users title is added only when the users item is, which keeps the title list the
        // same length as the number of axes used.
        if (!userlevel) {
            descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), chartIndex));
            rangeTitles.add(PredefinedMetricDefinition.TOTAL_USERS.getName());
        }

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            // Shapes are drawn only for user-level charts, as in the other server charts.
            descriptor._plot_shapes = userlevel;
        }

        ChartItemDescriptor[] descriptorArray = (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]);

        ChartDescriptor chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, domainDefinition);
        chartDescriptor.setAxisLabels((String[]) rangeTitles.toArray(new String[rangeTitles.size()]), true);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * Network traffic chart. Receive and transmit bytes share one axis, receive and transmit
     * packets share the next one, and total users comes last. Titles are stored by axis index with
     * set rather than add.
     */
    public static WpiChart createServerNetworkTrafficChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        MetricSetDefinition serverSetDef;
        IMetricSet metricSet;
        PredefinedMetricDefinition domainDefinition;
        int domainIndex;

        if (userlevel) {
            serverSetDef = serverAnalysisFacade.getUserlevelSetDefinition();
            metricSet = serverAnalysisFacade.getUserlevelMetricSet();
            domainDefinition = PredefinedMetricDefinition.USER_LEVEL;
            domainIndex = serverSetDef.findDefinitionIndex(domainDefinition);
        } else {
            serverSetDef = serverAnalysisFacade.getServerDefinition();
            metricSet = dataResult.getMetricSetMap().getSet(serverSetDef.getSetId());
            domainDefinition = PredefinedMetricDefinition.ELAPSED_TIME;
            domainIndex = testSummaryMetricDef.findDefinitionIndex(domainDefinition);
        }

        ArrayList descriptorArrayList = new ArrayList();

        ArrayList rangeTitles = new SparseArrayList();

        int chartIndex = 0;
        int metricIndex;

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC), chartIndex));
            // The transmit series is added whenever the receive series exists, on the same axis,
            // and its column is looked up without a separate presence check.
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC), chartIndex));
            rangeTitles.set(chartIndex, TextFactory.getText("Bandwidth"));
            ++chartIndex;
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC), chartIndex));
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC), chartIndex));
            rangeTitles.set(chartIndex, TextFactory.getText("Packets_/_sec"));
            ++chartIndex;
        }

        // +1 to give users a chart
        if (chartIndex == 0 || chartIndex == 2) {
            // With no groups present, users go to axis 1. With both groups present, they go to
            // axis 3. With one group, they stay at axis 1.
            ++chartIndex;
        }

        if (!userlevel) {
            descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), chartIndex));
            // The users title is stored at the users axis index, which may leave lower positions
            // without a title after an index skip.
            rangeTitles.set(chartIndex, PredefinedMetricDefinition.TOTAL_USERS.getName());
        }

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            descriptor._plot_shapes = userlevel;
        }

        ChartItemDescriptor[] descriptorArray = (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]);

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainDefinition);
        chartDescriptor.setAxisLabels((String[]) rangeTitles.toArray(new String[rangeTitles.size()]), true);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * Network error chart: outgoing collisions, TCP retransmits, and receive/transmit errors on a
     * shared axis, each present group on its own axis, then total users. Titles are stored by axis
     * index.
     */
    public static WpiChart createServerNetworkErrorChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        MetricSetDefinition serverSetDef;
        IMetricSet metricSet;
        PredefinedMetricDefinition domainDefinition;
        int domainIndex;

        if (userlevel) {
            serverSetDef = serverAnalysisFacade.getUserlevelSetDefinition();
            metricSet = serverAnalysisFacade.getUserlevelMetricSet();
            domainDefinition = PredefinedMetricDefinition.USER_LEVEL;
            domainIndex = serverSetDef.findDefinitionIndex(domainDefinition);
        } else {
            serverSetDef = serverAnalysisFacade.getServerDefinition();
            metricSet = dataResult.getMetricSetMap().getSet(serverSetDef.getSetId());
            domainDefinition = PredefinedMetricDefinition.ELAPSED_TIME;
            domainIndex = testSummaryMetricDef.findDefinitionIndex(domainDefinition);
        }

        ArrayList descriptorArrayList = new ArrayList();
        ArrayList rangeTitles = new SparseArrayList();

        int chartIndex = 0;
        int metricIndex;

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS), chartIndex));
            rangeTitles.set(chartIndex, PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS.getName());
            ++chartIndex;
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC), chartIndex));
            rangeTitles.set(chartIndex, PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC.getName());
            ++chartIndex;
        }

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_RX_ERRORS);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_RX_ERRORS), chartIndex));
            // The transmit errors series goes on the receive errors axis and is added whenever the
            // receive column exists.
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_TX_ERRORS), chartIndex));
            rangeTitles.set(chartIndex, TextFactory.getText("Network_Transmit/Receive_Errors"));
            ++chartIndex;
        }

        // +1 to give users a chart
        if (chartIndex == 0 || chartIndex == 2) {
            // For example, with two error groups present, users sit at axis 3. With three groups
            // present, chartIndex is already 3 and is left unchanged.
            ++chartIndex;
        }

        if (!userlevel) {
            descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), chartIndex));
        }

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            descriptor._plot_shapes = userlevel;
        }

        ChartItemDescriptor[] descriptorArray = (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]);

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainDefinition);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        chartDescriptor.setAxisLabels((String[]) rangeTitles.toArray(new String[rangeTitles.size()]), true);
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * .NET garbage collection chart. Percent of time in GC goes on one axis, and the collection
     * counters share a second axis. Total users follows in elapsed-time mode, with the same axis
     * skip rule as the network charts.
     */
    public static WpiChart createDotNetGarbageCollectionChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        MetricSetDefinition serverSetDef;
        IMetricSet metricSet;
        PredefinedMetricDefinition domainDefinition;
        int domainIndex;

        if (userlevel) {
            serverSetDef = serverAnalysisFacade.getUserlevelSetDefinition();
            metricSet = serverAnalysisFacade.getUserlevelMetricSet();
            domainDefinition = PredefinedMetricDefinition.USER_LEVEL;
            domainIndex = serverSetDef.findDefinitionIndex(domainDefinition);
        } else {
            serverSetDef = serverAnalysisFacade.getServerDefinition();
            metricSet = dataResult.getMetricSetMap().getSet(serverSetDef.getSetId());
            domainDefinition = PredefinedMetricDefinition.ELAPSED_TIME;
            domainIndex = testSummaryMetricDef.findDefinitionIndex(domainDefinition);
        }

        ArrayList descriptorArrayList = new ArrayList();
        ArrayList rangeTitles = new SparseArrayList();

        int chartIndex = 0;
        int metricIndex;

        metricIndex = serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME);
        if (metricIndex >= 0) {
            descriptorArrayList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    metricIndex, chartIndex));
            rangeTitles.set(chartIndex, PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME.getName());
            ++chartIndex;
        }

        // The collection group is added when the set has the first CLR_MEMORY_GC_METRICS
        // definition. The items themselves come from CLR_GC_COLLECTION_METRICS, keeping only those
        // the set contains.
        if (serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.CLR_MEMORY_GC_METRICS[0]) >= 0) {
            createItemsOnSameChartAxis(serverSetDef, metricSet, descriptorArrayList, domainIndex, chartIndex, PredefinedMetricDefinition.CLR_GC_COLLECTION_METRICS);
            rangeTitles.set(chartIndex, TextFactory.getText("Garbage_Collections"));
            ++chartIndex;
        }

        // +1 to give users a chart
        if (chartIndex == 0 || chartIndex == 2) {
            ++chartIndex;
        }

        if (!userlevel) {
            descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), chartIndex));
        }

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            descriptor._plot_shapes = userlevel;
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainDefinition);
        chartDescriptor.setAxisLabels((String[]) rangeTitles.toArray(new String[rangeTitles.size()]), true);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]));
    }

    /**
     * Total users goes first on axis 0, then each CLR loading metric the server has gets its own
     * axis starting at 1. This chart always uses elapsed time and sets no axis titles.
     */
    public static WpiChart createDotNetApplicationsChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
        int domainIndex = testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);

        MetricSetDefinition serverSetDef = serverAnalysisFacade.getServerDefinition();
        // Server data comes from the facade here, while the other server charts read it from the
        // result's metric set map.
        IMetricSet metricSet = serverAnalysisFacade.getMetricSet();

        ArrayList descriptorArrayList = new ArrayList();
        int chartIndex = 0;

        descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), chartIndex));

        ++chartIndex;
        createItemsOnOwnChartAxes(serverSetDef, metricSet, descriptorArrayList, domainIndex, chartIndex, PredefinedMetricDefinition.CLR_LOADING_METRICS);

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]));
    }

    public static WpiChart createServerMetricsChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel, MetricDefinition[] metrics) {

        // Every metric gets its own axis, with no separate shared group and no extra titles.
        return createServerMetricsChart(dataResult, serverAnalysisFacade, showLegend, showTooltips, rolling, userlevel, metrics, false, null);
    }

    public static WpiChart createServerMetricsChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel,
            MetricDefinition[] metrics, boolean separateChartMetrics, String separateChartTitle) {

        return createServerMetricsChart(dataResult, serverAnalysisFacade, showLegend, showTooltips, rolling, userlevel, metrics, separateChartMetrics, separateChartTitle, null);
    }

    /**
     * General server chart built from a caller-chosen metric list. It has three layouts: the
     * listed metrics on one shared axis; each listed metric on its own axis, then an extra
     * definition group sharing one axis; or each listed metric on its own axis only. Total users
     * is appended in elapsed-time mode.
     */
    public static WpiChart createServerMetricsChart(LoadtestResult dataResult, ServerAnalysisFacade serverAnalysisFacade,
            boolean showLegend, boolean showTooltips, boolean rolling, boolean userlevel, MetricDefinition[] metrics,
            boolean separateChartMetrics, String separateChartTitle, MetricDefinition[] separateChartMetricDefinitions) {

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();

        MetricSetDefinition serverSetDef;
        IMetricSet metricSet;
        PredefinedMetricDefinition domainMetric;
        int domainIndex;

        ArrayList descriptorArrayList = new ArrayList();

        if (userlevel) {
            serverSetDef = serverAnalysisFacade.getUserlevelSetDefinition();
            metricSet = serverAnalysisFacade.getUserlevelMetricSet();
            domainMetric = PredefinedMetricDefinition.USER_LEVEL;
            domainIndex = serverSetDef.findDefinitionIndex(domainMetric);
        } else {
            serverSetDef = serverAnalysisFacade.getServerDefinition();
            metricSet = dataResult.getMetricSetMap().getSet(serverSetDef.getSetId());
            domainMetric = PredefinedMetricDefinition.ELAPSED_TIME;
            domainIndex = testSummaryMetricDef.findDefinitionIndex(domainMetric);
        }

        // Stays -1 unless a shared group was created. It later decides whether any axis title is
        // set at all.
        int separateChartIndex = -1;
        int chartIndex = 0;
        if (separateChartMetrics) {
            if (separateChartMetricDefinitions == null) {
                // With separate-chart mode and no extra definitions, the main metrics themselves
                // form the shared group on axis 0.
                createItemsOnSameChartAxis(serverSetDef, metricSet, descriptorArrayList, domainIndex, chartIndex, metrics);
                separateChartIndex = chartIndex;
                ++chartIndex;
            } else {
                // The count returned moves chartIndex past the per-metric axes. For example, with
                // three present metrics on axes 0 to 2, the shared group goes on axis 3.
                chartIndex += createItemsOnOwnChartAxes(serverSetDef, metricSet, descriptorArrayList, domainIndex, chartIndex, metrics);
                createItemsOnSameChartAxis(serverSetDef, metricSet, descriptorArrayList, domainIndex, chartIndex, separateChartMetricDefinitions);
                separateChartIndex = chartIndex;
                ++chartIndex;
            }
        } else {
            chartIndex += createItemsOnOwnChartAxes(serverSetDef, metricSet, descriptorArrayList, domainIndex, chartIndex, metrics);
        }

        if (!userlevel) {
            int summaryChartIndex = chartIndex;
            // Users at axis 2 are moved to axis 3, the same skip the disk and network charts
            // apply.
            if (summaryChartIndex == 2) {
                ++summaryChartIndex;
            }
            descriptorArrayList.add(new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), domainIndex,
                    testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), summaryChartIndex));
        }

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            descriptor._plot_shapes = userlevel;
        }

        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, domainMetric);
        if (separateChartIndex >= 0) {
            // The title array is sized by the item count, and only the shared group's position is
            // filled. Every other axis gets a null title.
            String[] rangeTitles = new String[descriptorArrayList.size()];
            rangeTitles[separateChartIndex] = separateChartTitle;
            chartDescriptor.setAxisLabels(rangeTitles, true);
        }
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, (ChartItemDescriptor[]) descriptorArrayList.toArray(new ChartItemDescriptor[descriptorArrayList.size()]));
    }

    /**
     * Keeps only the definitions present in the set, and gives each one the next axis index,
     * starting at chartIndex. Missing definitions do not use up an index. The returned count is
     * how many axes were taken.
     */
    private static int createItemsOnOwnChartAxes(MetricSetDefinition serverSetDef, IMetricSet metricSet,
            ArrayList itemList, int domainIndex, int chartIndex, MetricDefinition[] sourceDefinitions) {

        int count = 0;
        List definitions = findDefinitions(serverSetDef, sourceDefinitions);
        Iterator itor = definitions.iterator();
        while (itor.hasNext()) {
            MetricDefinition definition = (MetricDefinition) itor.next();
            itemList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(definition), chartIndex));
            ++count;
            ++chartIndex;
        }
        return count;
    }

    /**
     * Same filtering as above, but every kept definition goes on the single chartIndex axis. The
     * returned count is the number of items added.
     */
    private static int createItemsOnSameChartAxis(MetricSetDefinition serverSetDef, IMetricSet metricSet,
            ArrayList itemList, int domainIndex, int chartIndex, MetricDefinition[] sourceDefinitions) {

        int count = 0;
        List definitions = findDefinitions(serverSetDef, sourceDefinitions);
        Iterator itor = definitions.iterator();
        while (itor.hasNext()) {
            MetricDefinition definition = (MetricDefinition) itor.next();
            itemList.add(new ChartItemDescriptor(serverSetDef, metricSet, domainIndex,
                    serverSetDef.findDefinitionIndex(definition), chartIndex));
            ++count;
        }
        return count;
    }

    /**
     * Keeps the order and any repeats of sourceDefinitions, dropping only the entries the set
     * lacks, so callers get items in the order they asked for.
     */
    private static List findDefinitions(MetricSetDefinition serverSetDef, MetricDefinition[] sourceDefinitions) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < sourceDefinitions.length; ++i) {
            MetricDefinition def = sourceDefinitions[i];
            if (serverSetDef.findDefinitionIndex(def) >= 0) {
                list.add(def);
            }
        }
        return list;
    }

    /*
     * Shows a single metric for each server for the load test
     */
    public static WpiChart createServerMetricChart(LoadtestResult dataResult, MetricDefinition serverMetric,
            boolean showLegend, boolean showTooltips, boolean rolling, MetricDefinition removedServerMetric, boolean userlevel) {

        // Get the server definitions
        AllServersMetricDefinition allServersDef = dataResult.getDefinition().getServerDefinition();
        // One line per server that reports serverMetric, all on axis 0 and labelled with the
        // server's name. Total users goes on axis 1 unless the chart is user-level, and an
        // optional removedServerMetric is drawn dashed from the test summary set.
        List serverDefList = allServersDef.getServerMetricDefinitions();

        ArrayList serverMetrics = new ArrayList();

        TestSummaryMetricDefinition testSummaryMetricDef = dataResult.getDefinition().getTestSummaryDefinition();
        int metricIndex, domainIndex;

        int count = 0;
        Iterator serverDefItor = serverDefList.iterator();
        while (serverDefItor.hasNext()) {
            ServerMetricDefinition serverDef = (ServerMetricDefinition) serverDefItor.next();
            metricIndex = serverDef.findDefinitionIndex(serverMetric);
            if (metricIndex >= 0) {
                if (userlevel) {
                    domainIndex = serverDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
                } else {
                    domainIndex = serverDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                }
                ChartItemDescriptor serverMetricDescriptor = new ChartItemDescriptor(serverDef, dataResult.getMetricSetMap().getSet(serverDef.getSetId()), domainIndex, metricIndex, 0);
                // count goes up for every server, including skipped ones, so a server's color
                // depends on its list position offset by 10. For example, the third server gets
                // palette entry 12 modulo the palette length.
                serverMetricDescriptor._color = getDefaultColor(count + 10);
                serverMetricDescriptor._name = serverDef.getName();
                serverMetrics.add(serverMetricDescriptor);
            }

            ++count;
        }

        // Verify there are servers metrics to show
        if (serverMetrics.size() == 0) {
            // Returns null when no server reports the metric, so callers must handle a missing
            // chart.
            return null;
        }

        // Create descriptors for metrics and users
        int size = serverMetrics.size();
        // For example, two reporting servers plus users plus a removed metric give four slots:
        // users in slot 0, the removed metric in slot 1, servers in slots 2 and 3.
        if (!userlevel) {
            ++size;
        }

        if (removedServerMetric != null) {
            ++size;
        }

        ChartItemDescriptor[] descriptorArray = new ChartItemDescriptor[size];
        int itemIndex = 0;
        if (!userlevel) {
            descriptorArray[itemIndex] = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1);
            ++itemIndex;
        }

        if (removedServerMetric != null) {
            // The removed metric is read from the test summary set on axis 0, drawn dashed in the
            // last palette color, which keeps it apart from the server lines.
            ChartItemDescriptor removedServerMetricDescriptor = new ChartItemDescriptor(testSummaryMetricDef, dataResult.getMetricSetMap().getSet(testSummaryMetricDef.getSetId()), testSummaryMetricDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME), testSummaryMetricDef.findDefinitionIndex(removedServerMetric), 0);
            removedServerMetricDescriptor.setDashedLine(true);
            removedServerMetricDescriptor._color = getLastColor();
            descriptorArray[itemIndex] = removedServerMetricDescriptor;
            ++itemIndex;
        }

        // Add server metrics to the chart and create the chart
        for (int i = 0; i < serverMetrics.size(); i++) {
            // Server items fill the slots after any users and removed-metric items, using
            // itemIndex as the offset.
            descriptorArray[itemIndex + i] = (ChartItemDescriptor)serverMetrics.get(i);
        }

        for (int i = 0; i < descriptorArray.length; i++) {
            descriptorArray[i]._plot_shapes = userlevel;
        }

        ChartDescriptor chartDescriptor;
        if (userlevel) {
            // use userlevel
            chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.USER_LEVEL);
        } else {
            chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        }

        // Axis descriptors are added in axis order: the metric axis first, then the users axis,
        // matching axis indexes 0 and 1.
        ChartAxisDescriptor metricAxisDescriptor = new ChartAxisDescriptor();
        metricAxisDescriptor.setLabel(serverMetric.getName());
        chartDescriptor.addAxisDescriptor(metricAxisDescriptor);

        ChartAxisDescriptor usersAxisDescriptor = new ChartAxisDescriptor();
        usersAxisDescriptor.setLabel(PredefinedMetricDefinition.TOTAL_USERS.getName());
        chartDescriptor.addAxisDescriptor(usersAxisDescriptor);

        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());

        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * Plots every column of one set except USER_LEVEL, ELAPSED_TIME and TOTAL_USERS, all on axis 0
     * with a caller-given label. In elapsed-time mode, total users from that same set is added on
     * axis 1 with its own labelled axis.
     */
    public static WpiChart createMultipleServersMetricChart(MetricSetDefinition setDef, IMetricSet metricSet, String countAxisLabel,
            boolean includeLegend, boolean includeTooltips, boolean rolling, boolean userlevel) {

        ArrayList descriptorArrayList = new ArrayList();

        int domainIndex;

        if (userlevel) {
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
        } else {
            domainIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            // Total users is read from setDef itself, not from a test summary set, and it is added
            // before the metric loop, so it comes first.
            descriptorArrayList.add(new ChartItemDescriptor(setDef, metricSet, domainIndex,
                    setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS), 1));
        }

        // axis is never changed, so every metric column in the set shares axis 0.
        int metricIndex, axis = 0;

        int numberMetricDefs = setDef.getNumberDefinitions();
        for (int i = 0; i < numberMetricDefs; i++) {
            MetricDefinition def = setDef.getDefinition(i);
            // Skips the domain and user columns so that only counter columns end up on the count
            // axis.
            if (!def.equals(PredefinedMetricDefinition.USER_LEVEL) &&
                    !def.equals(PredefinedMetricDefinition.ELAPSED_TIME) &&
                    !def.equals(PredefinedMetricDefinition.TOTAL_USERS)) {
                metricIndex = i;
                descriptorArrayList.add(new ChartItemDescriptor(setDef, metricSet, domainIndex, metricIndex, axis));
            }
        }

        Iterator itor = descriptorArrayList.iterator();
        while (itor.hasNext()) {
            ChartItemDescriptor descriptor = (ChartItemDescriptor) itor.next();
            descriptor._plot_shapes = userlevel;
        }

        ChartDescriptor chartDescriptor;
        if (userlevel) {
            // use userlevel
            chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.USER_LEVEL);
        } else {
            chartDescriptor = new ChartDescriptor(includeLegend, includeTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        }
        ChartAxisDescriptor axisDescriptor;
        axisDescriptor = new ChartAxisDescriptor();
        axisDescriptor.setLabel(countAxisLabel);
        chartDescriptor.addAxisDescriptor(axisDescriptor);
        // The users axis descriptor is added only when the users item exists.
        if (!userlevel) {
            axisDescriptor = new ChartAxisDescriptor();
            axisDescriptor.setLabel(PredefinedMetricDefinition.TOTAL_USERS.getName());
            chartDescriptor.addAxisDescriptor(axisDescriptor);
        }

        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptorArrayList);
    }

    /**
     * One elapsed-time line per server that reports serverMetric, on axis 0, colored by the
     * server's list position without an offset. Returns null if no server has the metric.
     */
    public static WpiChart createMultipleServersChart(LoadtestResult dataResult, MetricDefinition serverMetric, MetricSetMap map, boolean showLegend, boolean showTooltips, boolean rolling,
            double axisStartHint, double axisStopHint) {
        // Get the server definitions
        AllServersMetricDefinition allServersDef = dataResult.getDefinition().getServerDefinition();
        List serverDefList = allServersDef.getServerMetricDefinitions();

        ArrayList serverMetrics = new ArrayList();

        int metricIndex, timeIndex;

        int count = 0;
        Iterator serverDefItor = serverDefList.iterator();
        while (serverDefItor.hasNext()) {
            ServerMetricDefinition serverDef = (ServerMetricDefinition) serverDefItor.next();
            metricIndex = serverDef.findDefinitionIndex(serverMetric);
            if (metricIndex >= 0) {
                timeIndex = serverDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
                // Each server's data comes from the given map by set id, not from the result's own
                // map.
                ChartItemDescriptor serverMetricDescriptor = new ChartItemDescriptor(serverDef, map.getSet(serverDef.getSetId()), timeIndex, metricIndex, 0);
                serverMetricDescriptor._color = getDefaultColor(count);
                serverMetricDescriptor._name = serverDef.getName();
                serverMetrics.add(serverMetricDescriptor);
            }

            ++count;
        }

        // Verify there are servers metrics to show
        if (serverMetrics.size() == 0) {
            return null;
        }

        ChartItemDescriptor[] descriptorArray = (ChartItemDescriptor[])serverMetrics.toArray(new ChartItemDescriptor[serverMetrics.size()]);

        ChartAxisDescriptor metricAxisDescriptor = new ChartAxisDescriptor();
        metricAxisDescriptor.setLabel(serverMetric.getName());
        // A negative start hint leaves the axis range automatic, so hints are applied only from
        // zero upward.
        if (axisStartHint >= 0.0) {
            metricAxisDescriptor.setRange(axisStartHint, axisStopHint);
        }
        ChartDescriptor chartDescriptor = new ChartDescriptor(showLegend, showTooltips, PredefinedMetricDefinition.ELAPSED_TIME);
        chartDescriptor.addAxisDescriptor(metricAxisDescriptor);
        chartDescriptor.setRollingChart(rolling, SystemProperties.getInstance().getLiveChartSamples());
        return new SimpleChart(chartDescriptor, descriptorArray);
    }

    /**
     * Bar chart of goals passed, failed and not evaluated against user level, with fixed colors
     * and one shared axis labelled Goals.
     */
    public static WpiChart createUserCapacity2Chart(UserCapacity2AnalysisFacade analysisFacade) {

        ChartItemDescriptor[] descriptorArray = new ChartItemDescriptor[3];

        MetricSetDefinition setDefinition = analysisFacade.getSetDefinition();
        IMetricSet metricSet = analysisFacade.getMetricSet();

        int chartIndex = 0;

        descriptorArray[chartIndex] = new ChartItemDescriptor(setDefinition, metricSet, setDefinition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL),
                setDefinition.findDefinitionIndex(UserCapacity2AnalysisFacade.getGoalsPassedDefinition()), 0);
        // Passed is shown in a doubly darkened green, failed in red and not evaluated in blue, set
        // explicitly and not taken from the palette.
        descriptorArray[chartIndex]._color = Color.GREEN.darker().darker();
        ++chartIndex;

        descriptorArray[chartIndex] = new ChartItemDescriptor(setDefinition, metricSet, setDefinition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL),
                setDefinition.findDefinitionIndex(UserCapacity2AnalysisFacade.getGoalsFailedDefinition()), 0);
        descriptorArray[chartIndex]._color = Color.RED;
        ++chartIndex;

        descriptorArray[chartIndex] = new ChartItemDescriptor(setDefinition, metricSet, setDefinition.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL),
                setDefinition.findDefinitionIndex(UserCapacity2AnalysisFacade.getGoalsNotEvaluatedDefinition()), 0);
        descriptorArray[chartIndex]._color = Color.BLUE;
        ++chartIndex;

        ChartDescriptor chartDescriptor = new ChartDescriptor(true, true, PredefinedMetricDefinition.USER_LEVEL);
        ChartAxisDescriptor axisDescriptor = new ChartAxisDescriptor();
        axisDescriptor.setLabel(TextFactory.getText("Goals"));
        chartDescriptor.addAxisDescriptor(axisDescriptor);
        return new BarChart(chartDescriptor, descriptorArray);
    }

    /**
     * Wraps the position around the palette length. For example, with 10 colors, position 13 gives
     * entry 3. A negative position gives a negative remainder and therefore an out-of-range index.
     */
    public static Color getDefaultColor(int position) {
        Color[] colorList = getDefaultColorList();
        return colorList[position % colorList.length];
    }

    /**
     * Returns the final palette entry, which the removed-server series uses for its dashed line.
     */
    public static Color getLastColor() {
        Color[] items = getDefaultColorList();
        return items[items.length - 1];
    }

    public static String getDefaultColorHtmlCode(int position) {
        return ColorUtils.getHtmlColorCode(getDefaultColor(position));
    }

    /**
     * Builds the palette once from JFreeChart's default paint array, casting each entry to Color,
     * and caches it. The method is synchronized so that concurrent first calls do not build it
     * twice, and callers receive the shared array itself.
     */
    public synchronized static Color[] getDefaultColorList() {
        if (COLORS != null) {
            return COLORS;
        }
        Paint[] paintArray = ChartColor.createDefaultPaintArray();
        Color[] items = new Color[paintArray.length];
        for (int i = 0; i < paintArray.length; ++i) {
            items[i] = (Color) paintArray[i];
        }
        COLORS = items;
        return COLORS;
    }

    /**
     * Plots outgoing bandwidth against total users, without a legend. It adds labelled lines for
     * the network speeds that fall between the analysed minimum and maximum bandwidth, up to the
     * configured number of markers.
     */
    public static WpiChart createBandwidthRequirementsChart(BaselineReportModel model) {
        ChartItemDescriptor[] descriptorArray = new ChartItemDescriptor[1];
        MetricSetDefinition setDefinition = model.getMetricSetDefinition();
        IMetricSet metricSet = model.getMetricSet();

        int chartIndex = 0;

        descriptorArray[chartIndex] = new ChartItemDescriptor(setDefinition, metricSet, setDefinition.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS),
                setDefinition.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT), 0);

        ChartDescriptor chartDescriptor = new ChartDescriptor(false, true, PredefinedMetricDefinition.TOTAL_USERS);


        BandwidthRequirementAnalysisFacade analysisFacade = model.getBandwidthRequirementAnalysis();
        long minimumBandwidth = analysisFacade.getMinimumBandwidth();
        long maximumBandwidth = analysisFacade.getMaximumBandwidth();

        // When bit display is enabled, both limits are multiplied by 8 so that they compare in the
        // same units as NET_SPEEDS. For example, 1000 bytes becomes 8000.
        if (SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled()) {
            final int BITS_IN_A_BYTE = 8;
            minimumBandwidth *= BITS_IN_A_BYTE;
            maximumBandwidth *= BITS_IN_A_BYTE;
        }

        int numNeeded = model.getProfile().getAnalysisSettings().getNumberBandwidthMarkers();
        // Walks the speeds from the last array entry to the first, keeping those strictly between
        // the limits until numNeeded reaches zero. For example, with 2 markers wanted and 4 speeds
        // in range, only the last two by array order are marked.
        for (int i = BandwidthAnalysisModel.NET_SPEEDS.length - 1; i >= 0; --i) {
            if (BandwidthAnalysisModel.NET_SPEEDS[i] > minimumBandwidth &&
                    BandwidthAnalysisModel.NET_SPEEDS[i] < maximumBandwidth && numNeeded > 0) {
                // Each marker uses the speed's description and the outgoing bandwidth metric's
                // default color, and goes on axis 0.
                MarkerDescriptor marker = new MarkerDescriptor(BandwidthAnalysisModel.NET_SPEED_DESCRIPTIONS[i], (float) BandwidthAnalysisModel.NET_SPEEDS[i], PredefinedMetricDefinition.BANDWIDTH_OUT.getDefaultColor(), true, 0);
                chartDescriptor.addMarker(marker);
                --numNeeded;
            }
        }

        chartDescriptor.setAxisLabels(new String[] {TextFactory.getText("Minimum_Required_Bandwidth")}, true);
        return new SimpleChart(chartDescriptor, descriptorArray);

    }

    /**
     * Builds a line chart directly in JFreeChart from a trend datasource for the given test case
     * and index. It has no title or legend but has tooltips, uses zero axis offsets and domain
     * gridlines, and shows filled point shapes.
     */
    public static JFreeChart createTrendChart(HTTPTestCase testcase, int index, String x_range, String y_range) {

        PerformanceTrendDatasource datasource = new PerformanceTrendDatasource(index, new PropertyMap(), testcase);
        JFreeChart chart = ChartFactory.createLineChart(null, x_range, y_range, createDataset(datasource),
                PlotOrientation.VERTICAL, false, true, false);

        CategoryPlot plot = (CategoryPlot) chart.getPlot();
        plot.setAxisOffset(new RectangleInsets(0, 0, 0, 0));
        plot.setDomainGridlinesVisible(true);

        LineChart.setAxisAppearance(plot.getRangeAxis());
        LineChart.setAxisAppearance(plot.getDomainAxis());
        chart.setBackgroundPaint(Color.white);

        // The cast holds because ChartFactory.createLineChart installs a LineAndShapeRenderer. The
        // chart then turns on filled shapes at every data point.
        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();

        renderer.setShapesVisible(true);
        renderer.setShapesFilled(true);
        return chart;
    }

    /**
     * Copies each graphable row's non-null cells into a category dataset. The row label becomes
     * the series, and the column label becomes the category. Each value is parsed from its display
     * string, so a string that Double.valueOf cannot parse throws NumberFormatException.
     */
    private static DefaultCategoryDataset createDataset(TabularDatasource datasource) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (int i = 0; i < datasource.getNumberRows(); ++i) {
            if (datasource.isRowGraphable(i)) {
                String row = datasource.getRowLabel(i);
                for (int j = 0; j < datasource.getNumberColumns(); ++j) {
                    if (datasource.getValueObject(i, j) != null) {
                        String column = datasource.getColumnLabel(j);
                        dataset.addValue(Double.valueOf(datasource.getValueString(i, j)), row, column);
                    }
                }
            }
        }

        return dataset;
    }

    /**
     * Adds a red page duration goal line only when every profile entry shares an equal default
     * goal. Any two entries that disagree clear the goal, and a NoPageDurationGoal produces no
     * line.
     */
    private static void addPageDurationGoalMarker(LoadtestAnalysisFacade analysis, ChartDescriptor descriptor) {

        if (analysis.areLiteRestrictionsEnabled()) {
            return;
        }

        DurationGoal goal = null;

        Iterator itor = analysis.getResult().getLoadProfile().getEntries().iterator();
        while (itor.hasNext()) {
            LoadProfileEntry testcase = (LoadProfileEntry) itor.next();
            DurationGoal def = testcase.getITestcase().getDefaultDurationGoal();
            // A null default goal stops the scan, and goal keeps whatever value the earlier
            // entries agreed on. If the very first entry has no goal, no marker is added.
            if (def == null) {
                break;
            } else {
                if (goal == null) {
                    goal = def;
                } else {
                    if (!goal.equals(def)) {
                        goal = null;
                        break;
                    }
                }
            }
        }

        // The marker value is the goal's maximum duration as a float, placed on axis 0 where the
        // duration series sit.
        if (goal != null && !(goal instanceof NoPageDurationGoal)) {
            MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float) goal.getMaxDuration(), Color.RED, true, 0);
            descriptor.addMarker(marker);
        }
    }

    /**
     * Uses only this entry's default duration goal, still subject to the test's lite restriction
     * check.
     */
    private static void addPageDurationGoalMarker(ProfileEntryAnalysisFacade profileEntryAnalysisFacade, ChartDescriptor cd) {

        if (profileEntryAnalysisFacade.getTestAnalysis().areLiteRestrictionsEnabled()) {
            return;
        }

        DurationGoal goal = profileEntryAnalysisFacade.getProfileEntry().getITestcase().getDefaultDurationGoal();
        if (goal != null && !(goal instanceof NoPageDurationGoal)) {
            MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float) goal.getMaxDuration(), Color.RED, true, 0);
            cd.addMarker(marker);
        }
    }

    /**
     * Looks up the goal for this page's performance goal target from its test case, not the test
     * case's default goal.
     */
    private static void addPageDurationGoalMarker(PageStepAnalysisFacade pageAnalysisFacade, ChartDescriptor cd) {

        if (pageAnalysisFacade.getTestAnalysis().areLiteRestrictionsEnabled()) {
            return;
        }

        DurationGoal goal = pageAnalysisFacade.getTestcase().getDurationGoal(pageAnalysisFacade.getPerformanceGoalTarget());
        if (goal != null && !(goal instanceof NoPageDurationGoal)) {
            MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Page_Duration_Goal"), (float) goal.getMaxDuration(), Color.RED, true, 0);
            cd.addMarker(marker);
        }
    }

    /**
     * Adds a red transaction goal line unless the goal is a NoTransactionDurationGoal, using the
     * goal found for the analysed transaction.
     */
    private static void addTransactionDurationGoalMarker(TransactionAnalysisFacade analysis, ChartDescriptor cd) {
        if (analysis.getTestAnalysis().areLiteRestrictionsEnabled()) {
            return;
        }

        TransactionDurationGoal def = analysis.getTestcaseObject().getTransactionDurationGoal(analysis.getTransaction());
        if (!(def instanceof NoTransactionDurationGoal)) {
            MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Transaction_Duration_Goal"), (float) def.getMaxDuration(), Color.RED, true, 0);
            cd.addMarker(marker);
        }
    }

    /**
     * Draws the failure rate goal on the failure rate series' own axis. The goal's rate is
     * multiplied by 100 to match that series' percentage label, so for example 0.05 becomes a line
     * at 5.
     */
    private static void addFailureRateGoalMarker(LoadtestAnalysisFacade analysis, ChartDescriptor cd, int chartIndex) {
        if (analysis.areLiteRestrictionsEnabled()) {
            return;
        }

        FailureRateGoal goal = analysis.getResult().getParentProfile().getFailureRateGoal();
        if (goal != null) {
            MarkerDescriptor marker = new MarkerDescriptor(TextFactory.getText("Failure_Rate_Goal"), (goal.getMaxRate() * 100), Color.RED, true, chartIndex);
            cd.addMarker(marker);
        }
    }
}
