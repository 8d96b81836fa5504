package com.dalvinia.report.builder;

/**
 * A section that just displays its name and title and whatever else
 * is provided
 */
public class SimpleSection extends ReportSection
{
  public SimpleSection(ReportSection parent, String name, String title,
      String heading, String description)
  {
    super(parent, name);
    _title = title;
    _heading = heading;
    _description = description;
  }

  /**
   * @see com.dalvinia.report.builder.ReportSection#getTitle()
   */
  @Override
  public String getTitle()
  {
    return _title;
  }

  /**
   * @see com.dalvinia.report.builder.ReportSection#getDescription()
   */
  @Override
  public String getDescription()
  {
    return _description;
  }

  /**
   * Return the heading, or if it's null, the title
   */
  public String getHeading()
  {
    // A null heading falls back to the title, which may also be null.
    if (_heading == null)
      return _title;
    else
      return _heading;
  }

  /**
   * @see com.dalvinia.report.builder.ReportSection#getTemplateName()
   */
  @Override
  protected String getTemplateName()
  {
    // Always has content, because the template name is never null.
    return "SimpleSection.html";
  }

  private String _title;
  private String _heading;
  private String _description;
}
