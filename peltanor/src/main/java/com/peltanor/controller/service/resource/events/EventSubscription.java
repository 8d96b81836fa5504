package com.peltanor.controller.service.resource.events;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.glassfish.jersey.media.sse.EventOutput;
import org.glassfish.jersey.media.sse.OutboundEvent;

/**
 * 
 * Represents an event subscription from a single client.
 */
public class EventSubscription {
	
	/**
	 * The id comes from the manager and is the key under which the manager stores this
	 * subscription.
	 */
	public EventSubscription(SubscriptionManager manager, String id){
		_manager = manager;
		_id = id;
	}
	
	/**
	 * 
	 * Unique identifier of this subscription.
	 */
	public synchronized String getId(){
		return _id;
	}
	
	/**
	 * 
	 * Set the events that this subscription cares about.
	 * @param events
	 */
	public synchronized void setEvents(Set<EventType> events){
		// The set is kept as given, not copied.
		_events = events;
		
		if (_debug_events){
			Debug.log.out("updated: " + toString());
		}
		// The manager is told so the routers can send the current state for the newly chosen
		// types. This call runs while this subscription's lock is held.
		_manager.subscriptionChanged(this);
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append(_id);
		builder.append(": ");
		
		// The flag puts a comma before every name but the first, for example "3:
		// Ping,ControllerStatus".
		boolean seen = true;
		for (EventType type : _events){
			if (!seen){
				builder.append(",");
			}
			builder.append(type.name());
			seen = false;
		}
		return builder.toString();
	}
	
	/**
	 * 
	 * Get the events that this subscription cares about.
	 * 
	 * @return
	 */
	public synchronized Set<EventType> getEvents(){
		return _events;
	}
	
	/**
	 * 
	 * Set the output writer targeted at this session's client.
	 * @param output
	 */
	public synchronized void setEventOutput(EventOutput output){
		// A new output also triggers subscriptionChanged, so the current state is sent on the new
		// stream.
		_output = output;
		_manager.subscriptionChanged(this);
	}
	

	
	/**
	 * 
	 * Send an event as json to the client.  The event is only delivered to the client if
	 * it is accepted by the client.
	 * 
	 * @param type
	 * @param obj
	 * @return true - event delivered, false otherwise
	 */
	public synchronized boolean sendEventObjectAsJson(EventType type, Object obj){
		// A new ObjectMapper is made per call. A value that cannot be serialized is logged and
		// reported as not delivered, and the subscription stays open.
		ByteArrayOutputStream json = new ByteArrayOutputStream();
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.writeValue(json, obj);
		} catch (Exception e) {
			Debug.log.out("EventSubscription.sendEventObjectAsJson() - Unable to JSONify this object: " + obj);
			return false;
		}
		return sendEvent(type, json.toString());
	}
	
	/**
	 * 
	 * push out an event to the client used to represent this session.  
	 * The event is only pushed if the session client has indicated an 
	 * interest in this event type.  Returns true if the event was pushed, false otherwise.
	 * <p>
	 * If writing the event fails, this subscription is closed.
	 * 
	 * @param type
	 * @param data
	 * @return
	 */
	private synchronized boolean sendEvent(EventType type, String data){
		// With no output, or with no interest in this type, nothing is written and the
		// subscription stays open. Only a failed write closes it.
		if (_output == null){
			return false;
		}
		
		if (!_events.contains(type)){
			return false;
		}
		
		boolean delivered = false;
		try{
			OutboundEvent.Builder eventBuilder = new OutboundEvent.Builder();
			eventBuilder.name(type.name());
			eventBuilder.data(data);
			OutboundEvent event = eventBuilder.build();
			_output.write(event);
			delivered = true;
		}catch(EOFException e){
			Debug.log.out("EventSubscription.sendEvent() - client disconnected.");
		}catch(IOException e){
			Debug.log.out("EventSubscription.sendEvent() - unexpected I/O error.", e);
		}finally{
			// Any failed write, including a client disconnect, closes the subscription and removes
			// it from the manager.
			if (delivered == false){
				close();
			}
		}
		return delivered;
	}
	
	/**
	 * The id is removed from the manager first, so later getAll copies no longer contain this
	 * subscription.
	 */
	public synchronized void close(){
		_manager.notifyClosed(_id);
		try{
			_output.close();
			_output = null;
		}catch(IOException e){
			// don't care
		}
	}
	
	
	/**
	 * Set of event types that this client knows how to receive
	 */
	private Set<EventType> _events = new HashSet<EventType>();
	
	/**
	 * Events are delivered to the client via this output channel
	 */
	private EventOutput _output = null;
	
	/*
	 * Back pointer to the manager that is maintaining this event subscription
	 */
	private SubscriptionManager _manager;
	
	/**
	 * Unique Subscription identifier
	 */
	private String _id;
	
	/**
	 * Debugging events
	 */
	protected static boolean _debug_events = DebugProperties.getDebugState("EventSubscription.events");
}
