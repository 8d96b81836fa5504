package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * Monitors the progress of the stepped test plan of a test: the time since the start of the test
 * against the total duration of the plan. The plan itself ends the test when its time is up; the
 * monitor reports the test complete once that time has passed.
 */
public class SteppedTestPlanCompletionMonitor extends TestCompletionMonitor {

  /**
   * The test must have its start time set.
   */
  public SteppedTestPlanCompletionMonitor(LoadtestResult test) {
    _test = test;
    _plan_duration_ms = test.getLoadProfile().getTestPlan().getTotalDurationHint().toMilliSeconds();
  }

  @Override
  public int pollPercentComplete() {
    long elapsed = System.currentTimeMillis() - _test.getStartTime();
    // A start time at or after now reports 0.
    if (elapsed <= 0) {
      return 0;
    }
    // A zero or negative plan duration counts as complete, which also keeps the division below
    // from dividing by zero.
    if (_plan_duration_ms <= 0 || elapsed >= _plan_duration_ms) {
      return 100;
    }
    // Multiply before dividing to keep integer precision, e.g. 30000 ms of 120000 gives 25;
    // elapsed is below the duration here, so the result stays under 100.
    return (int) (elapsed * 100 / _plan_duration_ms);
  }

  @Override
  public TestDurationConfiguration getSource() {
    return _test.getLoadProfile().getTestDurationConfiguration();
  }

  private final LoadtestResult _test;
  private final long _plan_duration_ms;
}
