/*
 * Identifies one metric by a set ID and an index within that set, and converts it to and from
 * "set,index" text. For example, (4, 2) saves as "4,2", and parsing "4,2" restores the same
 * values. The string constructor ignores tokens after the second. It throws NoSuchElementException
 * when a token is missing and NumberFormatException when a token is not an integer.
 */
package com.dalvinia.datamodel.metrics.loadtest;

import java.util.StringTokenizer;

public class MetricSelection
{

	public MetricSelection(int set_id, int metric_index)
	{
		_set_id = set_id;
		_metric_index = metric_index;
	}
	
	public MetricSelection(String selection)
	{
		StringTokenizer tok = new StringTokenizer(selection, ",");
		_set_id = Integer.parseInt(tok.nextToken());
		_metric_index = Integer.parseInt(tok.nextToken());
	}
	
	public String saveAsString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(_set_id);
		sb.append(',');
		sb.append(_metric_index);
		return sb.toString();
	}
	
	/**
	 * This readable form, such as "set_id=4, metric_index=2", cannot be parsed back; use
	 * saveAsString to persist a selection.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("set_id=");
		sb.append(_set_id);
		sb.append(", metric_index=");
		sb.append(_metric_index);
		return sb.toString();
	}
	

	public int _set_id;
	public int _metric_index;
	
}
