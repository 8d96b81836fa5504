/*
 * Pairs a chart name with a metric definition, and reads the metric's name and description from
 * that definition on each call.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricDefinition;

public class ServerMetricChart {

    public ServerMetricChart(String chart_name, MetricDefinition def) {
        _chart_name = chart_name;
        _def = def;
    }

    public String getChartName() {
        return _chart_name;
    }
    
    public String getMetricName() {
        return _def.getName();
    }
    
    public String getMetricDescription() {
        return _def.getDescription();
    }
    
    private String _chart_name;
    private MetricDefinition _def;
}
