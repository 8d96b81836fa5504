/*
 * Top of the section tree: getRootSection returns this object, ending the parent walk other
 * sections use to reach the report. It also holds the optional header and footer sections that
 * render places around content.
 */
package com.dalvinia.report.builder;

import com.aldelix.util.TextFactory;

/**
 * This is the the root of the report object structure.
 */
public class RootSection extends CompoundSection
{
  /**
   * Initialize the root section and register the main section resource
   */
  public RootSection(CompoundReport report)
  {
    // While the base constructor runs, _report is still null, so the base sets the ID to NAME and
    // skips registration; registration happens below once the report is set.
    super(null, NAME);
    _report = report;
    ReportContentResource resource = new ReportContentResource(_report, this,
        getRootSection().getId());
    
    _report.getResourceManager().registerResource(resource);
    // The manager's key can differ from NAME, so the ID is read back from the resource.
    _id = resource.getId();
  }
  
  public String getTitle()
  {
    return TextFactory.getText("Master");
  }
  
  public RootSection getRootSection()
  {
    return this;
  }
  
  public CompoundReport getReport()
  {
    return _report;
  }
  
  public boolean isShownInParent()
  {
    return true;
  }
  
  public void setShowInParent(boolean show_in_parent)
  {
    // The argument is ignored; the root always stays shown.
    super.setShowInParent(true);
  }
  
  public boolean isNavigable()
  {
    return true;
  }
  
  public boolean isExpandedByDefault()
  {
    return true;
  }
  
  public void setHeader(ReportSection header)
  {
    _header = header;
  }
  
  public ReportSection getHeader()
  {
    return _header;
  }
  
  public void setFooter(ReportSection footer)
  {
    _footer = footer;
  }
  
  public ReportSection getFooter()
  {
    return _footer;
  }
  
  private CompoundReport _report;
  private ReportSection _header;
  private ReportSection _footer;
  
  public static String NAME = "Master";
}
