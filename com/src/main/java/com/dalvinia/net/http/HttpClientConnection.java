package com.dalvinia.net.http;

import java.io.IOException;

/**
 * Common implementation of a client <CODE>HttpConnection</CODE> class.
 *
 */

public abstract class HttpClientConnection extends HttpConnection {

    /**
     * Create an HTTP connection object to the given host and port.
     *
     * @param
     *    host  Contains the host to connect to.
     *
     * @param
     *    port  Contains the port to connect on.
     */
    public HttpClientConnection( String host, int port )
    {
        _host = host;
        _port = port;
    }

    /**
     * Prepares this connection for communications.
     * This method is intended for the implementor to initialize the communications
     * channel.
     */
    public abstract void open() throws IOException;

    /**
     * {@inheritDoc}
     *
     * When the port and host name match, then we have a match.
     */
    @Override
    public boolean matches( String host, int port ) {
        // A null _host throws here; host comparison is case-sensitive.
        if ( !_host.equals( host ) ) {
            return false;
        } else if ( _port != port ) {
            return false;
        }

        return true;
    }

    /**
     * Returns the host name and port in the format: host:port.
     *
     * @return
     *    Returns the description of the address of this connection.
     */
    @Override
    public String toString() {
        // Returns the host and port as given to the constructor.
        return _host + ":" + _port;
    }

    protected String _host = null;
    protected int    _port = 0;
}
