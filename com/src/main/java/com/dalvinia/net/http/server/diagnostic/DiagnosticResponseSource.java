package com.dalvinia.net.http.server.diagnostic;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * Provides a diagnostic server with a means of retrieving responses.
 */
public interface DiagnosticResponseSource
{

    /**
     * Finds the response to send for the given request and then sends it using the given connection handler.
     */
    public void sendResponse(HttpRequest request, BrowserConnectionHandler connection_handler);

}
