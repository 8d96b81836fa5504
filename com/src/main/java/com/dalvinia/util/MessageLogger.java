package com.dalvinia.util;

/**
 * The MessageLogger interface is used to allow an object to log message outputs.
 * This allows the message outputs to be logged to an arbitrary class, instead of just the main log file.
 */
public interface MessageLogger
{
	/**
	 * Logs a message to the class that implements this interface.
	 * @param message The message to log.
	 */
	public void logMessage(String message);
	
	/**
	 * This method should be called inside the implement class to 
	 * cleanup and remove any resources.
	 */
	public void close();
}
