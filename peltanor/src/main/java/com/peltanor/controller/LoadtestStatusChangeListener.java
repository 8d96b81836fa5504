package com.peltanor.controller;

import com.peltanor.controller.client.LoadtestStatus;

/**
 * Told by the LoadtestStatusContainer each time the status of the running load test changes.
 */
public interface LoadtestStatusChangeListener
{
	/**
	 * status holds the test's state after the change.
	 */
	public void statusChanged(LoadtestStatus status);
}
