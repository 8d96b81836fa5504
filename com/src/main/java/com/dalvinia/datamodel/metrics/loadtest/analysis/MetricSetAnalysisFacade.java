package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.SimpleMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.util.List;

/**
 * Wraps one metric set definition and its sample set so callers can compute and render per-metric
 * aggregates; the definition's index for a metric is used to read the same slot from every sample.
 */
public class MetricSetAnalysisFacade
{
    /**
     * Constructor
     *
     * @param def
     * @param set
     */
    public MetricSetAnalysisFacade(MetricSetDefinition def, IMetricSet set)
    {
        _set_def = def;
        _set = set;
    }

    /**
     * Constructor
     */
    protected MetricSetAnalysisFacade()
    {
    }

    /**
     * Replaces both the definition and the set together; the index lookups below assume the set's
     * samples were built against this definition.
     */
    public void setData(MetricSetDefinition def, IMetricSet set)
    {
        _set_def = def;
        _set = set;
    }

    public MetricSetDefinition getSetDefinition()
    {
        return _set_def;
    }

    public IMetricSet getMetricSet()
    {
        return _set;
    }

    /*
        ----------------------------------------------------------------
        Metric Rendering Methods
        ----------------------------------------------------------------
        These methods help callers render metrics to String values
    */

    /**
     * Render a metric of one sample; LAST_SAMPLE selects the last sample of the set.
     */
    public String renderMetric(int sample_index, MetricDefinition def)
    {
        int def_index = _set_def.findDefinitionIndex(def);
        List<ISample> samples = _set.getSampleList();

        // LAST_SAMPLE is Integer.MAX_VALUE, so it can never collide with a real list index; with
        // an empty sample list, size()-1 is -1 and get throws.
        if (sample_index == LAST_SAMPLE)
        {
            // A missing value renders as an empty string rather than passing null to the renderer.
            Object value = samples.get(samples.size()-1).getMetric(def_index);
            if (value == null)
                return "";

            return _set_def.getDefinition(def_index).getRenderer().render(value, PlainContext.INSTANCE);
        }
        else
        {
            Object metric = samples.get(sample_index).getMetric(def_index);
            if (metric == null)
                return "";

            return _set_def.getDefinition(def_index).getRenderer().render(metric, PlainContext.INSTANCE);
        }
    }

    /**
     * Return a rendered String value for the maximum value of a metric from all
     * samples in this MetricSet metric
     */
    public String renderMetricMaximum(MetricDefinition def)
    {
        return renderMetricMaximum(_set_def.findDefinitionIndex(def));
    }

    public String renderMetricMaximum(int def_index)
    {
        Number max = computeMetricMaximum(def_index);
        return _set_def.getDefinition(def_index).getRenderer().render(max, new PlainContext());
    }

    public Number computeMetricMaximum(MetricDefinition metric)
    {
        return computeMetricMaximum(_set_def.findDefinitionIndex(metric));
    }

    /**
     * Returns 0 when there are no samples or the winning value is neither a Number nor a
     * DurationDetailMetric, so the result is never null.
     */
    public Number computeMetricMaximum(int def_index)
    {
        ISample maxSample = findSampleByMetricMaximum(def_index);
        if (maxSample == null)
            return 0;

        Object value = maxSample.getMetric(def_index);
        if (value != null)
        {
            if (value instanceof Number)
                return (Number) value;
            else if (value instanceof DurationDetailMetric)
                return ((DurationDetailMetric) value).getMaximumDuration();
        }
        return 0;
    }

    /**
     * Returns null only for an empty sample list; otherwise the first sample is the starting
     * candidate even if its value is null, which then counts as 0.
     */
    public ISample findSampleByMetricMaximum(int def_index)
    {
        List<ISample> samples = _set.getSampleList();

        ISample max_sample = null;
        Number max = null;
        for (ISample sample : samples)
        {
            if (max_sample == null)
            {
                max_sample = sample;
                // The first sample seeds the maximum; a DurationDetailMetric contributes its
                // maximum duration, as for later samples.
                Object first_value = sample.getMetric(def_index);
                if (first_value instanceof DurationDetailMetric)
                    max = ((DurationDetailMetric) first_value).getMaximumDuration();
                else
                    max = (Number) first_value;
                if (max == null)
                    max = 0;
            }
            else
            {
                Object value = sample.getMetric(def_index);
                if (value == null)
                    continue;

                Number double_metric = null;
                if (value instanceof Number)
                {
                    double_metric = (Number) value;
                }
                else if (value instanceof DurationDetailMetric)
                {
                    double_metric = ((DurationDetailMetric) value).getMaximumDuration();
                }
                else
                {
                    continue;
                }

                // Strict less-than keeps the earliest sample on ties; a later value must exceed
                // the current maximum, so all-negative values after a null first sample never
                // replace it.
                if (double_metric != null && max.doubleValue() < double_metric.doubleValue())
                {
                    max = double_metric;
                    max_sample = sample;
                }
            }
        }
        return max_sample;
    }

    /**
     * Samples with a null value are skipped, so null is returned when no sample has the metric;
     * ties keep the earliest sample.
     */
    public ISample findSampleByMetricMinimum(int def_index)
    {
        List<ISample> samples = _set.getSampleList();

        ISample min_sample = null;
        Number min = null;
        for (ISample sample : samples)
        {
            Number metric = (Number) sample.getMetric(def_index);
            if (metric == null)
                continue;

            if (min == null)
            {
                min = metric;
                min_sample = sample;
            }
            else
            {
                if (min.doubleValue() > metric.doubleValue())
                {
                    min = metric;
                    min_sample = sample;
                }
            }
        }
        return min_sample;
    }

    /**
     * Passing a null renderer falls back to the metric's own renderer; min may be null if every
     * sample was filtered out.
     */
    public String renderMetricMinimum(MetricDefinition metric, MetricDefinition ignore, MetricRenderer renderer)
    {
        Number min = computeMetricMinimum(metric, ignore);
        if (renderer == null)
        {
            int def_index = _set_def.findDefinitionIndex(metric);
            renderer = _set_def.getDefinition(def_index).getRenderer();
        }
        return renderer.render(min, PlainContext.INSTANCE);
    }

    /**
     * Returns 0 when no sample holds a value for the metric.
     */
    public Number computeMetricMinimum(MetricDefinition metric)
    {
        int def_index = _set_def.findDefinitionIndex(metric);
        ISample min = findSampleByMetricMinimum(def_index);

        if (min == null)
            return 0;

        return (Number) min.getMetric(def_index);
    }

    /**
     * When ignore is given, only samples whose ignore metric is at least 1 count, e.g. pages with
     * a nonzero count; a null or unmatched ignore disables the filter.
     */
    public Number computeMetricMinimum(MetricDefinition metric, MetricDefinition ignore)
    {
        int def_index = _set_def.findDefinitionIndex(metric);
        int ignore_index = ignore == null ? -1 : _set_def.getDefinitionList().indexOf(ignore);

        List<ISample> samples = _set.getSampleList();

        Number min = null;
        for (ISample sample : samples)
        {
            if (sample == null)
                continue;

            if (ignore_index >= 0)
            {
                Number ignore_metric = (Number) sample.getMetric(ignore_index);
                if (ignore_metric == null || ignore_metric.longValue() < 1)
                    continue;
            }

            Number metric_value = (Number) sample.getMetric(def_index);
            // The first counted sample seeds min even if its value is null; a null min then throws
            // on the next comparison with a non-null value.
            if (min == null)
            {
                min = metric_value;
            }
            else
            {
                if (metric_value != null && min.doubleValue() > metric_value.doubleValue())
                {
                    min = metric_value;
                }
            }
        }
        return min;
    }

    /**
     * Return an average value of the specified metric using the specified weighting
     * metric as a corrective factor.
     *
     * @param metric
     * @param weight
     * @param renderer - if null, the renderer defined with the metric is used
     */
    public String renderMetricAverage(MetricDefinition metric, MetricDefinition weight, MetricRenderer renderer)
    {
        if (renderer == null)
        {
            int def_index = _set_def.findDefinitionIndex(metric);
            renderer = _set_def.getDefinition(def_index).getRenderer();
        }

        return renderMetricAverage(_set_def.findDefinitionIndex(metric),
                _set_def.findDefinitionIndex(weight), renderer);
    }

    /**
     * Return an average value of the specified metric using the specified weighting
     * metric as a corrective factor.
     *
     * @param def_index
     * @param weight_index - this metric is used as a count of the number of successful
     * samples. For example, in a page metric set, the page metric value would get a numerator
     * of the total duration for all pages (time in all pages) and a denominator of the number
     * of pages loaded (sum of the number pages count metric).
     * @param renderer
     */
    private String renderMetricAverage(int def_index, int weight_index, MetricRenderer renderer)
    {
        // Render the value
        float metric_value = computeMetricAverage(def_index, weight_index);
        return renderer.render(metric_value, PlainContext.INSTANCE);
    }

    public float computeMetricAverage(MetricDefinition metric, MetricDefinition weight)
    {
        return computeMetricAverage(_set_def.findDefinitionIndex(metric), _set_def.findDefinitionIndex(weight));
    }

    /**
     * Weighted mean: sum(value*weight)/sum(weight), with fractions of each value truncated by
     * longValue. E.g. values 100 and 200 with weights 3 and 1 give (300+200)/4 = 125.0.
     */
    private float computeMetricAverage(int def_index, int weight_index)
    {
        List<ISample> samples = _set.getSampleList();

        long total_metric = 0;
        long total_weight = 0;
        for (ISample sample : samples)
        {
            if (sample == null)
                continue;

            Number total_attempts = (Number) sample.getMetric(weight_index);
            // Samples with no weight or a weight under 1 are left out of both numerator and
            // denominator.
            if (total_attempts == null || total_attempts.longValue() < 1)
                continue;

            Number metric_value = (Number) sample.getMetric(def_index);
            if (metric_value == null)
                continue;

            total_metric += (metric_value.longValue() * total_attempts.longValue());
            total_weight += total_attempts.longValue();
        }

        // Float division, so when nothing was counted 0/0 yields NaN rather than throwing.
        float metric_value = (float) total_metric / total_weight;
        return metric_value;
    }

    /**
     * Return a summation value of the specified metrics from all samples in this MetricSet
     * using the renderer defined with the metric
     */
    public String renderMetricSummation(MetricDefinition def)
    {
        return renderMetricSummation(_set_def.findDefinitionIndex(def));
    }

    public String renderMetricSummation(int def_index)
    {
        Number sum = computeMetricSummation(def_index);
        return _set_def.getDefinition(def_index).getRenderer().render(sum, new PlainContext());
    }

    public Number computeMetricSummation(MetricDefinition metric)
    {
        return computeMetricSummation(_set_def.findDefinitionIndex(metric));
    }

    /**
     * Null values count as 0 and each value is truncated to a long before summing, so 1.6 + 1.6
     * gives 2.
     */
    public Number computeMetricSummation(int def_index)
    {
        List<ISample> samples = _set.getSampleList();

        long sum = 0;
        for (ISample user_sample : samples)
        {
            Number value = (Number) user_sample.getMetric(def_index);
            sum += (value == null ? 0 : value.longValue());
        }

        return sum;
    }

    /**
     * Return a summation value of the specified metrics for a child in a composite
     * MetricSetDefinition using the renderer defined with the metric
     */
    public String renderChildSummationMetric(MetricDefinition metric, MetricSetMap map)
    {
        // This method only valid on a MSD of type CMSD
        if ((_set_def instanceof CompositeMetricSetDefinition) == false)
            throw new IllegalArgumentException("This method only valid on ParentMetricSetDefinitions");

        // Find the child that has the metric
        long sum = 0;
        // If several children hold the metric, the sum spans all of them and the last match
        // supplies the definition index.
        MetricSetDefinition child = null;
        CompositeMetricSetDefinition parent = (CompositeMetricSetDefinition) _set_def;
        List<? extends MetricSetDefinition> children = parent.getSubsets();
        for (MetricSetDefinition set_def : children)
        {
            int def_index = set_def.findDefinitionIndex(metric);
            if (def_index >= 0)
            {
                // Compute the sum for all samples in this child with the metric
                List<ISample> samples = map.getSet(set_def.getSetId()).getSampleList();
                for (ISample user_sample : samples)
                {
                    Number value = (Number) user_sample.getMetric(def_index);
                    sum += (value == null ? 0 : value.longValue());
                }

                // We will need this later for a definition index
                child = set_def;
            }
        }

        // If the specified metric is in no children, then return a plain zero
        if (child == null)
            return "0";

        // Render the value
        int def_index = child.findDefinitionIndex(metric);
        // The index found in the child definition is applied to the parent's definition list to
        // pick the renderer.
        return _set_def.getDefinition(def_index).getRenderer().render(sum, PlainContext.INSTANCE);
    }

    public long computeMetricTotal(MetricDefinition metric, MetricDefinition weight)
    {
        return computeMetricTotal(_set_def.findDefinitionIndex(metric), _set_def.findDefinitionIndex(weight));
    }

    /**
     * Unlike the average, only samples with weight above 0 contribute, and the total is
     * sum(value*weight) without division.
     */
    public long computeMetricTotal(int def_index, int weight_index)
    {
        List<ISample> samples = _set.getSampleList();

        long total = 0;
        for (ISample sample : samples)
        {
            Number total_attempts = (Number) sample.getMetric(weight_index);
            if (total_attempts == null)
                continue;

            long weight = total_attempts.longValue();
            if (weight > 0)
            {
                Number metric_value = (Number) sample.getMetric(def_index);
                if (metric_value == null)
                    continue;
                total += (metric_value.longValue() * weight);
            }
        }
        return total;
    }

    /**
     * An instance with default metrics set uses a custom column layout; otherwise every metric of
     * the definition is shown.
     */
    public MetricSetTabularModel getTableModel()
    {
        MetricDefinition[] default_metrics = getDefaultMetrics();
        return (default_metrics == null) ?
                new SimpleMetricSetTabularModel(_set_def, _set) :
                new CustomMetricSetTabularModel(_set_def, _set, default_metrics);
    }

    /**
     * Picks the column layout by definition type; TestSummaryMetricDefinition must be tested
     * before the others as its own case.
     */
    public static MetricSetTabularModel getTableModel(MetricSetDefinition set_def, IMetricSet set)
    {
        if (set_def instanceof TestSummaryMetricDefinition)
        {
            // Data without the average page duration metric falls back to the older
            // summary metric layout
            if (set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR) >= 0)
            {
                return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);
            }
            return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.PRE34_SUMMARY_METRICS);
        }
        else if (set_def instanceof PageMetricSetDefinition)
        {
            return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);
        }
        else if (set_def instanceof TransactionMetricSetDefinition)
        {
            return new CustomMetricSetTabularModel(set_def, set, PredefinedMetricDefinition.REPORT_TXN_METRICS);
        }
        else
        {
            return new SimpleMetricSetTabularModel(set_def, set);
        }
    }

    /**
     * Return true if any of the specified metrics are in the metric set, false otherwise
     */
    public boolean hasAnyMetric(MetricDefinition metrics[])
    {
        // A null array throws; an empty array returns false.
        for (MetricDefinition metric : metrics)
        {
            int def_index = _set_def.findDefinitionIndex(metric);
            if (def_index >= 0)
                return true;
        }
        return false;
    }

    public MetricDefinition[] getDefaultMetrics()
    {
        return _default_metrics;
    }

    public void setDefaultMetrics(MetricDefinition[] metrics)
    {
        _default_metrics = metrics;
    }

    protected IMetricSet _set = null;
    protected MetricSetDefinition _set_def = null;
    private MetricDefinition[] _default_metrics = null;
    /**
     * Sentinel index for renderMetric meaning the last sample in the list.
     */
    public static final int LAST_SAMPLE = Integer.MAX_VALUE;
}
