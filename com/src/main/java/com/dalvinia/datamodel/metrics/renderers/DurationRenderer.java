/*
 * Formats a numeric duration, truncated to long, with DateUtil.toDurationString and the format
 * code set at construction; only plain and report contexts get text, others get null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class DurationRenderer extends MetricRenderer {
    public DurationRenderer(int format_in) {
        _format = format_in;
    }
    
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof PlainContext || context_in instanceof ReportContext) {
            return DateUtil.toDurationString(((Number)value_in).longValue(), _format);
        }
        return null;
    }
    
    /**
     * Protected so that DurationDetailRenderer can apply the same format code to each detail.
     */
    protected int _format;
    
    @Override
    protected Class getRequiredMetricType() {
        return Number.class;
    }
    
    public static final DurationRenderer INSTANCE_SHORT_MILLIS = new DurationRenderer(2);
    public static final DurationRenderer INSTANCE_MEDIUM = new DurationRenderer(3);
    public static final DurationRenderer INSTANCE_LONG = new DurationRenderer(1);
}
