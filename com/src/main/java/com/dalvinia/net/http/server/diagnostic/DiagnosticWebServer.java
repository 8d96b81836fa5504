/*
 * Runs an HTTP server that answers each request from a DiagnosticResponseSource instead of from
 * live content. For each accepted connection, handleConnection builds a whole-message browser
 * handler, gives it an SSL context when the server is secure, and attaches a
 * DiagnosticServerWorker. When a request completes, that worker hands it to the source, which
 * sends the reply on the same handler. main loads a recorded test case from a trainer file, wraps
 * it in a TestcaseDrivenResponseSource and serves it on the default HTTP port.
 */
package com.dalvinia.net.http.server.diagnostic;

import com.aldelix.process.iProcessListener;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.TrainerFile;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnection;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionHandlerFactory;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandlerSSL;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandlerSSL;
import com.dalvinia.net.http.server.BaseServer;
import com.dalvinia.trainer.playback.SSLContextFactory;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import javax.net.ssl.SSLContext;

public class DiagnosticWebServer extends BaseServer
{

    /**
     * Constructor.
     */
    public DiagnosticWebServer(NetworkContext network_context, DiagnosticResponseSource datasource)
    {
        super(null, network_context);
        _datasource = datasource;
        // The port stays 0 until a caller changes it; main sets the default HTTP port before
        // calling start.
        setPort(0);
    }

    /**
     * Creates the handler for a newly accepted connection.
     */
    protected ChannelConnectionHandler handleConnection(ChannelConnection connection)
    {
        //
        // create a whole-message browser connection handler for the incoming connection
        //
        BrowserConnectionHandler handler =
                ConnectionHandlerFactory.createWholeMessageBrowserConnectionHandler(_runner, connection, isSecure());
        // A secure handler needs an SSL context; the factory may return either the whole-message
        // or the streaming SSL handler type, so the branch below casts to whichever one it is.
        if (isSecure())
        {
            SSLContext ssl_context = null;
            try
            {
                ssl_context = SSLContextFactory.createBrowserSSLContext("dummyhost");
            }
            catch (Exception e)
            {
                Debug.log.out("DiagnosticWebServer.handleConnection()", e);
            }
            if (handler instanceof WholeMessageBrowserConnectionHandlerSSL)
                ((WholeMessageBrowserConnectionHandlerSSL)handler).setSSLContext(ssl_context);
            else
                ((StreamingBrowserConnectionHandlerSSL)handler).setSSLContext(ssl_context);
        }

        //
        // add our internal worker so that we can be notified of requests and then respond accordingly
        //
        DiagnosticServerWorker worker = new DiagnosticServerWorker(_datasource);
        // Each connection gets its own worker, but all workers share the one response source given
        // to the constructor, so that source sees requests from every connection.
        handler.addTransactionListener(worker);

        return handler;
    }

    /**
     * Expects a trainer file path and a test case name; extra arguments are ignored, and it prints
     * a message and returns if either is missing or no case matches.
     */
    public static void main(String[] args)
    {
        if (args.length < 2)
        {
            System.out.println("Usage: DiagnosticWebServer filename casename");
            return;
        }
        HTTPTestCase httptc = findTestcase(args[0], args[1]);
        if (httptc == null)
        {
            System.out.println("Unable to find '" + args[1] + "' in " + args[0]);
            return;
        }

        TestcaseDrivenResponseSource datasource = new TestcaseDrivenResponseSource(httptc);
        NetworkContext network_context = new NetworkContext();
        DiagnosticWebServer server = new DiagnosticWebServer(network_context, datasource);
        try
        {
            server.setPort(HttpConstants.DEFAULT_HTTP_PORT);
            server.start();
            System.out.println("running testcase '" + args[1] + "' from '" + args[0] + "' on port 80");

            try
            {
                // Keeps main alive for 1,000,000 ms, about 16.7 minutes, while the server handles
                // connections.
                Thread.sleep(1000000);
            }
            catch (InterruptedException ie)
            {
                System.out.println(ie);
            }
        }
        catch (IOException ioe)
        {
            System.out.println(ioe);
        }
    }

    /**
     * Returns the case named exactly casename, else the first whose name starts with it, else the
     * first whose name contains it, in enumeration order; returns null if the file is missing or
     * nothing matches. For casename "home", a case "homepage" wins by prefix over "my home" even
     * if it is listed later.
     */
    private static HTTPTestCase findTestcase(String filename, String casename)
    {
        File test_file = new File(filename);
        if (!test_file.exists())
        {
            System.out.println(filename + " does not exist.");
            return null;
        }
        TrainerFile train_file = new TrainerFile();

        try
        {
            // A load failure is printed, but the search still runs on whatever the trainer file
            // holds.
            train_file.restoreFromDisk(test_file, (iProcessListener)null);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        HTTPTestCase httptc = train_file.getTestCases().getTestCase(casename);
        if (httptc != null)
            return httptc;

        for (Enumeration cases = train_file.getTestCases().elements(); cases.hasMoreElements();)
        {
            httptc = (HTTPTestCase)cases.nextElement();

            //
            // find the first one that starts with the given case name
            //
            if (httptc.getName().startsWith(casename))
            {
                System.out.println("testcase '" + casename + "' not found - using '" + httptc.getName() + "'");
                return httptc;
            }
        }
        // This second pass runs only when no name has the prefix, so a substring match never beats
        // a prefix match.
        for (Enumeration cases = train_file.getTestCases().elements(); cases.hasMoreElements();)
        {
            httptc = (HTTPTestCase)cases.nextElement();

            //
            // find the first one that contains the given case name
            //
            if (httptc.getName().indexOf(casename) > -1)
            {
                System.out.println("testcase '" + casename + "' not found - using '" + httptc.getName() + "'");
                return httptc;
            }
        }
        return null;
    }

    private DiagnosticResponseSource _datasource = null;
}
