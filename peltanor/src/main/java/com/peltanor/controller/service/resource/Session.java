package com.peltanor.controller.service.resource;

import com.aldelix.util.Debug;
import com.peltanor.controller.client.SecurityConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * 
 * create a session and query its user
 *
 */
@Path("session")
public class Session {
	public static final String USERNAME_PARAM = "username";
	
	/**
	 * 
	 * authenticate a user and record the user name in the session
	 *
	 */
	@POST 
	public Response authenticate(@QueryParam(USERNAME_PARAM) String user, @Context ContainerRequestContext context, @Context HttpServletRequest request){
		SecurityConfiguration config = SecurityConfiguration.getInstance();
		// A failed login still answers 200, with false in the body, so clients must check the
		// entity rather than the status.
		if (config.authenticateUser(user)){
			// A session is created only after authentication succeeds.
			HttpSession session = request.getSession(true);
			session.setAttribute(USERNAME_PARAM, user);
			Debug.log.out("Session.authenticate() - authenticating user:" + user);
			return Response
					.status(Status.OK)
					.entity(true)
					.build();
		}

		return Response
				.status(Status.OK)
				.entity(false)
				.build();
	}
	
	/**
	 *  returns the user name stored in the session, if any.
	 * @param context
	 * @param request
	 * @return
	 */
	@GET
	public Response getUsername(@Context ContainerRequestContext context, @Context HttpServletRequest request){
		HttpSession session = request.getSession(true);
		// This is null when nobody has authenticated in this session. Because getSession(true)
		// above creates a session when none exists, a fresh session also yields null.
		String user = (String)session.getAttribute(USERNAME_PARAM);
		
		return Response
				.status(Status.OK)
				.entity(user)
				.build();
	}
}
