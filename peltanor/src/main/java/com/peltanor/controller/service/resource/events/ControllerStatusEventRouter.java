/*
 * Passes controller status changes on to event subscriptions. The constructor registers the router
 * with the controller's status container, each change is then sent as a ControllerStatus event to
 * every subscription the manager returns, and newListener sends the current status to a single
 * subscription.
 */
package com.peltanor.controller.service.resource.events;

import com.peltanor.controller.ControllerStatusChangeListener;
import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.client.ControllerStatus;

/**
 * Sends the controller's status to subscribers each time it changes.
 */
public class ControllerStatusEventRouter implements ControllerStatusChangeListener, EventRouter
{
	public ControllerStatusEventRouter(SubscriptionManager manager)
	{
		_manager = manager;
		// Registering in the constructor means each router created adds another listener to the
		// container.
		HeadlessController.getInstance().getStatusContainer().addControllerStatusChangeListener(this);
	}

	@Override
	public void newListener(EventSubscription subscription)
	{
		// Reads the status from the controller rather than keeping the last one passed to
		// statusChanged.
		sendEvent(subscription, HeadlessController.getInstance().getStatus());
	}

	@Override
	public void statusChanged(ControllerStatus status)
	{
		// Called from setStatus in the status container, once for each change.
		for (EventSubscription subscription : _manager.getAll())
		{
			sendEvent(subscription, status);
		}
	}

	private void sendEvent(EventSubscription subscription, ControllerStatus status)
	{
		subscription.sendEventObjectAsJson(EventType.ControllerStatus, status);
	}

	private SubscriptionManager _manager;
}
