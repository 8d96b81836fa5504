package com.dalvinia.datamodel.metrics;

/**
 * Base class for the context in which metric values are rendered,
 * e.g. within reports or CSV export files.
 */
public abstract class MetricRenderingContext
{
}
