/*
 * Formats numeric transfer rates as text for plain and report contexts and returns null for any
 * other. A value is read as bits per second by default, or as bytes per second when the bytes flag
 * is set, and byte values can be converted to bits. The shared byte instance takes that conversion
 * choice from system properties.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class BandwidthRenderer extends MetricRenderer {
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        if (context_in instanceof PlainContext || context_in instanceof ReportContext) {
            // Plain text joins number and unit with a non-breaking space character; report output
            // is HTML, so it uses the entity instead.
            String units_separator = "\u00A0"; //plain is nbsp
            if (context_in instanceof ReportContext) {
                units_separator = "&nbsp;";
            }
            if (_bytes) {
                if (_convert_to_bits) {
                    // The byte value is truncated to long and then multiplied by 8, e.g. 1500.7
                    // bytes becomes 1500 and then 12000 bits.
                    return NumberUtil.formatBitsTransferSpeed(((Number)value_in).longValue() * 8, new StringBuffer(), units_separator).toString();
                }
                return NumberUtil.formatBytesTransferSpeed(((Number)value_in).floatValue(), new StringBuffer(), units_separator).toString();
            }
            return NumberUtil.formatBitsTransferSpeed(((Number)value_in).floatValue(), new StringBuffer(), units_separator).toString();
        }
        // CSV and any other context fall through to null.
        return null;
    }

    @Override
    public Class getRequiredMetricType() {
        return Number.class;
    }

    public BandwidthRenderer(boolean bytes_in, boolean convert_bits_in) {
        _bytes = bytes_in;
        _convert_to_bits = convert_bits_in;
    }
    
    public BandwidthRenderer(boolean bytes_in) {
        _bytes = bytes_in;
    }
    
    /**
     * Both flags stay false, so values are formatted as bits per second.
     */
    public BandwidthRenderer() {
        //this constructor makes this default to processing as BITS per SECOND
    }
    
    private boolean _bytes = false;
    private boolean _convert_to_bits = false;
    public static final BandwidthRenderer INSTANCE_BITS =  new BandwidthRenderer();
    /**
     * The conversion setting is read once, when this class is initialized, so later changes to the
     * property do not reach this instance.
     */
    public static final BandwidthRenderer INSTANCE_BYTES =  new BandwidthRenderer(true, SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled());
}
