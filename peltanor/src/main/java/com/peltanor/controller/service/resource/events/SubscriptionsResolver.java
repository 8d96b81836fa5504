/*
 * Gives JAX-RS the SubscriptionManager created by this provider instance, whatever type is asked
 * for.
 */
package com.peltanor.controller.service.resource.events;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
public class SubscriptionsResolver implements ContextResolver<SubscriptionManager>{
	public SubscriptionManager getContext(Class<?> type){
		return _instance;
	}
	
	private SubscriptionManager _instance = new SubscriptionManager();
}
