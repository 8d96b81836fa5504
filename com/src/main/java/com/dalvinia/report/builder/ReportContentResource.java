/*
 * Wraps a report section as an HTML resource that the resource manager registers and the exporters
 * write out. writeContent renders the section into the caller's stream as UTF-8, and equality
 * follows the wrapped section, so registering a second wrapper for an already registered section
 * returns the existing ID.
 */
package com.dalvinia.report.builder;

import com.dalvinia.report.Report2;
import com.dalvinia.util.Utils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * This report resource wraps a report section
 */
public class ReportContentResource extends ReportResource
{
  public ReportContentResource(Report2 report, ReportSection section, 
      String name)
  {
    super(report, name);
    _section = section;
  }

  /**
   * @see com.dalvinia.report.ReportDispatchResult#getMimeType()
   */
  @Override
  public String getMimeType()
  {
    return "text/html";
  }

  /**
   * @see com.dalvinia.report.ReportDispatchResult#getContentType()
   */
  @Override
  public String getContentType()
  {
    return getMimeType() + "; charset=UTF-8";
  }

  /**
   * @see com.dalvinia.report.ReportDispatchResult#writeContent(java.io.OutputStream)
   */
  @Override
  public void writeContent(OutputStream os) throws Exception
  {
    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
    BufferedWriter bw = new BufferedWriter(osw, 1024);
    
    // The U+FEFF byte-order mark goes first so readers detect UTF-8.
    bw.write('\ufeff');
    // A null provider makes the section use its own cached one; true lets header and footer render
    // around it when that provider enables them.
    _section.render(null, bw, new Paginator(), true);

    // Flushed but not closed, since the archive exporter keeps writing later entries to the same
    // stream.
    bw.flush();
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof ReportContentResource)) return false;

    ReportContentResource other = (ReportContentResource) o;
    return Utils.equal(_section, other._section);
  }
  
  @Override
  public int hashCode()
  {
    return _section.hashCode() + 9463781;
  }
  
  public ReportSection getSection()
  {
    return _section;
  }
  
  
  
  private ReportSection _section;
}
