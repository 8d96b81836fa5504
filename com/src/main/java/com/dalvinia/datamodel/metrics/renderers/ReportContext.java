/*
 * Context for HTML report output that carries the report being built and whether the output is
 * placed in a table.
 */
package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.report.builder.CompoundReport;

public class ReportContext extends MetricRenderingContext {
    private CompoundReport _report;
    private boolean _in_table = true; //is it possible to not be in a table anymore??

    public ReportContext(CompoundReport report_in) {
        _report = report_in;
    }
    
    /**
     * Keeps the original's report but sets the table flag explicitly; the single-argument
     * constructor leaves that flag true.
     */
    public ReportContext(ReportContext orig_in, boolean in_table_in) {
        _report = orig_in.getReport();
        _in_table = in_table_in;
    }
    
    public CompoundReport getReport() {
        return _report;
    }
    
    public boolean isInTable() {
        return _in_table;
    }
}
