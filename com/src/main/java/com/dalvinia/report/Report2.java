package com.dalvinia.report;

import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.builder.ReportIndex;
import com.dalvinia.report.builder.ReportResourceManager;

import java.awt.Dimension;

/**
 * A report the ReportManager serves: its resources (pages, charts, files, exports), each reached
 * by a URL that names the report by its id.
 */
public interface Report2
{
    /** The id the ReportManager gave the report when it was registered. */
    int getId();

    /**
     * Called by ReportManager.register. The id must not change afterwards, because getReport and
     * the report's URLs find the report by it.
     */
    void setId(int id);

    String getName();

    ReportResourceManager getResourceManager();

    ReportIndex getIndex();

    /** The size charts are drawn in. */
    Dimension getDefaultChartSize();

    /** How metrics are formatted in the report. */
    ReportContext getMetricRenderingContext();

    /** @return who handles the report's links that act on the application (help, ...); null if none */
    ReportGuiEventListener getGuiEventListener();
}
