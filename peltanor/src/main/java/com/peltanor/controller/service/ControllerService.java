/*
 * Configures the Jersey application of the controller service in its constructor: first the
 * resource classes that answer requests, then the providers and features for the security context,
 * role checks, subscription lookup, JSON bodies and server-sent events. Only classes are
 * registered, and Jersey creates the instances itself.
 */
package com.peltanor.controller.service;

import com.peltanor.controller.service.resource.Configuration;
import com.peltanor.controller.service.resource.ControllerMetadata;
import com.peltanor.controller.service.resource.ControllerPing;
import com.peltanor.controller.service.resource.ErrorsService;
import com.peltanor.controller.service.resource.EventsService;
import com.peltanor.controller.service.resource.Loadtest;
import com.peltanor.controller.service.resource.LoadtestConfiguration;
import com.peltanor.controller.service.resource.MetricsService;
import com.peltanor.controller.service.resource.Problems;
import com.peltanor.controller.service.resource.Profiles;
import com.peltanor.controller.service.resource.Repositories;
import com.peltanor.controller.service.resource.Repository;
import com.peltanor.controller.service.resource.Security;
import com.peltanor.controller.service.resource.Session;
import com.peltanor.controller.service.resource.events.SubscriptionsResolver;
import com.peltanor.controller.service.security.SecurityContextFilter;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.sse.SseFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;

/**
 * The Jersey application of the headless controller's REST service, mounted by WebServiceHub
 * under /controller: the resources, the session based security context with @RolesAllowed
 * checks, JSON bodies through Jackson and the server-sent event streams.
 */
public class ControllerService extends ResourceConfig
{
	/**
	 * Jersey reads this configuration when the application starts, so a resource or provider left
	 * out here is not served.
	 */
	public ControllerService()
	{
		// resources
		register(ControllerPing.class);
		register(ControllerMetadata.class);
		register(Session.class);
		register(Security.class);
		register(Configuration.class);
		register(LoadtestConfiguration.class);
		register(Loadtest.class);
		register(Problems.class);
		register(Profiles.class);
		register(Repositories.class);
		register(Repository.class);
		register(ErrorsService.class);
		register(MetricsService.class);
		register(EventsService.class);

		// providers and features
		register(SecurityContextFilter.class);
		// Enforces @RolesAllowed annotations against the request's SecurityContext; without this
		// feature those annotations are not checked.
		register(RolesAllowedDynamicFeature.class);
		register(SubscriptionsResolver.class);
		// Lets Jackson read and write the JSON request and response bodies.
		register(JacksonFeature.class);
		// Enables the server-sent event streams used by the event resources.
		register(SseFeature.class);
	}
}
