/*
 * Serves a chart as a PNG report resource, drawn either from a JFreeChart given directly or from a
 * WpiChart that builds one on demand. Both write paths get the chart through getChart and size the
 * image with the owning report's default chart size, so changing that size before writing changes
 * the output dimensions. Equality compares only the WpiChart reference.
 */
package com.dalvinia.report.builder;

import com.aldelix.util.Debug;
import com.dalvinia.chart.WpiChart;
import com.dalvinia.report.Report2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

public class ChartResource extends ReportResource {

 public ChartResource(Report2 report, String name, WpiChart chart) {
  super(report,name);
  _chart = chart;
 }
 
 public ChartResource(Report2 report, String name, JFreeChart chart) {
  super(report,name);
  _jfree_chart = chart;
 }
 
 public String getMimeType() {
  return "image/png";
 }
 
 /**
  * Writes nothing when getChart yields null, so the stream may end up empty.
  */
 public void writeContent(OutputStream outputStream) throws Exception {
  JFreeChart chart = getChart();

  if (chart == null) {
   return;
  }
  Dimension d = getReport().getDefaultChartSize();
  ChartUtilities.writeChartAsPNG(outputStream,chart,d.width,d.height);
 }

 public void writeContent(File f) throws IOException {
  JFreeChart chart = getChart();
  
  if (chart == null) {
   return;
  }
  
  Dimension d = getReport().getDefaultChartSize();
  
  // Renders into an RGB image with no chart rendering info, then encodes it as PNG into the file.
  BufferedImage bi =
   chart.createBufferedImage(d.width,d.height,
     BufferedImage.TYPE_INT_RGB,null);
  
  ImageIO.write(bi,"png",f);
 }
 
 /**
  * A directly supplied JFreeChart wins; otherwise the WpiChart builds a new chart with a white
  * background on every call.
  */
 private JFreeChart getChart() {
  JFreeChart chart = _jfree_chart;
  if (chart == null) {
   chart = _chart.createChart(Color.white);
  }
  return chart;
 }
 
 private WpiChart _chart;
 private JFreeChart _jfree_chart;

 public boolean equals(Object o) {
  if (o instanceof ChartResource) {
   if (((ChartResource)o)._chart == _chart) {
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
