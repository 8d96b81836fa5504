/*
 * Non-navigable section that renders the Footer.ftl template and is always shown in its parent.
 */
package com.dalvinia.report.builder;

public class FooterSection extends ReportSection {

  public FooterSection(ReportSection parent) {
    super(parent, NAME);
  }

  @Override
  protected String getTemplateName() {
    return "Footer.ftl";
  }

  @Override
  public boolean isNavigable() {
    return false;
  }

  /**
   * Fixed to true, so visibility changes have no effect on the footer.
   */
  @Override
  public boolean isShownInParent() {
    return true;
  }
  public static final String NAME = "footer";
}
