/*
 * Attaches a listener to a live test plan that appends each step reported as STEP_COMPLETED to the
 * given load test result, and ignores every other progress event type.
 */
package com.aldelix.trainer.controller;

import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlan;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

public class HumanReadableTestPlanStepRecorder {
  public static void beginRecording(ILiveTestPlan plan, final LoadtestResult result) {
    plan.addListener(new ILiveTestPlanListener() {
      
      @Override
      public void testPlanStepProgress(
          EventType progress, IHumanReadableTestPlanStep step) {
        if (progress == EventType.STEP_COMPLETED) {
          result.addCompletedTestPlanStep(step);
        }
      }
    });
  }
}
