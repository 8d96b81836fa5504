package com.dalvinia.net.http;

import java.util.ArrayList;

import org.apache.commons.collections.ObservableList;

/**
 * Contains a set of {@link HttpConnection} objects.
 */

public class HttpConnectionList {
    /**
     * Creates an empty HttpConnectionList object.
     */
    public HttpConnectionList() {
        // Wrapped so listeners can watch connections being added and changed.
        _connections = new ObservableList( new ArrayList<HttpConnection>() );
    }

    /**
     * Returns a connection from the set to use for the request.
     *
     * @param host      Name of the host server to connect with.
     * @param port      Port number to connect on.
     * @param is_ssl    True if the connection will be Secure Sockets Layer; false otherwise.
     * @param context   Associated NetworkContext containing various settings and resources.
     *
     * @return  Returns the first connection in the set that matches the host server
     *          and may be used; otherwise a new connection object is created and added.
     */
    public HttpConnection getConnection( String host, int port, boolean is_ssl, NetworkContext context ) {
        // Loop through and see if anyone has a match.
        for ( int ii=0; ii < _connections.size(); ii++ ) {
            HttpConnection connection = (HttpConnection)_connections.get( ii );
            
            if ( connection.matches( host, port ) ) {
                // With reuse on, a matching but disconnected connection is handed back for the
                // caller to reopen.
                if ( _reuse_connections || connection.isConnected() ) {
                    return connection;
                }
            }
        }

        // No usable connection matched, so create a new one.
        HttpConnection connection = null;
        if ( is_ssl ) {
            // Matching ignores is_ssl, so an existing plain connection to the same host and port
            // can be returned for an SSL request.
            connection = _factory.createSslConnection( host, port, context );
        } else {
            connection = _factory.createConnection( host, port, context );
        }
        
        connection.setOwner( this );
        // New connections go to the front, so they are found first on the next lookup.
        _connections.add( 0, connection );
        return connection;
    }

    public HttpConnection getConnection( int index ) {
        if ( index >= 0 && index < _connections.size() ) {
            return (HttpConnection)_connections.get( index );
        }
        
        return null;
    }
    
    public void add( HttpConnection connection ) {
        connection.setOwner( this );
        _connections.add( 0, connection );
    }
    
    public int size() {
        return _connections.size();
    }
    
    public ObservableList getObservableList() {
        return _connections;
    }
    
    /**
     * Function to close all the stored http connections.
     */
    public void closeAll() {
        for ( int ii=0; ii < _connections.size(); ii++ ) {
            HttpConnection conn = (HttpConnection)_connections.get( ii );
            if ( conn.isConnected() ) {
                conn.close();
            }
        }
    }
    
    public void connectionStateChange( HttpConnection connection ) {
        int index = _connections.indexOf( connection );
        if ( index == -1 ) {
            return;
        }
        
        // Setting the same object back triggers an observable change event without altering the
        // list.
        _connections.set( index, connection );
    }

    public void setReuse( boolean reuse ) {
        _reuse_connections = reuse;
    }

    public void setConnectionFactory( HttpConnectionFactory factory ) {
        _factory = factory;
    }

    public HttpConnectionFactory getConnectionFactory() {
        return _factory;
    }
    
    public void clear() {
        // Removes the entries without closing them; call closeAll first to release the
        // connections.
        this.getObservableList().clear();
    }
    
    private boolean             _reuse_connections = true;
    /**
     * Each list starts with the default factory unless setConnectionFactory replaces it.
     */
    private HttpConnectionFactory  _factory = DefaultConnectionFactory.getDefaultFactory();
    private ObservableList      _connections;
}
