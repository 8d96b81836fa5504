/*
 * Always-visible section that renders collected text messages with the message.ftl template, in
 * the order they were added.
 */
package com.dalvinia.report.builder;

import java.util.ArrayList;
import java.util.List;

public class MessageSection extends ReportSection {

  public MessageSection(ReportSection parent, String id) {
    super(parent, id);
  }

  @Override
  protected String getTemplateName() {
    return "message.ftl";
  }

  @Override
  public boolean isShownInParent() {
    return true;
  }

  /**
   * Ignores the requested value and always stores true, so the section cannot be hidden through
   * visibility updates.
   */
  @Override
  public void setShowInParent(boolean b) {
    super.setShowInParent(true);
  }

  public void addMessage(String msg) {
    _messages.add(msg);
  }

  public List<String> getMessages() {
    return _messages;
  }
  private ArrayList<String> _messages = new ArrayList<String>();
}
