/*
 * Kinds of replay log; a replay maps each kind to at most one log.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

public enum BrowserTestcaseReplayLogType {
  Browser,
  WebDriver,
  VUDiagnostic,
  Testcase
}
