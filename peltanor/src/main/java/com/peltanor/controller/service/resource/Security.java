/*
 * Exposes the controller's security configuration over REST. An admin POST replaces the shared
 * SecurityConfiguration instance, and a GET on roles returns the roles that this instance assigns
 * to the caller's user name.
 */
package com.peltanor.controller.service.resource;

import com.peltanor.controller.client.SecurityConfiguration;

import java.security.Principal;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.SecurityContext;

@Path("security")
public class Security {
	/**
	 * 
	 * set the security configuration for this controller
	 *
	 */
	@POST 
	@Consumes(MediaType.APPLICATION_JSON)
	@RolesAllowed(value={"admin"})
	public Response setSecurity(SecurityConfiguration config){
		SecurityConfiguration.setInstance(config);
		return Response
				.status(Status.OK)
				.entity(true)
				.build();
	}
	
	
	/**
	 * 
	 * get the roles for the current authenticated user
	 *
	 */
	@GET 
	@Path("roles")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRoles(@Context SecurityContext context){
		Principal principal = context.getUserPrincipal();
		String user = null;
		// With no authenticated principal the user name stays null and is still passed to
		// getRoles, so the configuration decides the roles for anonymous callers.
		if (principal != null){
			user = principal.getName();
		}
		String[] roles = SecurityConfiguration.getInstance().getRoles(user);
		return Response
				.status(Status.OK)
				.entity(roles)
				.build();
	}
}
