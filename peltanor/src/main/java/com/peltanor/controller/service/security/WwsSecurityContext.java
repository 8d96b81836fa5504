/*
 * Answers JAX-RS security questions for one request from a user name and a secure flag that are
 * fixed when the object is built. Role checks go to the SecurityConfiguration singleton along with
 * the stored name. The principal returns that same name.
 */
package com.peltanor.controller.service.security;

import com.aldelix.util.Debug;
import com.peltanor.controller.client.SecurityConfiguration;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

public class WwsSecurityContext implements SecurityContext
{
    private String          _username;
    private boolean         _secure;

    /**
     * A caller that passes no transport flag gets a context that reports the request as secure.
     */
    public WwsSecurityContext( String username )
    {
        this( username, true );
    }

    public WwsSecurityContext( String username, boolean secure )
    {
        _username = username;
        _secure = secure;
    }

    @Override
    public Principal getUserPrincipal()
    {
        Debug.log.out( "WwsSecurityContext.getUserPrincipal(): " + _username );
        // Each call builds a new anonymous Principal, whose name is null when no user name was
        // supplied.
        return new Principal()
        {
            @Override
            public String getName()
            {
                return _username;
            }
        };
    }

    @Override
    public boolean isUserInRole( String role )
    {
        return SecurityConfiguration.getInstance().isUserInRole( _username, role );
    }

    @Override
    public boolean isSecure()
    {
        return _secure;
    }

    @Override
    public String getAuthenticationScheme()
    {
        return null;
    }

}
