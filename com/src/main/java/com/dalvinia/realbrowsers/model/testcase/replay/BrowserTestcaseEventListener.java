/*
 * Callback for delivering one testcase event; the execution log implements it.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

public interface BrowserTestcaseEventListener {
  void eventReceived(BrowserTestcaseEvent evt);
}
