package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

/**
 * A general interface to expose one table's worth of data to any converters who would like to use it.
 */
public interface TabularDataProvider {

    /**
     * How many columns in this dataset.
     */
    public int getNumberColumns();

    /**
     * How many rows in this dataset.
     */
    public int getNumberRows();

    /**
     * Is the specified column numeric?
     */
    public boolean isColumnNumeric(int column);


    /**
     * Retrieve the name of the specified column.
     */
    public String getColumnTitle(int column, MetricRenderingContext context);

    /**
     * Retrieve the description of the specified column.
     */
    public String getColumnDescription(int column,MetricRenderingContext context);


    /**
     * Retrieve the footer of the specified column.
     *
     * @return null if no footer
     */
    public String getColumnFooter(int column,MetricRenderingContext context);


    /**
     * Retrieve the value of the specified cell.
     */
    public String getValue(int row,int column,MetricRenderingContext context);
}
