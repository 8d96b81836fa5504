/*
 * Renders a color string as an HTML font element around a bullet entity, for report contexts only;
 * others get null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class ColorDotRenderer extends MetricRenderer {
    public static final ColorDotRenderer INSTANCE = new ColorDotRenderer();
    
    public ColorDotRenderer() {
        
    }

    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof ReportContext) {
            StringBuffer buff = new StringBuffer();
            buff.append("<font color=\"");
            // The value's text goes into the color attribute as it is, e.g. "red" yields <font
            // color="red">&#149;</font>.
            buff.append(value_in.toString());
            buff.append("\">&#149;</font>");
            return buff.toString();
        }
        return null;
    }

    @Override
    protected Class getRequiredMetricType() {
        return String.class;
    }
}
