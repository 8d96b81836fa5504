/*
 * Finer kinds of step event; each name completes a display text key.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

public enum BrowserTestcaseStepEventType {
  Start,
  Finish,
  ContinueOnLocatorFailure,
  Screenshot,
  ScreenshotFailed,
  DatasourceResolved
}
