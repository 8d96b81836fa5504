/*
 * Holds one value axis's label and range settings: either a fixed min and max, or auto-range that
 * may include zero.
 */
package com.dalvinia.chart;

public class ChartAxisDescriptor
{

	public String getLabel()
	{
		return _label;
	}

	public void setLabel(String label)
	{
		_label = label;
	}

	public boolean isFixedRange()
	{
		return _range_fixed;
	}

	/**
	 * Only clears the flag, so any earlier min and max stay stored but are ignored.
	 */
	public void setAutoRange()
	{
		_range_fixed = false;
	}
	
	public boolean isIncludeZero()
	{
		return _include_zero;
	}

	public void setIncludeZero(boolean include_zero)
	{
		_include_zero = include_zero;
	}

	/**
	 * Setting both bounds marks the range as fixed. Nothing checks that min is less than max.
	 */
	public void setRange(double min, double max)
	{
		_range_min = min;
		_range_max = max;
		_range_fixed = true;
	}
	
	public double getRangeMin()
	{
		return _range_min;
	}
	
	public double getRangeMax()
	{
		return _range_max;
	}

	private boolean _range_fixed = false;
	private boolean _include_zero = false;
	/**
	 * NaN until setRange is called, so read these only when isFixedRange is true.
	 */
	private double _range_min = Double.NaN;
	private double _range_max = Double.NaN;

	private String _label;
}
