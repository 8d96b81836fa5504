/*
 * Formats a numeric byte count with NumberUtil.formatBytes, as a double, for plain and report
 * output; other contexts get null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class BytesRenderer extends MetricRenderer {
    public static final BytesRenderer INSTANCE = new BytesRenderer();
    
    public BytesRenderer() {
        
    }

    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof PlainContext) {
            // Only the unit separator differs: the non-breaking space character here, the HTML
            // entity for reports.
            return NumberUtil.formatBytes(((Number)value_in).doubleValue(), "\u00A0");
        }
        if (context_in instanceof ReportContext) {
            return NumberUtil.formatBytes(((Number)value_in).doubleValue(), "&nbsp;");
        }
        
        return null;
    }

    @Override
    protected Class getRequiredMetricType() {
        return Number.class;
    }
}
