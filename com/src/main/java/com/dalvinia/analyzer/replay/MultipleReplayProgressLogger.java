package com.dalvinia.analyzer.replay;

import com.aldelix.util.Debug;

/**
 * Listener that only writes batch progress to the debug log.
 */
public class MultipleReplayProgressLogger implements MultipleReplayListener {

  /** The specified number of replays will be executed by the controller */
  public void multipleReplayStarted(int replays)
  {
    Debug.log.out(
      "MultipleReplayProgressLogger.multipleReplayStarted() - " +
      replays + " items total.");
  }

  /** Execution of the multiple replays has finished */
  public void multipleReplayFinished(int replays, boolean aborted, Exception error)
  {
    Debug.log.out(
      "MultipleReplayProgressLogger.multipleReplayFinished() - " +
        replays + " items complete.");

    if (aborted)
    {
      Debug.log.out(
        "MultipleReplayProgressLogger.multipleReplayFinished() - ABORTED");
    }

    if (error != null)
    {
      Debug.log.out(
        "MultipleReplayProgressLogger.multipleReplayFinished()", error);
    }
  }

  /** A new replay is about to begin */
  public void multipleReplayProgressStart(String testcase_name)
  {
    Debug.log.out(
      "MultipleReplayProgressLogger.multipleReplayProgressStart() - " +
        "started testcase " + testcase_name);
  }

  /** A replay divided by the number of replays provides a completion percentage */
  public void multipleReplayProgressFinish(
    int completed, int total, int failed)
  {
    // The failed count is received but not logged.
    Debug.log.out(
      "MultipleReplayProgressLogger.multipleReplayProgressFinish() - finished. " +
      " " + completed + " of " + total + " items completed.");
  }
}
