/*
 * Stateless marker context for CSV output; renderers detect it with instanceof.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class CsvContext extends MetricRenderingContext {
    public static final CsvContext INSTANCE = new CsvContext();

}
