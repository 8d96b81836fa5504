package com.dalvinia.report;

import com.dalvinia.report.builder.GuiPassthroughAction;

/**
 * Receives the actions a report's links ask the application to perform (e.g. show help), which
 * the ReportManager gets as "action" requests.
 */
public interface ReportGuiEventListener
{
    /**
     * Called synchronously by ReportManager.service, which then answers with an empty page.
     */
    void actionRequested(GuiPassthroughAction action);
}
