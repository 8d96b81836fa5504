/*
 * Enforces HTTPS on the requests it sees, but only when SecurityConfiguration requires SSL. Secure
 * requests pass through untouched, and so does every request when SSL is not required. Plain
 * requests are redirected to the connector's configured secure scheme and port, or refused with
 * 403 when no secure port is set. Only the redirect and refusal paths mark the request handled.
 */
package com.peltanor.wptwebservice;

import com.peltanor.controller.client.SecurityConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.URIUtil;

public class SecureSchemeHandler extends AbstractHandler {
    public void handle( String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
        if( !SecurityConfiguration.getInstance().requireSSL() ) {
            return;
        }
        
        HttpChannel channel = baseRequest.getHttpChannel(); 
        HttpConfiguration httpConfig = channel.getHttpConfiguration();
        if( baseRequest.isSecure() ) {
            return;
        }
        
        if( httpConfig.getSecurePort() > 0 ) {
            String scheme = httpConfig.getSecureScheme();
            int port = httpConfig.getSecurePort();
            String uri = URIUtil.newURI( scheme, baseRequest.getServerName(), port, baseRequest.getRequestURI(), baseRequest.getQueryString() );
            response.setContentLength( 0 );
            response.sendRedirect( uri );
        } else {
            response.sendError( HttpServletResponse.SC_FORBIDDEN, "A secure port# is not provided in the HttpConfiguration. Cannot redirect." );
        }

        baseRequest.setHandled( true );         
    }
}
