package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Superclass for anything that can be seen via link as a result
 * of a report render operation.
 */
public abstract class ReportResource extends ReportDispatchResult
{
  /**
   * The ID stays null until the resource manager registers the resource.
   */
  public ReportResource(Report2 report, String name)
  {
    _report = report;
    _name = name;
  }
  
  /**
   * Get the resource ID. You won't know this until it has been registered
   * with the resource manager.
   */
  public String getId()
  {
    // Null before registration.
    return _id;
  }
  
  /**
   * Set the resource ID. Most resource IDs are assigned by the report
   * resource manager.
   */
  public void setId(String id)
  {
    _id = id;
  }
  
  /**
   * Get a human-readable name for this resource (for informational purposes
   * only).
   */
  @Override
  public String getName()
  {
    return _name;
  }

  /**
   * Get a fully-qualified URL for this resource.
   */
  public String getFullUrl()
  {
    // Example result: base URL + "resource/" + "Master_x.html?" + report parameter = report ID.
    // The exact text depends on ReportManager.
    StringBuilder sb = new StringBuilder();
    sb.append(ReportManager.getBaseURL());
    sb.append(RESOURCE_PATH);
    sb.append('/');
    addIdParams(sb);
    return sb.toString();
  }

  /**
   * Add in the params that identify this resource
   */
  private void addIdParams(StringBuilder sb)
  {
    // getId() is called here, so this must run after registration or the URL will contain "null".
    sb.append(getId());
    sb.append('?');
    sb.append(ReportManager.REPORT_ID_PARAM);
    sb.append('=');
    sb.append(_report.getId());
  }

  /**
   * A partial URL for this resource, use when emitting relative paths
   * is appropriate.
   */
  public String getUrl()
  {
    StringBuilder sb = new StringBuilder(64);
    addIdParams(sb);
    return sb.toString();
  }

  /**
   * Get the report this is associated with
   */
  public Report2 getReport()
  {
    return _report;
  }
  
  /**
   * Subclasses must define equality, because the resource manager uses it to reuse an existing ID
   * for an equal resource.
   */
  @Override
  public abstract boolean equals(Object o);
  
  @Override
  public abstract int hashCode();
  
  public void writeContent(File dest) throws Exception
  {
    // The file is created or truncated, and it is closed even if writing fails.
    FileOutputStream fos = new FileOutputStream(dest);
    try
    {
      writeContent(fos);
    }
    finally
    {
      fos.close();
    }
  }

//================= Instance Variables ====================  
  
  private String _id;
  private String _name;
  
  private Report2 _report;

  public static final String RESOURCE_PATH = "resource";
}
