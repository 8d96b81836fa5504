package com.dalvinia.datamodel.metrics;

import java.text.Format;
import java.text.NumberFormat;

public class TextFormatRenderer extends MetricRenderer
{
  /**
   * Number formats render only Number metrics.
   */
  public TextFormatRenderer(NumberFormat nformat)
  {
    this(nformat, Number.class);
  }

  /**
   * Constructor.
   *
   * @param format                     to use for rendering values
   * @param required_metric_class      required metric class to be renderable
   */
  public TextFormatRenderer(Format format, Class<?> required_metric_class)
  {
    super();
    // Both arguments are required; a null fails at construction rather than at render time.
    if (format == null)
    {
      throw new NullPointerException("format");
    }
    this._format = format;
    if (required_metric_class == null)
    {
      throw new NullPointerException("type");
    }
    this._required_type = required_metric_class;
  }

  protected Class<?> getRequiredMetricType()
  {
    return _required_type;
  }

  protected String performTypesafeRender(Object parameter, MetricRenderingContext context)
  {
    // Format objects are not safe for concurrent access; lock while formatting
    synchronized (_format)
    {
      return _format.format(parameter);
    }
  }

  private final Format _format;
  private final Class<?> _required_type;
}
