/*
 * Ranks page analyses by the peak of one analysis metric. Each item finds the sample where that
 * metric is highest, searching the user-level set when one was given and falling back to the page
 * set when that search finds nothing. compareTo orders items by that peak value, highest first,
 * and items lacking a peak or a value sort last. getMetric reads other metrics from the same peak
 * sample, and setNumber picks the palette slot that getColor returns.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;

public class PeakPageAnalysisItem implements Comparable  {
 
    /**
     * page metric set used to determine which set metric comparisons should be
     * made against when userlevel_analysis is null. Also used to find the peak
     * sample when userlevel_analysis has none.
     * 
     * userlevel_analysis metric set used to determine which set metric
     * comparisons should be made against. Overrides page.
     * 
     */
    public PeakPageAnalysisItem(
        PageStepAnalysisFacade page,
        int entry_index,
        int page_index,
        ProfileEntryAnalysisFacade testcase,
        MetricDefinition analysis_metric,
        UserLevelMetricSetAnalysisFacade userlevel_analysis) {

        _testcase = testcase;
        _page = page;
        _entry_index = entry_index;
        _page_index = page_index;
        _analysis_metric = analysis_metric;
        _userlevel_analysis = userlevel_analysis;
    }

    public String getColor() {
        // Until setNumber is called, _number stays 0, so every item gets the first palette color.
        return WpiChartFactory.getDefaultColorHtmlCode(_number);
    }

    public void setNumber(int x) {
        _number = x;
    }

    /**
     * A null argument also fails the instanceof test, so it raises IllegalArgumentException rather
     * than NullPointerException.
     */
    public int compareTo(Object o) {
        if (false == (o instanceof PeakPageAnalysisItem)) {
            throw new IllegalArgumentException(
                "PeakPageAnalysisItem can only be compared to itself");
        }

        PeakPageAnalysisItem other_peak_item = (PeakPageAnalysisItem) o;
        // The index is resolved against this item's set definition and is then used to read both
        // this item's and the other item's peak sample.
        int metric_index = getMetricIndex(_analysis_metric);

        ISample my_peak = getPeakSample();
        if (my_peak == null) {
            // Two items without a peak tie, and an item without a peak sorts after any item that
            // has one.
            return other_peak_item.getPeakSample() == null ? 0 : 1;
        }

        ISample other_peak = other_peak_item.getPeakSample();
        if (other_peak == null) {
            return -1;
        }

        Long my_val = null;
        Number v = (Number) my_peak.getMetric(metric_index);
        if (v != null)
            my_val = v.longValue();

        if (my_val == null) {
            return other_peak.getMetric(metric_index) == null ? 0 : 1;
        }

        Long other_val = null;
        v = (Number) other_peak.getMetric(metric_index);
        if (v != null)
            other_val = v.longValue();

        if (other_val == null) {
            return -1;
        }

        // Negating the natural order sorts descending: with 120 here and 80 on the other item,
        // 120.compareTo(80) is 1, so this returns -1 and this item comes first.
        return -1 * my_val.compareTo(other_val);
    }

    /**
     * When a user-level set is present, its definition is used for every index lookup instead of
     * the page's.
     */
    private int getMetricIndex(MetricDefinition metric_def) {
        if (_userlevel_analysis == null) {
            return _page.getSetDefinition().findDefinitionIndex(metric_def);
        } 
        return _userlevel_analysis.getSetDefinition().findDefinitionIndex(
            metric_def);
    }

    private ISample getPeakSample() {
        // Only a non-null result is cached, so when no peak is found the search runs again on
        // every call.
        if (_peak == null) {
            if (_userlevel_analysis == null) {
                _peak = _page.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
            } else {
                _peak = _userlevel_analysis.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
                if (_peak == null) {
                    _peak = _page.findSampleByMetricMaximum(getMetricIndex(_analysis_metric));
                }
            }
        }
        return _peak;
    }

    public PageStepAnalysisFacade getPage() {
        return _page;
    }

    public ProfileEntryAnalysisFacade getTestcase() {
        return _testcase;
    }

    public Object getMetric(MetricDefinition def) {
        ISample sample = getPeakSample();
        if (sample == null) {
            // A page without samples has no peak, so it has no value for any metric.
            System.err.println("getPeakSample() is null");
            return null;
        }
        int ix = getMetricIndex(def);
        return sample.getMetric(ix);
    }

    private ProfileEntryAnalysisFacade _testcase;
    private PageStepAnalysisFacade _page;
    private UserLevelMetricSetAnalysisFacade _userlevel_analysis;
    private MetricDefinition _analysis_metric;
    public int _page_index;
    public int _entry_index;
    public int _number = 0;

    private ISample _peak;
}
