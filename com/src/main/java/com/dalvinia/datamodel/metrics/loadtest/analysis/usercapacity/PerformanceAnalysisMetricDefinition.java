/*
 * Extends a custom metric definition with a PerformanceAnalyzer, which is stored at construction
 * and handed back by getAnalyzer.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;

import java.awt.Color;

/**
 * Defines a certain type of performance metric.
 */
public class PerformanceAnalysisMetricDefinition extends CustomMetricDefinition {
	
	public PerformanceAnalysisMetricDefinition(String id, String name, String description, Color color, boolean numeric, MetricRenderer renderer, PerformanceAnalyzer analyzer)
	{
		super(id, name, description, color, numeric, renderer);
		_analyzer = analyzer;
	}
	
	/**
	 * Returns the same analyzer instance passed to the constructor, so any state it holds is
	 * shared by every caller of this definition.
	 */
	public PerformanceAnalyzer getAnalyzer()
	{
		return _analyzer;
	}
	
	private PerformanceAnalyzer _analyzer;
}
