package com.dalvinia.trainer.playback;

/**
 * A helper object used to share settings about how to perform the replay.
 * 
 */
public class ReplayContext
{
	/**
	 * Returns true if error recording is enabled; false otherwise.
	 * @return true if error recording is enabled; false otherwise.
	 */
	public boolean isErrorSavingEnabled() { return _error_saving_enabled; }
	
	/**
	 * Enables or disables error recording
	 * @param enabled true if error recording is enabled; false otherwise.
	 */
	public void setErrorSavingEnabled(boolean enabled) { _error_saving_enabled = enabled; }
	
	/**
	 * Returns true if error page saving is enabled; false otherwise.
	 * @return true if error page saving is enabled; false otherwise.
	 */
	public boolean isErrorPageSavingEnabled() { return _error_page_saving_enabled; };
	
	/**
	 * Enables or disables the recording of full error pages.
	 * @param enabled true if error page saving is enabled; false otherwise.
	 */
	public void setErrorPageSavingEnabled(boolean enabled) { _error_page_saving_enabled = enabled; }

	/**
	 * Both flags start enabled. They are volatile so that a change made on one thread is seen by
	 * the VU threads without locking.
	 */
	private volatile boolean _error_page_saving_enabled = true;
	private volatile boolean _error_saving_enabled = true;
}
