package com.dalvinia.report.builder;

/**
 * Section key and optional link text for a link to a report section
 */
public class ReportSectionLinkMetric
{
  public ReportSectionLinkMetric(Object section_key,
      String link_text)
  {
    _section_key = section_key;
    _link_text = link_text;
  }
  
  public ReportSectionLinkMetric(Object section_key)
  {
    _section_key = section_key;
    _link_text = null;
  }
  
  public Object _section_key;
  public String _link_text;
}
