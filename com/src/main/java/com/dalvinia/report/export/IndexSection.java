/*
 * Defines the report's entry page section, rendered from export/index.html, kept out of navigation
 * and drawn without header or footer. When its data provider is set up, it receives the report
 * name and the default section's id so the page can open that section first.
 */
package com.dalvinia.report.export;

import com.dalvinia.report.builder.ReportSection;
import com.dalvinia.report.provider.ReportSectionDataProvider;

public class IndexSection extends ReportSection {
  public IndexSection(ReportSection parent) {
    super(parent, ID);
  }

  protected String getTemplateName() {
    return "export/index.html";
  }

  public boolean isNavigable() {
    return false;
  }


  protected void initializeDataProvider(ReportSectionDataProvider provider) {
    super.initializeDataProvider(provider);
    // The default section is read from the report at provider setup time, so it must already be
    // resolvable here.
    provider.addString("index.report_name", getReport().getName());
    provider.addString("index.default_section_id", 
        getReport().getDefaultSection().getId());
    provider.setHeaderFooterRenderingEnabled(false);
  }
  
  private static final String ID = "index";
}
