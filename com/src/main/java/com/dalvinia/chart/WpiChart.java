package com.dalvinia.chart;

import java.awt.Color;

import org.jfree.chart.JFreeChart;

/**
 * WPI-specific extensions of the JFreeChart interface.
 * 
 */
public interface WpiChart {
	
	/**
	 * Get the <code>ChartDescriptor</code> object describing this chart.
	 * 
	 * @return
	 * 	The <code>ChartDescriptor</code> object describing this chart.
	 */
	public ChartDescriptor getChartDescriptor();

	/**
	 * Get the <code>ChartItemDescriptor</code> object for a series.
	 * 
	 * @param series
	 * 	A series number (zero based).
	 * @return
	 * 	The <code>ChartItemDescriptor</code> object for the series.
	 */
	public ChartItemDescriptor getChartItemDescriptor(int series);

	/**
	 * Return the number of series plotted on this chart.
	 * 
	 * @return
	 * 	The number of series plotted on this chart.
	 */
	public int getNumberChartItemDescriptors();
	
	/**
	 * Builds the JFreeChart for this descriptor with the given background color.
	 */
	public JFreeChart createChart(Color background);
	
	public void destroy();
	
	/**
	 * Returns the object callers synchronize on while changing or reading the chart.
	 */
	public Object getModificationLock();
}
