package com.peltanor.controller.service.resource.events;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The subscription map is only touched under this object's lock.
 */
public class SubscriptionManager {
	/**
	 * 
	 * Add a new subscription to the persistent list of sse event subscriptions.
	 * 
	 * @return
	 */
	public synchronized EventSubscription create(){
		// Ids are decimal counter values starting at 1. They are not reused within one manager, so
		// a closed id stays unknown.
		EventSubscription subscription = new EventSubscription(this, Long.toString(_next_event_id++));
		_subscriptions.put(subscription.getId(), subscription);
		if (_debug_events){
			Debug.log.out(toString("hello: #" + subscription.getId()));
		}
		return subscription;
	}
	
	/**
	 * 
	 * Get a subscription by id
	 * 
	 * @param id
	 * @return
	 */
	public synchronized EventSubscription get(String id){
		return _subscriptions.get(id);
	}
	

	
	/**
	 * Used for the debug log. It lists each subscription with its event types.
	 */
	public synchronized String toString(String message){
		StringBuilder builder = new StringBuilder(message);
		builder.append("\n------ current subscriptions -------");
		for (EventSubscription subscription : _subscriptions.values()){
			builder.append("\n");
			builder.append(subscription);
		}
		builder.append("\n------------------------------------\n");
		return builder.toString();
	}
	
	/**
	 * 
	 * Remove a subscription with the provided id from the subscription list.
	 * @param id
	 */
	public synchronized void notifyClosed(String id){
		// called when a client closes.  subscription is removed.  
		_subscriptions.remove(id);
		if (_debug_events){
			Debug.log.out(toString("goodbye: #" + id));
		}
	}
	
	public void subscriptionChanged(EventSubscription subscription){
		// Not synchronized, so the routers reached from here do not hold the manager's lock. The
		// calling subscription's lock is still held.
		_router.subscriptionChanged(subscription);
	}
	
	
	/**
	 * 
	 * All of the current event subscriptions
	 * 
	 * @return
	 */
	public synchronized List<EventSubscription> getAll(){
		// Returns a copy, so callers can iterate while subscriptions close and remove themselves.
		return new ArrayList<EventSubscription>(_subscriptions.values());
	}
	
	
	/**
	 * id to associate with newly created event
	 */
	private long _next_event_id = 1;
	
	/**
	 * Mapping from subscription ids to subscriptions.
	 */
	private final Map<String, EventSubscription> _subscriptions = new HashMap<String, EventSubscription>();
	
	/*
	 * Routes events to SSE clients
	 */
	private EventRouters _router = new EventRouters(this);

	
	/**
	 * Debugging events
	 */
	protected static boolean _debug_events = DebugProperties.getDebugState("SubscriptionManager.events");

}
