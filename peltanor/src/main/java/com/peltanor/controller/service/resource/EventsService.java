/*
 * Manages server-sent event subscriptions over REST. A client creates a subscription and gets its
 * id, may narrow it to a set of event types, then calls listen with the id to receive an event
 * stream; cancel closes the subscription. Subscriptions are looked up in a SubscriptionManager
 * fetched from a JAX-RS context resolver on every request, so their state lives there and not in
 * fields of this resource.
 */
package com.peltanor.controller.service.resource;

import com.aldelix.util.Debug;
import com.peltanor.controller.service.resource.events.EventSubscription;
import com.peltanor.controller.service.resource.events.EventType;
import com.peltanor.controller.service.resource.events.SubscriptionManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Providers;

import org.glassfish.jersey.media.sse.EventOutput;

@Path("events")
@RolesAllowed({"user"})
public class EventsService {

    @POST
    @Path("/subscribe")
    @Produces("application/json")
    public Response createSubscription() {
        SubscriptionManager manager = getSubscriptions();
        // Only the id goes back to the client, and it is the key for every other endpoint here.
        EventSubscription subscription = manager.create();
        String sub_id = subscription.getId();

        return Response.status(Status.OK).entity(sub_id).build();
    }

    @POST
    @Path("/cancel/{sub_id}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response cancel(@PathParam("sub_id") String subscription_id) {
        SubscriptionManager manager = getSubscriptions();
        EventSubscription subscription = manager.get(subscription_id);
        // Cancel always answers 200; an unknown id gives false instead of an error status.
        Boolean is_canceled = false;
        if (subscription != null) {
            subscription.close();
            is_canceled = true;
        }
        return Response.status(Status.OK).entity(is_canceled).build();
    }

    @POST
    @Path("/types/{subscription_id}")
    @Produces("application/json")
    public Response setEventTypes(@PathParam("subscription_id") String subscription_id, @QueryParam("event") List<String> event_names) {
        SubscriptionManager manager = getSubscriptions();
        EventSubscription subscription = manager.get(subscription_id);
        if (subscription == null) {
            // An unknown id gives 400 here, while cancel answers false for the same case.
            return Response.status(Status.BAD_REQUEST).build();
        } else {
            Set<EventType> event_list = new HashSet();
            for (String event_name : event_names) {
                try {
                    // valueOf needs the exact enum constant name, with matching case. The first
                    // unknown name ends the request with 400 and leaves the subscription's events
                    // unchanged. With no event parameters, an empty set is still applied.
                    event_list.add(EventType.valueOf(event_name));
                } catch (IllegalArgumentException exc) {
                    return Response.status(Status.BAD_REQUEST).entity(String.format("event type %s does not exist.", event_name)).build();
                }
            }

            subscription.setEvents(event_list);
            // The body is the event set read back from the subscription after the update.
            return Response.status(Status.OK).entity(subscription.getEvents()).build();
        }
    }

    @GET
    @Path("/listen/{subscription_id}")
    @Produces("text/event-stream")
    public EventOutput listenForEvents(@PathParam("subscription_id") String subscription_id) {
        SubscriptionManager manager = getSubscriptions();
        EventSubscription subscription = manager.get(subscription_id);

        if (subscription != null) {
            EventOutput event_output = new EventOutput();
            // Each listen call creates a new EventOutput and hands it to the subscription. The
            // same object is returned, so Jersey streams it to the client.
            subscription.setEventOutput(event_output);
            return event_output;
        }
        Debug.log.out("EventsService.listenForEvents() - id does not correspond to a valid subscription: " + subscription_id);
        // For an unknown id, only a log line records the failure, and the client gets no stream.
        return null;
    }

    private SubscriptionManager getSubscriptions() {
        return _providers.getContextResolver(SubscriptionManager.class, MediaType.APPLICATION_JSON_TYPE).getContext(null);
    }

    @Context
    Providers _providers;
}
