/*
 * Testcase event categories; each name completes a display text key, and every step-level event
 * uses StepEvent.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

public enum BrowserTestcaseEventType {
  StepEvent,
  StartReplay,
  StartTestcase,
  FinishTestcase,
  StartBrowser,
  CloseBrowser,
  BrowserStartupFailed,
  BrowserReady,
  VirtualUserFailed,
  UserDefined,
  ElementStale
}
