/*
 * Renders an ErrorModel as its elapsed time followed by a repeat count: plain text for plain and
 * CSV contexts, HTML for report contexts, and null for any other context.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.DateUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.loadtest.ErrorModel;

public class ErrorTimeRepeatRenderer extends MetricRenderer
{
    protected String performTypesafeRender(Object metric_value, MetricRenderingContext rtx)
    {
        ErrorModel error = (ErrorModel)metric_value;

        if (rtx instanceof PlainContext || rtx instanceof CsvContext )
        {
            String elapsed_time = DateUtil.toElapsedTimeString(error.getTime(), 1);
            final int count = error.getCount();
            // The count includes the first occurrence, so repeats shown are count-1: count 3 gives
            // "(2 times)" with the localized word, count 1 gives "(0 times)", and a count of 0 or
            // less adds nothing.
            if (count>0)
            {
                elapsed_time += " (" + (count-1) + " " + TextFactory.getText("times") + ")";
            }

            return elapsed_time;
        }

        else if ( rtx instanceof ReportContext )
        {
            String elapsed_time = DateUtil.toElapsedTimeString(error.getTime(), 1);
            final int count = error.getCount();
            if (count>0)
            {
                // Same text as the plain branch, but with an HTML line break before the count and
                // a non-breaking space inside it.
                elapsed_time += "<BR>(" + (count-1) + "&nbsp;" + TextFactory.getText("times") + ")";
            }
            return elapsed_time;
        }

        // Reached for contexts that are neither plain, CSV nor report.
        return null;
    }

    protected Class getRequiredMetricType()
    {
        return ErrorModel.class;
    }

    /**
     * Shared instance that callers use instead of creating new renderers.
     */
    public static ErrorTimeRepeatRenderer INSTANCE = new ErrorTimeRepeatRenderer();
}
