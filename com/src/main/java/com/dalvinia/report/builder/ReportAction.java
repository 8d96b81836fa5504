/*
 * Shared helpers for report actions: resolving a report from request properties and starting a URL
 * that names a report id.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;

import java.util.Properties;

public abstract class ReportAction {

  /**
   * Any failure, such as a missing or non-numeric id or a lookup error, yields null rather than an
   * exception.
   */
  public static Report2 getReport(Properties params) {

    try {

      int id = Integer.parseInt(
              params.getProperty(ReportManager.REPORT_ID_PARAM));
      return ReportManager.getInstance().getReport(id);

    } catch (Exception e) {
      // missing or malformed report id: no report
    }

    return null;
  }

  protected static void buildURL(StringBuffer sb, Report2 report) {
    sb.append(ReportManager.getBaseURL());
    sb.append("?");
    sb.append(ReportManager.REPORT_ID_PARAM);
    sb.append("=");

    // With a null report the id parameter is written with an empty value.
    if (report != null) {
      sb.append(report.getId());
    }
  }
}
