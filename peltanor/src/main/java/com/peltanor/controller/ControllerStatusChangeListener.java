package com.peltanor.controller;

import com.peltanor.controller.client.ControllerStatus;

/**
 * Told by the ControllerStatusContainer each time the controller's status changes.
 */
public interface ControllerStatusChangeListener
{
	/**
	 * Called only with a status that differs from the previous one by equals().
	 */
	public void statusChanged(ControllerStatus status);
}
