/*
 * Builds and starts one embedded Jetty server that serves ping, report, browser-integration,
 * Jersey controller and static UI handlers on a plain port and an SSL port taken from
 * SystemProperties. The static start methods create the singleton once. The constructor assembles
 * the handler collection, adds both connectors, starts the server and keeps the SSL context it
 * created. waitForFullLoad reuses that context to call the controller's ping endpoint over HTTPS
 * until it answers, and the URL helpers build addresses from the same ports and path constants so
 * they match the mounted contexts.
 */
package com.peltanor.wptwebservice;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.peltanor.controller.service.ControllerService;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.trainer.playback.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Provides a central location that manages the coordination of REST services
 * provided by the application. It also allows ports to be configured and
 * avoids the need to hard code these things all over the place.
 */
public class WebServiceHub
{
    /**
     * Used both to mount the Jersey context and to build getControllerServiceURL addresses, so
     * changing it moves both together.
     */
    private static final String CONTROLLER_PATH = "controller";
    private static final String CONTROLLER_UI_PATH = "controllerUI";

    /**
     * Returns null until one of the start methods has run.
     */
    public static WebServiceHub getInstance()
    {
        return INSTANCE;
    }

    public static void start( boolean reports_enabled, boolean rbi_enabled, boolean controller_enabled )
    {
        // Only the first call creates the hub, and later calls are ignored even when they pass
        // different flags.
        if( INSTANCE == null )
        {
            // A null UI home means no static UI context is mounted.
            INSTANCE = new WebServiceHub( reports_enabled, rbi_enabled, controller_enabled, null );
        }
    }
    
    public static void start( boolean reports_enabled, boolean rbi_enabled, boolean controller_enabled, File ui_home )
    {
        if( INSTANCE == null )
        {
            INSTANCE = new WebServiceHub( reports_enabled, rbi_enabled, controller_enabled, ui_home );
        }
    }

    /**
     * Polls the controller ping endpoint over HTTPS on localhost for up to 60 seconds until
     * it answers {"response":"pong"}; once confirmed, later calls return at once, and on timeout
     * it only logs.
     */
    public void waitForFullLoad()
    {
        if( _full_load_confirmed ){
            return;
        }

        // The deadline is 1000 * 60 = 60000 ms after the first attempt, and the loop checks it
        // before every ping.
        long timeout = System.currentTimeMillis() + (1000 * 60);
        
        while( System.currentTimeMillis() < timeout ) {
            // A new client is built on every attempt and is not closed. It uses the server's own SSL
            // context, so it trusts the controller's certificate.
            Client client = ClientBuilder.newBuilder().withConfig( new ClientConfig( JacksonJsonProvider.class ) ).sslContext( _ssl_context ).build();
            WebTarget target = client.target( getControllerServiceURL( "localhost", "ping" ) );
            Response response = target.request( MediaType.APPLICATION_JSON_TYPE ).get();
            if( _debug_setup ) {
                Debug.log.out( "WebServiceHub.waitForFullLoad() - ping response:\n" + response.toString() );
            }
            try {
                HashMap responseEntity = response.readEntity( HashMap.class );
                Object actual_response = responseEntity.get( "response" );
                // A JSON body without a "response" key gives null here, which never equals "pong",
                // so the loop tries again.
                if( !("pong".equals( actual_response )) ) {
                    continue;
                } else {
                    if( _debug_setup ) {
                        Debug.log.out( "WebServiceHub.waitForFullLoad(): ping successful...WebServiceHub is ready." );
                    }
                    // The flag is set only after a confirmed pong, so after a timed-out wait the
                    // next call polls again.
                    _full_load_confirmed = true;
                    return;
                }
            } catch( Exception e ) {
                // A body that cannot be read as a JSON map makes readEntity throw, and that counts
                // as not ready yet.
                continue;
            }
        }
        
        Debug.log.out( "WebServiceHub.waitForFullLoad(): ping check failed. Gave up after 60 seconds :(" );
    }

    public WebServiceHub( boolean reports_enabled, boolean rbi_enabled, boolean controller_enabled, File ui_home )
    {
        try
        {
            // Every "/controller" request passes first through SecureSchemeHandler, which may
            // redirect or refuse plain requests before the Jersey context added below.
            ContextHandler cmd_ctx = new ContextHandler();
            cmd_ctx.setContextPath( "/controller" );
            cmd_ctx.setHandler( new SecureSchemeHandler() );
            _handlers.addHandler( cmd_ctx ); 
            // PingHandler is added without a context, so it sees every target but answers only
            // "/ping" and "/ping/...".
            _handlers.addHandler( new PingHandler() );
            
            if( reports_enabled )
            {
                _handlers.addHandler( new ReportHandler() );
            }

            if( rbi_enabled )
            {
                _handlers.addHandler( new RBIntegrationHandler() );

                // _secure_port is already set here because field initializers run before the
                // constructor body. The recorder URL therefore starts with "/rbi/", which
                // RBIntegrationHandler accepts.
                RealBrowserRecorder.getInstance().setRecorderURL( "https://localhost:" + getSecurePort() + "/rbi/be/" );
            }

            if( controller_enabled )
            {
                // SESSIONS gives the Jersey servlet's requests HTTP session support.
                ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
                context.setContextPath( "/" + CONTROLLER_PATH );
                ServletHolder jerseyServlet = new ServletHolder( new ServletContainer( new ControllerService() ) );
                jerseyServlet.setInitParameter( "org.glassfish.jersey.api.json.POJOMappingFeature", "true" );
                jerseyServlet.setInitParameter( "jersey.config.server.provider.classnames", "com.peltanor.controller.service.ControllerService" );
                context.addServlet( jerseyServlet, "/*" );
                _handlers.addHandler( context );
            }
            
            // Static web UI files, served via Jetty:
            if(ui_home != null) {
                ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
                context.setContextPath("/" + CONTROLLER_UI_PATH);
                ServletHolder defaultServlet = new ServletHolder("default", DefaultServlet.class);
                // DefaultServlet serves files from the absolute path of ui_home, so
                // "/controllerUI/main.html" maps to main.html in that directory.
                defaultServlet.setInitParameter("resourceBase",ui_home.getAbsolutePath());
                context.addServlet(defaultServlet, "/*");
                _handlers.addHandler( context );
            }

            Server server = new Server();
            server.setHandler( _handlers );

            addHttpConnector( server );
            addSslConnector( server );

            Debug.log.out( String.format( "WebServiceHub starting on ports %d and %d.", _port, _secure_port ) );
            
            // Any exception up to here, including one from the SSL setup, is only logged. The
            // object is still created, so start still stores it as the singleton.
            server.start();

        } catch( Exception e )
        {
            Debug.log.out( "WebServiceHub was unable to start the server: " + e.getMessage(), e);
        }
    }

    private void addHttpConnector( Server server )
    {
        // The plain connector gets no SecureRequestCustomizer, so its requests report isSecure()
        // as false and SecureSchemeHandler acts on them.
        HttpConfiguration httpConfig = new HttpConfiguration();
        // Plain requests are redirected to the SSL connector's port
        httpConfig.setSecurePort(_secure_port);
      ServerConnector httpConnector = new ServerConnector(server,
          new HttpConnectionFactory(httpConfig));           
        httpConnector.setPort( _port );
        server.addConnector( httpConnector );
    }

    private void addSslConnector(Server server) throws InterruptedException, GeneralSecurityException, IOException {
        SslContextFactory sslContextFactory = new SslContextFactory(true);
        // The context is built for host "localhost" and kept in _ssl_context, where
        // waitForFullLoad's clients use it as their own SSL context.
        javax.net.ssl.SSLContext serverContext = SSLContextFactory.createBrowserSSLContext("localhost");
        sslContextFactory.setSslContext(serverContext);
        _ssl_context = serverContext;

        HttpConfiguration httpConfig = new HttpConfiguration();
        // SecureRequestCustomizer marks requests on this connector as secure, which lets
        // SecureSchemeHandler pass them through.
        httpConfig.addCustomizer(new SecureRequestCustomizer());
        httpConfig.setSecurePort(_secure_port);

        // TLS, negotiating HTTP/1.1, is stacked in front of the ordinary HTTP connection factory.
        ServerConnector sslConnector = new ServerConnector(server, 
                new SslConnectionFactory(sslContextFactory,HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(httpConfig));           
            
        sslConnector.setPort( _secure_port );
        server.addConnector( sslConnector );
    }

    public int getPort()
    {
        return _port;
    }

    public int getSecurePort()
    {
        return _secure_port;
    }

    public String getControllerServiceURL( String host, String path )
    {
        // Built on the secure port, so calls to "/controller" get the service reply directly.
        return String.format( "https://%s:%d/%s/%s", host, getSecurePort(), CONTROLLER_PATH, path );
    }

    public String getControllerWebUiUrl(String host) {
        // The UI link uses plain http and the non-secure port, unlike the HTTPS controller service
        // address.
        return String.format( "http://%s:%d/%s/main.html", host, getPort(), CONTROLLER_UI_PATH);            
    }

    /**
     * The true flag lets handlers be added while the server runs, although the constructor adds
     * them all before start.
     */
    HandlerCollection               _handlers = new HandlerCollection(true);

    static class PingHandler extends AbstractHandler
    {
        @Override
        public void handle( String target, Request request, HttpServletRequest req, HttpServletResponse res ) throws IOException, ServletException
        {
            // Matching "/ping" exactly or with a trailing slash keeps a path such as "/pinger"
            // from being answered. Targets that do not match are left unhandled.
            if( target.startsWith( "/ping/" ) || target.equals("/ping") )
            {
                res.setContentType( "text/plain;charset=utf-8" );
                res.setStatus( HttpServletResponse.SC_OK );
                res.getWriter().println( "pong" );
                request.setHandled( true );
            }
        }
    }

    /**
     * Set to true by a successful waitForFullLoad and never reset.
     */
    private boolean                 _full_load_confirmed = false;
    /**
     * Null until addSslConnector runs.
     */
    private javax.net.ssl.SSLContext _ssl_context;

    private static WebServiceHub    INSTANCE;
    /**
     * Both ports are read from SystemProperties when the hub is built and stay fixed for its
     * lifetime.
     */
    private int                     _port = SystemProperties.getInstance().getWebControllerUiPort();
    private int                     _secure_port = SystemProperties.getInstance().getWebControllerUiSecurePort();
    /**
     * Read once when the class loads, and it switches on the extra ping logging in
     * waitForFullLoad.
     */
    protected static boolean        _debug_setup = DebugProperties.getDebugState( "WebServiceHub.setup" );
}
