/*
 * Turns a Boolean into an HTML image tag for report contexts, using the image file for true or for
 * false. A missing file name yields a non-breaking space entity, and non-report contexts get null.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class BooleanImageTagRenderer extends MetricRenderer {
    private String _true_image;
    private String _false_image;
    
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof ReportContext) {
            // Auto-unboxing: a null value throws NullPointerException here.
            if ((Boolean)value_in) {
                if (_true_image == null) {
                    return "&nbsp;";
                }
                return "<IMG SRC=\"" + _true_image + "\"/>";  
            }
            if (_false_image == null) {
                return "&nbsp;";
            }
            return "<IMG SRC=\"" + _false_image + "\"/>";
        }
        return null;
    }

    @Override
    protected Class getRequiredMetricType() {
        return Boolean.class;
    }
    
    @Override
    public int getMinimumWidth() {
        // Three is a fixed floor, whatever the image or value.
        return 3;
    }
    
    public BooleanImageTagRenderer(String true_filename, String false_filename) {
        _true_image = true_filename;
        _false_image = false_filename;
    }
    
    /**
     * Shows nothing for true and an image only for failure; the pass/fail instance shows an image
     * for both outcomes.
     */
    public static final BooleanImageTagRenderer INSTANCE_BLANK_FAIL = new BooleanImageTagRenderer(null, "goalfail.gif");
    public static final BooleanImageTagRenderer INSTANCE_PASS_FAIL = new BooleanImageTagRenderer("pass.gif", "fail.gif");
}
