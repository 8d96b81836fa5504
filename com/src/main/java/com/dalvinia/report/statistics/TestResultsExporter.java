/*
 * Writes a load test result to a file as plain text: first the test summary metric set, then, for
 * each profile entry, a titled block of its metrics followed by a block for each of its page steps
 * and, for page steps that are pages, a block for each transaction. Each block builds a
 * CustomMetricSetTabularModel from a definition, the metric set found by that definition's set id
 * and a default metric list, and passes it to a MetricSetExporter that writes to one shared
 * PrintWriter. The constructor only stores the result and destination; export() opens, writes and
 * closes the file in a single call.
 */
package com.dalvinia.report.statistics;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.CustomMetricSetTabularModel;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.PageMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.PageStepMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TestSummaryMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.TransactionMetricSetDefinition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

public class TestResultsExporter {
    /**
     * Constructor
     */
    public TestResultsExporter(LoadtestResult result, File file) {
        _result = result;
        _export_destination = file;
    }
    
    
    /**
     * export test results
     * @throws IOException
     */
    public void export() throws IOException {
        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            // Opening the stream replaces any existing content of the destination file; if it
            // cannot be opened, the IOException reaches the catch below.
            fos = new FileOutputStream(_export_destination);
            pw = new PrintWriter(fos);
            // export test summary results
            TestSummaryMetricDefinition test_summary = _result.getDefinition().getTestSummaryDefinition();
            // The summary uses the summary metric list, profile entries and page steps use the
            // page metric list, and transactions use the transaction metric list.
            CustomMetricSetTabularModel model = new CustomMetricSetTabularModel(
                test_summary, 
                _result.getMetricSetMap().getSet(test_summary.getSetId()),
                PredefinedMetricDefinition.DEFAULT_SUMMARY_METRICS);  
            MetricSetExporter exporter= new MetricSetExporter(model);
            // Output stays buffered in the PrintWriter until close() in the finally block.
            exporter.export(pw);
            // export profile entries results
            int i=0;
            for (ProfileEntryMetricSetDefinition def1 : test_summary.getProfileEntryDefinitions()) {
                // print profile entry name
                pw.print("\nTestcase: ");
                // The counter starts at 0 and is printed one-based, so the second profile entry is
                // shown as its name followed by " (2)".
                pw.print(def1.getName()+" ("+(i+1)+")");
                pw.print("\n");
                // print profile entry metric values
                model = new CustomMetricSetTabularModel(
                    def1, 
                    _result.getMetricSetMap().getSet(def1.getSetId()),
                    PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);  
                exporter = new MetricSetExporter(model);
                exporter.export(pw);
                // export page step results
                for (PageStepMetricSetDefinition def2 : def1.getPageStepMetricDefinitions()) {
                    // print page step name
                    pw.print("\nPage: ");
                    pw.print(def2.getName());
                    pw.print("\n");
                    // print page step results
                    model = new CustomMetricSetTabularModel(
                        def2, 
                        _result.getMetricSetMap().getSet(def2.getSetId()),
                        PredefinedMetricDefinition.DEFAULT_PAGE_METRICS);  
                    exporter = new MetricSetExporter(model);
                    exporter.export(pw);
                    // Only page steps that are PageMetricSetDefinition carry transaction
                    // definitions; other page steps get just their own block.
                    if (def2 instanceof PageMetricSetDefinition) {
                        for (TransactionMetricSetDefinition def3 : ((PageMetricSetDefinition)def2).getTransactionDefinitions()) {
                            // print transaction name
                            pw.print("\nTransaction: ");
                            pw.print(def3.getName());
                            pw.print("\n"); 
                            // print transaction results
                            model = new CustomMetricSetTabularModel(
                                def3, 
                                _result.getMetricSetMap().getSet(def3.getSetId()),
                                PredefinedMetricDefinition.DEFAULT_TXN_METRICS);  
                            exporter = new MetricSetExporter(model);
                            exporter.export(pw);
                        }
                    }
                } // page step
                // The increment sits at the end of the loop body so the printed number matches the
                // entry's position.
                i++;
            } // profile entry            
        } catch (IOException ioe) {
            // An IOException here is logged and rethrown, so a caller sees a failed export;
            // exceptions from close() below still propagate.
            Debug.log.out("TestResultsExporter.export()",ioe);            
            throw ioe;
        } 
        finally {
            // The writer is closed first so its buffered text is flushed into the stream; the
            // separate fos check covers the case where the stream opened but the writer was never
            // assigned.
            if (pw != null) {
                pw.close();
            }
            if (fos != null) {
                fos.close();
            }
        }
    }
    
    // data members
    private LoadtestResult _result;
    private File _export_destination;
}
