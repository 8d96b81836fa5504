/*
 * Presents metric data as a grid whose titles, cell values, footers and descriptions are rendered
 * to strings for a given context. The exporter reads the row and column counts, the titles and the
 * cells by row position.
 */
package com.dalvinia.datamodel.metrics;

import com.dalvinia.datamodel.TabularDataProvider;

public interface MetricSetTabularModel extends TabularDataProvider
  {
  public MetricDefinition getMetricDefinition(int col);


  public int getNumberColumns();


  public int getNumberRows();


  public boolean isColumnNumeric(int column);


  public String getColumnTitle(int column, MetricRenderingContext context);


  public String getValue(int position, int column, MetricRenderingContext context);


  public String getValue(ISample s, int column, MetricRenderingContext context);


  public String getColumnFooter(int column, MetricRenderingContext context);


  public String getColumnDescription(int col, MetricRenderingContext context);
  }
