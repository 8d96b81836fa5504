package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.trainer.playback.BaseVUListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores information about a single replay of a browser testcase: its logs, including the execution log of testcase events, and any errors recorded
 * by the virtual user. The playback system stores and returns replays via methods in the SteppedTestcase class.
 */
public class BrowserTestcaseReplay implements Serializable {

  /**
   * Every replay starts with an execution log under the Testcase type, which getTestcaseLog()
   * relies on.
   */
  public BrowserTestcaseReplay(SteppedBrowserVirtualUser vu) {
    BrowserTestcaseExecutionLog log = new BrowserTestcaseExecutionLog();
    _logs.put(BrowserTestcaseReplayLogType.Testcase, log);
    // Errors the user records after this point are collected in this replay through the listener.
    vu.addVUEventListener(new BaseVUListener() {
      @Override
      public void errorRecorded(Error error) {
        BrowserTestcaseReplay.this.addError(error);
      }
    });
  }

  public void addLog(BrowserTestcaseLog log) {
    // One log per type: adding a second log of the same type replaces the first.
    _logs.put(log.getType(), log);
  }

  public BrowserTestcaseLog getLog(BrowserTestcaseReplayLogType log_type) {
    return _logs.get(log_type);
  }

  public BrowserTestcaseExecutionLog getTestcaseLog() {
    // Cast holds as long as the Testcase entry is an execution log. addLog with a plain Testcase
    // log would break it.
    return (BrowserTestcaseExecutionLog) _logs.get(BrowserTestcaseReplayLogType.Testcase);
  }

  public List<Error> getErrors() {
    // Returns the live list, so callers see and can change this replay's errors.
    return _errors;
  }

  public void addError(Error error) {
    _errors.add(error);
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("\n------------------------------------------------------------------------------\n");

    // HashMap order, so the order of the logs in the output is not fixed.
    for (BrowserTestcaseLog log : _logs.values()) {
      builder.append(log.toString());
      builder.append("\n------------------------------------------------------------------------------\n");
    }

    return builder.toString();
  }

  /**
   * Deletes this replay's data from the repository. Currently only step screenshots are held in the repository.
   */
  public void deleteResources() {
    // remove the screenshots from the repositories
    BrowserTestcaseExecutionLog execution_log = (BrowserTestcaseExecutionLog) _logs.get(BrowserTestcaseReplayLogType.Testcase);
    for (BrowserTestcaseEvent e : execution_log.getEvents()) {
      if (e instanceof BrowserTestcaseStepScreenshotEvent) {
        BrowserTestcaseStepScreenshotEvent screenshot_event = (BrowserTestcaseStepScreenshotEvent) e;
        screenshot_event.deleteResources();
      }
    }
  }

  private Map<BrowserTestcaseReplayLogType, BrowserTestcaseLog> _logs = new HashMap<BrowserTestcaseReplayLogType, BrowserTestcaseLog>();
  private List<Error> _errors = new ArrayList<Error>();

  public static final String SEPARATOR = "\n------------------------------------------------------------------------------\n";

  private static final long serialVersionUID = 1188305404041127715L;
}
