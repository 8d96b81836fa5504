/*
 * Turns "/report/" requests into calls on the ReportManager singleton. Request parameters become a
 * Properties map, the path info is split into segment names, and the manager's result is streamed
 * back with caching disabled. Anything thrown while servicing or writing goes to the manager's
 * error handler. The request is marked handled unless the manager returns no result.
 */
package com.peltanor.wptwebservice;

import com.aldelix.util.Debug;
import com.dalvinia.report.ReportDispatchResult;
import com.dalvinia.report.ReportManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ReportHandler extends AbstractHandler
{
    public ReportHandler()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void handle( String target, Request request, HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
    {
        if( target.startsWith( "/report/" ) == false )
        {
            return;
        }

        Properties parameters = new Properties();

        Enumeration<String> e = request.getParameterNames();

        // A parameter that occurs several times keeps only the one value that getParameter returns
        // for its name.
        while( e.hasMoreElements() )
        {
            String key = e.nextElement();
            String value = request.getParameter( key );

            parameters.setProperty( key, value );
        }

        ArrayList<String> path_nodes = new ArrayList<String>();
        String path_info = request.getPathInfo();
        if( path_info != null )
        {
            // Empty segments are dropped, so "/a//b/" yields the two nodes "a" and "b". A null
            // path info gives an empty array.
            StringTokenizer st = new StringTokenizer( path_info , "/" );
            while( st.hasMoreTokens() )
            {
                String next = st.nextToken();
                path_nodes.add( next );
            }
        }

        try
        {
            ReportDispatchResult result = null;

            result = ReportManager.getInstance().service( path_nodes.toArray( new String[path_nodes.size()] ), parameters );
            if( result == null )
            {
                Debug.log.out( "ReportHandler.handle() - Unable to service report request: " + target );
                // Returning here leaves the request unhandled and writes nothing, so later
                // handlers may still answer it.
                return;
            }

            // The date is 60000 ms, one minute, in the past, so the response counts as already
            // expired.
            res.setDateHeader( "Expires", System.currentTimeMillis() - 60000 );
            res.setHeader( "Cache-Control", "no-cache" );
            res.setHeader( "Pragma", "no-cache" );
            res.setContentType( result.getContentType() );


            result.writeContent( res.getOutputStream() );
        }
        catch( Throwable ex )
        {
            ReportManager.getInstance().handleGenerationError( parameters, ex );
            // Closing the stream ends whatever part of the response was already written.
            res.getOutputStream().close();
        }

        request.setHandled( true );
    }
}
