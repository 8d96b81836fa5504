/*
 * Exports a tabular data provider as a CSV report resource. Metric set models go through the
 * metric set exporter; any other provider goes through the general CSV stats exporter.
 */
package com.dalvinia.report.builder;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.CsvStatsExporter;
import com.dalvinia.datamodel.TabularDataProvider;
import com.dalvinia.datamodel.metrics.MetricSetExporter;
import com.dalvinia.datamodel.metrics.MetricSetTabularModel;
import com.dalvinia.report.Report2;

import java.io.OutputStream;

public class ExportResource extends ReportResource {

 public ExportResource(Report2 report, String name,
   TabularDataProvider provider) {
  super(report,name);
  _provider = provider;
 }

 public String getMimeType() {
  return "text/csv";
 }

 /**
  * Chooses the exporter by the provider's runtime type, checking the more specific metric set
  * model first.
  */
 public void writeContent(OutputStream out) throws Exception {
  
  if (_provider instanceof MetricSetTabularModel) {
   new MetricSetExporter((MetricSetTabularModel)_provider).export(out);
  } else {
   new CsvStatsExporter(_provider).export(out);
  }
 }

 private TabularDataProvider _provider;

 /**
  * Two export resources are equal only when they wrap the very same provider instance.
  */
 public boolean equals(Object o) {
  if (o instanceof ExportResource) {
   if (((ExportResource)o)._provider == _provider) {
    return true;
   }
  }
  return false;
 }

 public int hashCode() {
  // Logs a message with an exception for its stack trace, then falls back to the identity hash.
  Debug.log.out("Bad hash code implementation.",
    new UnsupportedOperationException());
  return System.identityHashCode(this);
 }
}
