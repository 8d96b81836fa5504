package com.dalvinia.trainer.playback;

import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;

import java.io.PrintWriter;

/**
 * Defines the minimum functions that a VU object must implement so that it
 * can be managed by a UserGroup.
 * 
 */
public interface IVirtualUser {
	/**
	 * Add a VU event listener.
	 * 
	 * @param listener
	 *            the listener to add (may be null)
	 */
	public void addVUEventListener(VUEventListener listener);

	/**
	 * Remove a VU event listener.
	 * 
	 * @param listener
	 *            the listener to remove (may be null)
	 */
	public void removeVUEventListener(VUEventListener listener);

	/**
	 * Sets the user's userdata collection.
	 * 
	 * @param context
	 *            the user's userdata collection
	 */
	public void setUserContext(UserContext context);

	/**
	 * Returns the user's userdata collection.
	 * 
	 * @return the user's userdata collection
	 */
	public UserContext getUserContext();

	/**
	 * Starts or resumes the user.
	 * 
	 */
	public void play();

	/**
	 * Aborts the current think time.
	 * 
	 */
	public void abortThinkTime();

	/**
	 * Returns true if the user is currently in a think time.
	 * 
	 * @return true if the user is currently in a think time
	 */
	public boolean isThinking();

	/**
	 * Returns a description of the step the user is currently executing.
	 * 
	 * @return a description of the step the user is currently executing
	 */
	public String getCurrentStepDescription();

	/**
	 * Returns the user's current state.
	 * 
	 * @return the user's current state
	 */
	public UserState getUserState();

	/**
	 * Returns the test case being executed by this user.
	 * 
	 * @return the test case being executed by this user
	 */
	public ITestcase getTestCase();

	/**
	 * Returns the test case step that is currently being executed.
	 * 
	 * @return the test case step that is currently being executed
	 */
	public ITestcaseStep getCurrentTestcaseStep();

	/**
	 * Returns the time when the current think period, if any, is expected to
	 * wakeup. Returns 0 if the user is not thinking.
	 * 
	 * @return the time when the current think period, if any, is expected to
	 *         wakeup, or 0 if the user is not thinking.
	 */
	public long getThinkWakeupTime();

	/**
	 * Returns the thread running the user's main loop.
	 * 
	 * @return the thread running the user's main loop
	 */
	public Thread getThread();

	/**
	 * Returns true if the user is configured to repeat the basic cycle until it
	 * is stopped.
	 * 
	 * @return true if the user is configured to repeat the basic cycle until it
	 *         is stopped.
	 */
	public boolean isLoopingUntilStopped();

	/**
	 * Set the user's startup delay, in msec.
	 * 
	 * @param startup_delay
	 *            the user's startup delay, in msec.
	 */
	public void setStartupDelay(long startup_delay);

	/**
	 * Sets the archive in which the user's data will be recorded. A value of
	 * null indicates that no data should be collected.
	 * 
	 * @param archive
	 *            the archive in which the user's data will be recorded, or null
	 */
	public void setArchive(ArchivedVU archive);

	/**
	 * Stops the user, shuts down its resources, and closes it.
	 */
	public void stop();

	/**
	 * Dumps the user's state.
	 * 
	 * @param writer
	 *            the writer that receives the state
	 * @param indent
	 *            the indent level of the output
	 */
	void dumpState(PrintWriter writer, int indent);

	/**
	 * Returns true if this user has been stopped; false otherwise.
	 * 
	 * @return true if this user has been stopped; false otherwise.
	 */
	public boolean isStopped();

	/**
	 * Returns the current call stack of the user's VU thread.
	 * 
	 * @return the current call stack of the user's VU thread
	 */
	public StackTraceElement[] getStackTrace();
}
