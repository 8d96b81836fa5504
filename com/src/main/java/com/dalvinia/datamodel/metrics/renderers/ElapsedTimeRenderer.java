/*
 * Formats a numeric value, truncated to long, with DateUtil.toElapsedTimeString and the stored
 * format code; only plain and report contexts get text, others get null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class ElapsedTimeRenderer extends MetricRenderer {
    public ElapsedTimeRenderer(int format_in) {
        _format = format_in;
    }
    
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof PlainContext || context_in instanceof ReportContext) {
            return DateUtil.toElapsedTimeString(((Number)value_in).longValue(), _format);
        }
        return null;
    }
    
    /**
     * Passed to DateUtil unchanged on each render.
     */
    protected int _format;
    
    @Override
    protected Class getRequiredMetricType() {
        return Number.class;
    }
    
    public static final ElapsedTimeRenderer INSTANCE = new ElapsedTimeRenderer(1);
}
