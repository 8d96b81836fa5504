package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;

/**
 * Receives notifications when a diagnostic server receives request data from a client
 * so that the response source can send a response back.
 */
public class DiagnosticServerWorker implements TransactionListener
{
    /**
     * Constructor
     */
    public DiagnosticServerWorker(DiagnosticResponseSource response_source)
    {
        // The same response source may be shared by workers on many connections, so it must handle
        // concurrent calls.
        _response_source = response_source;
    }

    /**
     * Invoked when sending of a request is beginning.
     */
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler connection_handler)
    {
    }

    /**
     * Invoked when sending of a request has finished.
     */
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler connection_handler)
    {
        //
        // hand the request to the response source, which sends the response on this connection
        //
        HttpRequest request = txn.getRequest();
        // The cast assumes every handler this worker is attached to is a BrowserConnectionHandler;
        // DiagnosticWebServer only attaches it to one.
        _response_source.sendResponse(request, (BrowserConnectionHandler)connection_handler);
    }

    /**
     * Invoked when receipt of the first byte of a response has been received.
     */
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler connection_handler)
    {
    }

    /**
     * Invoked when receipt of a response has finished.
     */
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler connection_handler)
    {
    }

    /**
     * Invoked if the given transaction had to be deleted from the assembler during connection-
     * cycling-when-necessary.
     */
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler connection_handler)
    {
    }

    /**
     * Invoked when a transaction failure has occurred.
     */
    public void transactionFailure
            (HttpTransaction txn, ChannelConnectionHandler connection_handler, com.aldelix.util.Error err)
    {
    }

    /**
     * Set once in the constructor; a null source would fail on the first completed request.
     */
    private DiagnosticResponseSource _response_source = null;
}
