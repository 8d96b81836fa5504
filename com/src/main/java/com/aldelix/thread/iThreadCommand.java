package com.aldelix.thread;

/**
 * A unit of work run by a CommandThread: prepare, execute and finish are called in that order on
 * the thread's own run loop. An exception ends the command and is reported as an ERROR event.
 */
public interface iThreadCommand
{
	/**
	 * If prepare throws, neither execute nor finish runs for this command.
	 */
	public void prepare(CommandThread thread) throws Exception;

	public void execute(CommandThread thread) throws Exception;

	public void finish(CommandThread thread) throws Exception;
}
