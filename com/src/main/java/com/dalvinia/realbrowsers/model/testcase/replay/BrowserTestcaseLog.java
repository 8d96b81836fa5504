/*
 * Holds one replay log of a given type as raw bytes, converting text with the platform default
 * charset. Subclasses use the protected constructor, and the execution log keeps events and
 * overrides toString instead.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import java.io.Serializable;

public class BrowserTestcaseLog implements Serializable {
  public BrowserTestcaseLog(BrowserTestcaseReplayLogType type, String log) {
    _type = type;
    _content = log.getBytes();
  }

  protected BrowserTestcaseLog(BrowserTestcaseReplayLogType type) {
    _type = type;
  }

  @Override
  public String toString() {
    return new String(_content);
  }

  public BrowserTestcaseReplayLogType getType() {
    return _type;
  }

  protected byte[] _content;
  private BrowserTestcaseReplayLogType _type;
  private static final long serialVersionUID = -1188866363003340592L;
}
