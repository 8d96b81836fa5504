/*
 * Renders every duration held by a DurationDetailMetric as one list. CSV output is a quoted,
 * bracketed list of the raw values joined by commas. Other contexts get duration strings formatted
 * with the inherited format code and joined by comma and space. E.g. durations 5 and 12 give
 * "[5,12]", with the quotes, in CSV.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.aldelix.util.DateUtil;
import com.dalvinia.datamodel.metrics.DurationDetailMetric;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class DurationDetailRenderer extends DurationRenderer {
    public DurationDetailRenderer(int format_in) {
        super(format_in);
    }
    
    @Override
    protected String performTypesafeRender(Object value_in, MetricRenderingContext context_in) {
        boolean csv = false;
        if (context_in instanceof CsvContext) {
            csv = true;
        }
        StringBuffer buff = new StringBuffer();
        // With no details, CSV still gets the quoted empty brackets, while other contexts get an
        // empty string.
        if (csv) {
           buff.append("\"[");
        }
        DurationDetailMetric metric = (DurationDetailMetric)value_in;
        // Counts the entries already written, only to decide whether a separator goes before the
        // next one.
        int loop_count = 0 ;
        for(int loop = 0; loop < metric.getNumberDetails(); loop++) {
            if (loop_count > 0) {
                if (csv) {
                    buff.append(",");
                }
                else {
                    buff.append(", ");
                }
            }
            if (csv) {
               buff.append(metric.getDuration(loop)); 
            }
            else {
                buff.append(DateUtil.toDurationString(metric.getDuration(loop), _format));
            }
            loop_count++;
        }
        if (csv) {
           buff.append("]\"");
        }
        return buff.toString();
    }
    
    @Override
    protected Class getRequiredMetricType() {
        return DurationDetailMetric.class;
    }
    
    public static final DurationDetailRenderer INSTANCE = new DurationDetailRenderer(2);
}
