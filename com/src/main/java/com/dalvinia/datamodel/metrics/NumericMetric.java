package com.dalvinia.datamodel.metrics;

/**
 * A metric that can return its value as a number.
 */
public interface NumericMetric
{
  /**
   *
   * @return the metric value
   */
  public Number getValue();
}
