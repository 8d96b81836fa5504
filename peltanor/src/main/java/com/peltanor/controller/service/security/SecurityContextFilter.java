package com.peltanor.controller.service.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * This intercepts all incoming requests and establishes the
 * security context based on the user name stored in the http
 * session. Thus, given the incoming request, the developer can
 * ask the security context if the user is in a given role via
 * `context.isUserInRole("role")`.
 */
@Provider
@PreMatching
public class SecurityContextFilter implements ContainerRequestFilter
{
    @Context
    HttpServletRequest request;
    
    @Override
    public void filter( ContainerRequestContext context ) throws IOException
    {
        // getSession(true) creates a session when none exists, so the null check below never fires
        // here; a fresh session has no "username", which leaves the context anonymous.
        HttpSession session = request.getSession( true );
        
        String username = null;
        if( session != null )
        {
            username = (String)session.getAttribute( "username" );
        }
        
        // A null username still yields a context, so role checks are handed a null name rather
        // than the filter rejecting the request.
        context.setSecurityContext( new WwsSecurityContext( username, request.isSecure() ) );
    }

}
