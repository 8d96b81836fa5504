/*
 * Non-navigable section that renders the Header.ftl template and is always shown in its parent.
 */
package com.dalvinia.report.builder;

public class HeaderSection extends ReportSection {

  public HeaderSection(ReportSection parent) {
    super(parent, NAME);
  }

  @Override
  protected String getTemplateName() {
    return "Header.ftl";
  }

  @Override
  public boolean isNavigable() {
    return false;
  }

  /**
   * Fixed to true, so visibility changes have no effect on the header.
   */
  @Override
  public boolean isShownInParent() {
    return true;
  }
  public static final String NAME = "header";
}
