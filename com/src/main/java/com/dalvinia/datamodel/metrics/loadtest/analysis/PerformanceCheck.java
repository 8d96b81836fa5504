/*
 * Captures one threshold check: the maximum of a metric over an analysis set is compared with a
 * threshold, and the value is kept as formatted text.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricDefinition;

public class PerformanceCheck {

    public PerformanceCheck(MetricDefinition metric_def,
        MetricSetAnalysisFacade analysis, long threshold, String comment) {

        Number valnum = analysis.computeMetricMaximum(metric_def);
        long val = valnum.longValue();

        // Only a value strictly greater than the threshold raises the alert: with threshold 500, a
        // maximum of 500 passes and 501 alerts.
        _alert = (val > threshold);
        _value = NumberUtil.formatInteger(val);
        _name = metric_def.getName();
        _comment = comment;
    }

    public boolean isAlert() {
        return _alert;
    }

    public String getName() {
        return _name;
    }

    public String getValue() {
        return _value;
    }

    public String getComment() {
        return _comment;
    }

    boolean _alert;
    String _name;
    String _value;
    String _comment;
}
