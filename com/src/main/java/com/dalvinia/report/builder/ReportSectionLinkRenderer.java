/*
 * Turns a ReportSectionLinkMetric into an HTML anchor to a report section, through the single
 * shared INSTANCE. The section is taken from the metric directly when it is one, otherwise looked
 * up by key in the report's index. The anchor text is the metric's own text if set, else the
 * section's link text, HTML-escaped either way. Outside a ReportContext only the metric's link
 * text is returned, with no markup.
 */
package com.dalvinia.report.builder;

import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricRenderingContext;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.util.StringUtils;

/**
 * Renders links to the sections in a report
 */
public class ReportSectionLinkRenderer extends MetricRenderer
{
  public static final ReportSectionLinkRenderer INSTANCE =
    new ReportSectionLinkRenderer();

  /**
   * @see com.dalvinia.datamodel.metrics.MetricRenderer#performTypesafeRender(java.lang.Object, com.dalvinia.datamodel.metrics.MetricRenderingContext)
   */
  @Override
  protected String performTypesafeRender(Object value,
      MetricRenderingContext context)
  {
    ReportSectionLinkMetric rslm = (ReportSectionLinkMetric) value;
    if (context instanceof ReportContext)
    {
      CompoundReport report = ((ReportContext) context).getReport();
      StringBuffer result = new StringBuffer();
      result.append("<a href=\"");
      ReportSection section;
      if (rslm._section_key instanceof ReportSection)
        section = (ReportSection) rslm._section_key;
      else
        section = report.getIndex().getSection(rslm._section_key);
      // Both are null here, so the value returned is null.
      if (section == null && rslm._link_text == null)
      {
        // Without a section or link text there is nothing to link, only the plain text.
        return rslm._link_text;
      }
      
      result.append(report.getUrl(section));
      result.append("\">");
      // With no text in the metric, the section supplies it, by default its title through
      // getSectionLinkText.
      if (rslm._link_text == null)
      {
        result.append(StringUtils.escapeForHTML(section.getSectionLinkText()));
      }
      else
      {
        result.append(StringUtils.escapeForHTML(rslm._link_text));
      }
      result.append("</a>");
      return result.toString();
    }
    else
    {
      // This may be null when the metric was built with only a section key.
      return rslm._link_text;
    }
  }

  /**
   * @see com.dalvinia.datamodel.metrics.MetricRenderer#getRequiredMetricType()
   */
  @Override
  protected Class getRequiredMetricType()
  {
    return ReportSectionLinkMetric.class;
  }

}
