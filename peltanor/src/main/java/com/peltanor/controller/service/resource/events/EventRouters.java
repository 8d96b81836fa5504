/*
 * Holds the fixed set of four event routers made for one subscription manager. When a subscription
 * changes, it tells each of them, in the order they were added, on a new background thread.
 */
package com.peltanor.controller.service.resource.events;

import java.util.ArrayList;
import java.util.List;

public class EventRouters {

	public EventRouters(SubscriptionManager manager){
		_routers.add(new Pinger(manager));
		_routers.add(new ControllerStatusEventRouter(manager));
		_routers.add(new LoadtestStatusEventRouter(manager));
		_routers.add(new SummaryMetricsEventRouter(manager));
	}
	
	public void subscriptionChanged(final EventSubscription subscription){
		// The caller returns without waiting for any router to finish.
		new Thread(new Runnable(){
			public void run(){
				for (EventRouter router : _routers){
					router.newListener(subscription);
				}
			}
		}).start();
	}
	
	private List<EventRouter> _routers = new ArrayList<EventRouter>();
}
