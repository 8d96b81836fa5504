package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.ReportContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts metrics from multiple Metric Sets into tabular forms with columns for each Metric.
 */
public class MultipleMetricSetTabularModel implements MetricSetTabularModel
{
  /**
   * Convenience form for exactly two sets; the first set listed wins when a metric appears in both
   * definitions.
   */
  public MultipleMetricSetTabularModel(MetricSetDefinition msd_first, IMetricSet ms_first, MetricSetDefinition msd_second, IMetricSet ms_second, MetricDefinition[] in_defs)
  {
    this(new MetricSetDefinition[]{msd_first, msd_second}, new IMetricSet[]{ms_first, ms_second}, in_defs);
  }

  /**
   * Constructor.
   *
   * @param defs     metric set definitions
   * @param sets     metric sets
   * @param metrics metrics to include in table; metrics not found in any of the definitions are skipped
   */
  public MultipleMetricSetTabularModel(MetricSetDefinition[] defs, IMetricSet[] sets, MetricDefinition[] metrics)
  {    
    // The arrays are kept by reference; sets[i] must correspond to defs[i], since column lookups
    // index _set by the position of the definition.
    _set = sets;
    // keep only the metrics that exist in at least one definition
    List<MetricDefinition> kept_metrics = new ArrayList<MetricDefinition>();
    // Metrics absent from every definition are dropped, so column numbers can be fewer than
    // metrics.length and need not match positions in the input array.
    for (MetricDefinition current_def : metrics)
    {
      for (int set_index = 0; set_index < defs.length; set_index++)
      {
        if (defs[set_index].findDefinitionIndex(current_def) >= 0)
        {
          kept_metrics.add(current_def);
          break;
        }
      }
    }
    _metric_def = kept_metrics.toArray(new MetricDefinition[kept_metrics.size()]);
    _set_index = new int[_metric_def.length];
    _metric_index = new int[_metric_def.length];
    // Each kept column maps to the first definition holding it: _set_index says which set,
    // _metric_index says which slot in that set's samples. For example, a metric found at index 3
    // of defs[1] gives set 1, slot 3.
    for (int count = 0; count < _metric_def.length; count++)
    {
      for (int set_index = 0; set_index < defs.length; set_index++)
      {
        final int def_index = defs[set_index].findDefinitionIndex(_metric_def[count]);
        if (def_index >= 0)
        {
          _set_index[count] = set_index;
          _metric_index[count] = def_index;
          break;
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   * @param index {@inheritDoc}
   * @return {@inheritDoc}
   */
  public MetricDefinition getMetricDefinition(int index)
  {
    return _metric_def[index];
  }

  /**
   * {@inheritDoc}
   * @return {@inheritDoc}
   */
  public int getNumberColumns()
  {
    return _metric_def.length;
  }

  /**
   * {@inheritDoc}
   * @return {@inheritDoc}
   */
  public int getNumberRows()
  {
    // Row count comes only from the first set; the other sets are assumed to have at least as many
    // samples, or getSample on them may fail for high rows.
    return _set[0].getNumberSamples();
  }


  /**
   * {@inheritDoc}
   */
  public boolean isColumnNumeric(int column)
  {
    return _metric_def[column].isNumeric();
  }

  /**
   * {@inheritDoc}
   */
  public String getColumnTitle(int column, MetricRenderingContext context)
  {
    return MetricRenderer.DEFAULT.renderDefaultString(_metric_def[column].getName(), context);
  }

  /**
   * {@inheritDoc}
   */
  public String getColumnDescription(int column, MetricRenderingContext context)
  {
    if (context instanceof ReportContext)
    {
      // descriptions have format-specific stuff but never content wrapping. So infer wrapping=false.
      context = new ReportContext((ReportContext)context, false);
    }
    return MetricRenderer.DEFAULT.renderDefaultString(_metric_def[column].getDescription(), context);
  }


  /**
   * {@inheritDoc}
   */
  public String getValue(int row, int column, MetricRenderingContext context)
  {
    // The row is read from the set that owns this column, so one table row combines samples at the
    // same index across sets.
    final ISample sample = _set[_set_index[column]].getSample(row);
    return internalGetValue(sample, column, null, context);
  }

  /**
   * {@inheritDoc}
   */
  public String getValue(ISample sample, int column, MetricRenderingContext context)
  {
    // The sample is read with this column's slot in its owning set, so a sample from another set's
    // layout can yield the wrong metric.
    return internalGetValue(sample, column, null, context);
  }

  /**
   * Renders a value.
   *
   * @param row       row that holds the value to render
   * @param column    column that holds the value to render
   * @param renderer  renderer to apply; may be <code>null</code> to use column's default renderer
   * @param context   context for rendering
   *
   * @return formatted value
   */
  public String getValue(int row, int column, MetricRenderer renderer, MetricRenderingContext context)
  {
    final ISample sample = _set[_set_index[column]].getSample(row);
    return internalGetValue(sample, column, renderer, context);
  }

  private String internalGetValue(ISample sample, int column, MetricRenderer renderer, MetricRenderingContext context)
  {
    if (renderer == null)
    {
      renderer = _metric_def[column].getRenderer();
    }
    final Object metric = sample.getMetric(_metric_index[column]);
    return renderer.render(metric, context);
  }

  /**
   * {@inheritDoc}
   */
  public String getColumnFooter(int column, MetricRenderingContext context)
  {
    return null;
  }

  protected MetricDefinition[] _metric_def;
  protected IMetricSet[] _set;
  protected int[] _set_index;
  protected int[] _metric_index;
}
