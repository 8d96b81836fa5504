package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

/**
 * Converts metrics from a single Metric Set into tabular forms with columns for each Metric.
 */
public class SimpleMetricSetTabularModel implements MetricSetTabularModel
{
  /**
   * Constructor.
   *
   * @param defs  metric set definition
   * @param sets  metric set
   */
  public SimpleMetricSetTabularModel(MetricSetDefinition defs, IMetricSet sets)
  {
    this._set_def = defs;
    this._set = sets;
  }

  /**
   * {@inheritDoc}
   * @param index {@inheritDoc}
   * @return {@inheritDoc}
   */
  public MetricDefinition getMetricDefinition(int index)
  {
    return _set_def.getDefinition(index);
  }

  /**
   * {@inheritDoc}
   * @return {@inheritDoc}
   */
  public int getNumberColumns()
  {
    return _set_def.getNumberDefinitions();
  }

  /**
   * {@inheritDoc}
   * @return {@inheritDoc}
   */
  public int getNumberRows()
  {
    return _set.getNumberSamples();
  }


  /**
   * {@inheritDoc}
   */
  public boolean isColumnNumeric(int column)
  {
    return _set_def.getDefinition(column).isNumeric();
  }

  /**
   * {@inheritDoc}
   */
  public String getColumnTitle(int column, MetricRenderingContext context)
  {
    // CSV headers use the export name; every other context uses the display name.
    if (context instanceof CsvContext)
    {
      return MetricRenderer.DEFAULT.renderDefaultString(_set_def.getDefinition(column).getExportName(), context);
    }
    else
    {
      return MetricRenderer.DEFAULT.renderDefaultString(_set_def.getDefinition(column).getName(), context);
    }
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
    // The description text is prefixed with the metric name and a newline.
    return MetricRenderer.DEFAULT.renderDefaultString(_set_def.getDefinition(column).getName() + "\n" + _set_def.getDefinition(column).getDescription(), context);
  }


  /**
   * {@inheritDoc}
   */
  public String getValue(int row, int column, MetricRenderingContext context)
  {
    // Unlike the multi-set model, a column number here is used directly as the sample's metric
    // index.
    return internalGetValue(_set.getSample(row), column, null, context);
  }

  /**
   * {@inheritDoc}
   */
  public String getValue(ISample sample, int column, MetricRenderingContext context)
  {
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
    return internalGetValue(_set.getSample(row), column, renderer, context);
  }

  private String internalGetValue(ISample sample, int column, MetricRenderer renderer, MetricRenderingContext context)
  {
    if (renderer == null)
    {
      renderer = _set_def.getDefinition(column).getRenderer();
    }
    final Object metric = sample.getMetric(column);
    return renderer.render(metric, context);
  }

  /**
   * {@inheritDoc}
   */
  public String getColumnFooter(int column, MetricRenderingContext context)
  {
    return null;
  }

  protected MetricSetDefinition _set_def;
  protected IMetricSet _set;
}
