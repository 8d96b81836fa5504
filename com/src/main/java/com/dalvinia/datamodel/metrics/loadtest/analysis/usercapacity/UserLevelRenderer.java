/*
 * Turns a UserLevel metric into text for the context it is shown in. Plain and report contexts get
 * numbers formatted through NumberUtil, CSV gets raw numbers wrapped in double quotes, and any
 * other context gets null. A level is shown either as one user count or as a minimum-maximum
 * range, depending on isRange(). One shared INSTANCE is provided, and the renderer has no fields.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.aldelix.util.NumberUtil;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;

public class UserLevelRenderer extends MetricRenderer
{
    public static final UserLevelRenderer INSTANCE = new UserLevelRenderer();

    protected String performTypesafeRender(
        Object metric, MetricRenderingContext context
        )
    {
        UserLevel level = (UserLevel)metric;

        if (context instanceof PlainContext || context instanceof ReportContext)
        {
            if (level.isRange())
            {
                return NumberUtil.formatInteger(level.getMinimum()) + "-" +
                       NumberUtil.formatInteger((level.getMaximum()));
            }
            else
            {
                return NumberUtil.formatInteger(level.getValue());
            }
        }
        else if (context instanceof CsvContext)
        {
            String level_str;
            if (level.isRange())
            {
                // For a range of 10 to 20 this yields 10-20, and the quotes added below keep it as
                // one CSV text field.
                level_str = level.getMinimum() + "-" + level.getMaximum();
            }
            else
            {
                level_str = level.getValue().toString();
            }

            //Note: surround with quotes.
            return "\"" + level_str + "\"";
        }
        else
        {
            return null;
        }
    }

    protected Class getRequiredMetricType()
    {
        return UserLevel.class;
    }
}
