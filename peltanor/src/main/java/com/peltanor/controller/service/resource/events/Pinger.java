package com.peltanor.controller.service.resource.events;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends a Ping event to every subscription at a fixed interval. This keeps the event streams of
 * idle clients open and lets a failed write close the subscription of a client that has gone.
 */
public class Pinger implements EventRouter
{
	/**
	 * 15,000 ms, used as both the first delay and the period.
	 */
	public static final long PING_INTERVAL_MS = 15000L;

	public Pinger(SubscriptionManager manager)
	{
		_manager = manager;
		// Every subscription gets the ping. Those that did not ask for Ping drop it in sendEvent
		// without closing.
		_timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				for (EventSubscription subscription : _manager.getAll())
				{
					sendEvent(subscription);
				}
			}
		}, PING_INTERVAL_MS, PING_INTERVAL_MS);
	}

	@Override
	public void newListener(EventSubscription subscription)
	{
		sendEvent(subscription);
	}

	private void sendEvent(EventSubscription subscription)
	{
		subscription.sendEventObjectAsJson(EventType.Ping, System.currentTimeMillis());
	}

	private SubscriptionManager _manager;
	/**
	 * A daemon timer, so it does not keep the JVM alive. Its single thread makes every ping send.
	 */
	private final Timer _timer = new Timer("EventPinger", true);
}
