/*
 * Serves requests whose target starts with "/rbi/". It reads the whole body, hands the target and
 * the body text to the RealBrowserIntegration singleton, and writes the reply back with caching
 * disabled. The reply is rendered into memory first, so its exact length can be declared before
 * any byte is sent.
 */
package com.peltanor.wptwebservice;

import com.aldelix.net.StreamUtils;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.realbrowsers.RBIMessageResponse;
import com.dalvinia.realbrowsers.RealBrowserIntegration;
import com.dalvinia.util.ByteArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class RBIntegrationHandler extends AbstractHandler
{
    @Override
    public void handle( String target, Request request, HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
    {
        // Other targets return without marking the request handled, so later handlers in the
        // collection still see them.
        if( target.startsWith( "/rbi/" ) == false )
        {
            return;
        }

        ByteArrayBuffer message_buffer = StreamUtils.readFully( request.getInputStream() );

        RBIMessageResponse message_response = RealBrowserIntegration.getInstance().handleEvent( target, message_buffer.toString() );

        // Expires is set to the current time in milliseconds, written as a plain number.
        res.setHeader( "Expires", Long.toString( System.currentTimeMillis() ) );
        res.setHeader( HeaderID.CACHE_CONTROL.toString(), "no-cache" );
        res.setHeader( HeaderID.PRAGMA.toString(), "no-cache" );
        res.setContentType( message_response.getContentType() );

        byte[] content;
        try
        {
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            message_response.writeContent( bas );
            content = bas.toByteArray();
        }
        catch (Exception ex)
        {
            // If rendering fails, the body becomes empty and Content-Length is 0, but the content
            // type set above is kept.
            content = new byte[0];
        }

        res.setContentLength( content.length );

        try
        {
            res.getOutputStream().write( content );
        }
        catch (Exception e)
        {
            // A failed write is only logged, and the request is still marked handled below.
            Debug.log.out( "RBIntegrationHandler.handle()", e );
        }

        request.setHandled( true );
    }

}
