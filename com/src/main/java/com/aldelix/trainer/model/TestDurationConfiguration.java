package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.controller.TestCompletionMonitor;
import com.dalvinia.util.Duration;

/**
 * Decides how long a load test runs.
 */
public interface TestDurationConfiguration extends Cloneable
{
  /**
   * Redeclared public so code holding only the interface can copy a configuration; Cloneable
   * itself declares no clone method.
   */
  public Object clone();

  /** Starts watching the controller's test for the moment it is complete. */
  public TestCompletionMonitor startCompletionMonitorFor(LoadtestController controller);

  /** @return how long a test of the profile is expected to run */
  public Duration getEstimatedDuration(LoadProfile profile);

  /** @return how long an unattended test of the profile may run before it is stopped */
  public Duration getMaximumDurationForUnattendedTests(LoadProfile profile);
}
