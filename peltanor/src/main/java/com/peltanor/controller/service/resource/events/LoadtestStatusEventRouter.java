/*
 * Passes changes in the running load test's status on to event subscriptions. The constructor
 * registers the router with the controller's load test status container, each change is then sent
 * as a LoadtestStatus event to every subscription the manager returns, and newListener sends the
 * current status to a single subscription.
 */
package com.peltanor.controller.service.resource.events;

import com.peltanor.controller.HeadlessController;
import com.peltanor.controller.LoadtestStatusChangeListener;
import com.peltanor.controller.client.LoadtestStatus;

/**
 * Sends the status of the running load test to subscribers each time it changes.
 */
public class LoadtestStatusEventRouter implements LoadtestStatusChangeListener, EventRouter
{
	public LoadtestStatusEventRouter(SubscriptionManager manager)
	{
		_manager = manager;
		// Registering in the constructor means each router created adds another listener to the
		// container.
		HeadlessController.getInstance().getLoadtestStatusContainer().addLoadtestStatusChangeListener(this);
	}

	@Override
	public void newListener(EventSubscription subscription)
	{
		// Reads the current status from the controller rather than keeping the last one passed to
		// statusChanged.
		sendEvent(subscription, HeadlessController.getInstance().getLoadtestStatus());
	}

	@Override
	public void statusChanged(LoadtestStatus status)
	{
		// Sends the same status object to every subscription the manager returns.
		for (EventSubscription subscription : _manager.getAll())
		{
			sendEvent(subscription, status);
		}
	}

	private void sendEvent(EventSubscription subscription, LoadtestStatus status)
	{
		subscription.sendEventObjectAsJson(EventType.LoadtestStatus, status);
	}

	private SubscriptionManager _manager;
}
