package com.dalvinia.net.http;

/**
 * Factory used to produce a {@link HttpClientConnection}.
 */

public interface HttpConnectionFactory {
    /**
     * Creates an SSL HttpConnection appropriate for an SSL request to the given hostname on the given port.
     *
     * @param host        Hostname to target for this connection.
     *
     * @param port        Port to connect on.
     *
     * @param ctx Network context for the connection.
     *
     * @return An <CODE>HttpClientConnection</CODE> instance.
     */
    public HttpClientConnection createSslConnection( String host, int port, NetworkContext ctx );
    
    /**
     * Creates an HttpConnection appropriate for an HTTP request.
     *
     * @param host        Hostname to target for this connection.
     *
     * @param port        Port to connect on.
     *
     * @param ctx Network context for the connection.
     *
     * @return An <CODE>HttpClientConnection</CODE> instance.
     */
    public HttpClientConnection createConnection( String host, int port, NetworkContext ctx );
}
