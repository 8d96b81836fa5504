/*
 * Turns a performance-analysis result into text or markup for the given rendering context. Plain
 * and CSV contexts get a localized passed, failed or not-evaluated word, and CSV output also goes
 * through the default string rendering. Report contexts get an image tag linking to the matching
 * status icon in the report. A status outside those three goes to renderError in plain and CSV but
 * yields null in a report.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.PerformanceAnalysisResult.Status;
import com.dalvinia.datamodel.metrics.renderers.CsvContext;
import com.dalvinia.datamodel.metrics.renderers.PlainContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.builder.CompoundReport;

public class PerformanceAnalysisResultRenderer extends MetricRenderer {

    protected String performTypesafeRender(Object metric,
        MetricRenderingContext context) {

        PerformanceAnalysisResult stats = (PerformanceAnalysisResult) metric;
        if (context instanceof PlainContext
            || context instanceof CsvContext) {
            String status;
            if (stats.getStatus() == Status.PASSED) {
                status = TextFactory.getText("passed");
            } else if (stats.getStatus() == Status.FAILED) {
                status = TextFactory.getText("failed");
            } else if (stats.getStatus() == Status.NOT_EVALUATED) {
                    status = TextFactory.getText("not_evaluated");
            } else {
                return renderError(metric, context);
            }
            // The CSV check comes after the status word is chosen, so both contexts share the same
            // wording and only CSV gets the default string formatting.
            if (context instanceof CsvContext) {
                return renderDefaultString(status, context);
            }
            return status;

        } else if (context instanceof ReportContext) {
            CompoundReport report = ((ReportContext) context).getReport();

            if (stats.getStatus() == Status.PASSED) {
                return "<IMG SRC=\"" + report.getFileLink("pass.gif")
                    + "\"/>";
            } else if (stats.getStatus() == Status.FAILED) {
                return "<IMG SRC=\"" + report.getFileLink("fail.gif")
                    + "\"/>";
            } else if (stats.getStatus() == Status.NOT_EVALUATED) {
                return "<IMG SRC=\"" + report.getFileLink("question.png")
                        + "\"/>";
            }
        }

        // This is reached for contexts other than the three handled and for a report whose status
        // is not recognized.
        return null;
    }

    protected Class getRequiredMetricType() {
        return PerformanceAnalysisResult.class;
    }

    public int getMinimumWidth() {
        return 3;
    }

    /**
     * The renderer has no fields of its own, so this single instance can serve every caller.
     */
    public static final PerformanceAnalysisResultRenderer INSTANCE = new PerformanceAnalysisResultRenderer();

}
