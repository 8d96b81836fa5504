/*
 * Callback interface that receives a testcase event once it has been added.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

public interface BrowserTestcaseExecutionListener {
  public void eventAdded(BrowserTestcaseEvent evt);
}
