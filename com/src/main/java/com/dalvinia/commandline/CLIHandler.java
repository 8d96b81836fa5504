package com.dalvinia.commandline;

/**
 * Interface for the implementation classes that
 * perform command-specific operations for the
 * CLI dispatcher.
 */
public interface CLIHandler {
	/**
	 * Executes the command implemented by this handler.
	 * 
	 * @param args
	 * 	The command line arguments associated with the command.
	 * @return
	 * 	A zero on success.
	 */
	public int execute(String[] args);
}
