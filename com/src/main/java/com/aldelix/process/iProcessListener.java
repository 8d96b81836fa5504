package com.aldelix.process;

/**
 * Told about the progress of a long-running Process (starting, running, stopping, errors).
 */
public interface iProcessListener
{
	/**
	 * Receives each ProcessEvent the Process sends, such as STARTING, STOPPING or ERROR.
	 */
	public void update(ProcessEvent pe);
}
