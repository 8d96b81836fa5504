/*
 * Formats numeric percentages. CSV output goes through the shared decimal renderers. Other
 * contexts use the NumberUtil percent formatters, chosen by the two-decimal flag and the value's
 * type.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class PercentRenderer extends MetricRenderer {
    public PercentRenderer(boolean show_2_digit) {
        _show_2_decimal = show_2_digit;
    }
    
    public PercentRenderer() {
        
    }
    
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof CsvContext) {
            if (_show_2_decimal && (value_in instanceof Float || value_in instanceof Double)) {
                // In two-decimal mode, a Float or Double is printed as it is to 4 places. Any
                // other value is divided by 100 and printed to 2 places, e.g. the integer 85
                // becomes 0.85f before formatting.
                return DecimalRenderer.INSTANCE_4PLACES.render(value_in, context_in);
            }
            return DecimalRenderer.INSTANCE_2PLACES.render(((Number)value_in).floatValue() / 100, context_in);
        }
        else {
            if (_show_2_decimal) {
                return NumberUtil.formatFractionAsPercent2DecimalDigit(((Number)value_in).floatValue());
            }
            else {
                // Without two decimals, a Float goes to the fraction formatter, while any other
                // number, a Double included, is truncated to int for the integer formatter.
                if (value_in instanceof Float) {
                    return NumberUtil.formatFractionAsPercent(((Number)value_in).floatValue());
                }
                return NumberUtil.formatIntegerAsPercent(((Number)value_in).intValue());
            }
        }
    }

    @Override
    protected Class getRequiredMetricType() {
        return Number.class;
    }
    
    private boolean _show_2_decimal = false;
    
    public static final PercentRenderer INSTANCE = new PercentRenderer(false);
    public static final PercentRenderer INSTANCE_2PLACES = new PercentRenderer(true);
}
