/*
 * Holds the controller's status, starting as IDLE, and passes each change on to the listeners.
 * setStatus stores a new status only when it differs by equals and then calls the single proxy
 * listener, which the MethodDispatcher forwards to every target added through
 * addControllerStatusChangeListener.
 */
package com.peltanor.controller;

import com.peltanor.controller.client.ControllerState;
import com.peltanor.controller.client.ControllerStatus;
import com.dalvinia.util.MethodDispatcher;

/**
 * Holds the current status of the headless controller and tells the listeners when it changes.
 */
public class ControllerStatusContainer
{
	public ControllerStatus getStatus()
	{
		return _status;
	}

	public void setStatus(ControllerStatus status)
	{
		// An equal status is dropped, so listeners hear only real changes; a null argument throws
		// NullPointerException here.
		if (! status.equals(_status))
		{
			_status = status;
			_listener.statusChanged(status);
		}
	}

	public void addControllerStatusChangeListener(ControllerStatusChangeListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	/**
	 * Must stay declared before _listener, as field initialisers run in order and the proxy is
	 * built from this dispatcher.
	 */
	private MethodDispatcher _listener_manger = new MethodDispatcher(ControllerStatusChangeListener.class);
	protected ControllerStatusChangeListener _listener = (ControllerStatusChangeListener) MethodDispatcher.getImplementation(_listener_manger);
	private ControllerStatus _status = new ControllerStatus(ControllerState.IDLE);
}
