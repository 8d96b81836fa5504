/*
 * Carries a report, a command and an optional parameter for a GUI action reached through a report
 * URL. createAction reads the command and parameter from request properties, and buildURL produces
 * the matching query string for the action path.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportManager;

import java.util.Properties;

public class GuiPassthroughAction {

  public GuiPassthroughAction(Report2 report, String command, String param) {
    _report = report;
    _command = command;
    _param = param;
  }

  public Report2 getReport() {
    return _report;
  }

  public String getCommand() {
    return _command;
  }

  public String getParam() {
    return _param;
  }
  public static final String ACTION_PATH = "action";
  public static final String COMMAND_HELP = "help";
  private static final String COMMAND_PARAM = "command";
  private static final String PARAM_PARAM = "param";
  private Report2 _report;
  private String _command;
  private String _param;

  /**
   * Missing properties yield null command or parameter; no validation is done here.
   */
  public static GuiPassthroughAction createAction(Report2 report, Properties params) {

    String command = params.getProperty(COMMAND_PARAM);
    String param = params.getProperty(PARAM_PARAM);
    return new GuiPassthroughAction(report, command, param);
  }

  /**
   * Builds a URL of the form <base>action?reportId&command=x&param=y. The report and param parts
   * are optional. The values are appended without URL encoding.
   */
  protected static String buildURL(Report2 report, String command,
    String param) {
    // For report id 3, command "help" and no param, the result is the base URL followed by
    // "action?", the report id parameter name, "=3&command=help".
    StringBuffer sb = new StringBuffer();

    sb.append(ReportManager.getBaseURL());

    sb.append(ACTION_PATH);
    sb.append("?");

    if (report != null) {
      sb.append(ReportManager.REPORT_ID_PARAM);
      sb.append("=");
      sb.append(report.getId());
      sb.append("&");
    }

    sb.append(COMMAND_PARAM);
    sb.append("=");
    sb.append(command);

    if (param != null) {

      sb.append("&");
      sb.append(PARAM_PARAM);
      sb.append("=");
      sb.append(param);
    }

    return sb.toString();
  }
}
