package com.peltanor.controller.service.resource.events;

/**
 * Sends one kind of event to the subscriptions of a SubscriptionManager.
 */
public interface EventRouter
{
	/**
	 * Called when a subscription changed (new event types or a new output); the router sends it
	 * the current state of its events so the client does not wait for the next change.
	 */
	public void newListener(EventSubscription subscription);
}
