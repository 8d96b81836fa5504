package com.dalvinia.analyzer.replay;

/**
 * <p>Title: MultipleReplayListener</p>
 * <p>Description: listener interface used by MultipleReplayController</p>
 */
public interface MultipleReplayListener
{
	/** The specified number of replays will be executed by the controller */
	public void multipleReplayStarted(int replays);

	/** Execution of the multiple replays has finished */
	public void multipleReplayFinished(
		int replays, boolean aborted, Exception error);

	/** A new replay is about to begin */
	public void multipleReplayProgressStart(String testcase_name);

	/** A replay divided by the number of replays provides a completion percentage */
	public void multipleReplayProgressFinish(
		int replays, int total, int replays_failed);
}
