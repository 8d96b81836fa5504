package com.dalvinia.report.builder;

import java.io.File;

/**
 * Information used to set up an exporter
 */
public class ReportExportConfig
{
  public ReportExportConfig(CompoundReport report)
  {
    _report = report;
  }
  
  /**
   * All fields are public and set directly by the caller before the export starts.
   */
  public CompoundReport _report;
  
  /**
   * A directory for file exports, or the archive file for zip exports.
   */
  public File _destination;
  
  public String _name;
  
  public boolean _zip = false;
}
