/*
 * Stateless marker context for plain text output; renderers detect it with instanceof.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;

public class PlainContext extends MetricRenderingContext {
    public static final PlainContext INSTANCE = new PlainContext();
}
