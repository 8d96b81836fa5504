package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.TestDurationConfiguration;

/**
 * Tells the controller how far the running test has got and when it is complete.
 */
public abstract class TestCompletionMonitor {

  /**
   * @return the progress of the test in percent (0 to 100)
   */
  public abstract int pollPercentComplete();

  /**
   * The test is complete once the progress has reached 100 percent.
   */
  public boolean isComplete() {
    // Uses >= rather than ==, so a monitor that reports more than 100 still counts as complete.
    return pollPercentComplete() >= 100;
  }

  /**
   * @return the duration configuration the monitor works for, or null if it has none
   */
  public abstract TestDurationConfiguration getSource();
}
