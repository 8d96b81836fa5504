package com.aldelix.command;

/**
 * Receives the events a Command sends once it has executed; see Command.sendEvent.
 */
public interface CommandListener
{
	/**
	 * Called with the event describing a command that has just executed.
	 */
	public void commandExecuted(CommandEvent event);
}
