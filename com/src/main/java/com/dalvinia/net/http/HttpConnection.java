package com.dalvinia.net.http;

import com.aldelix.util.ByteArrayUtils;

public abstract class HttpConnection {
    public abstract boolean isConnected();
    
    public abstract void close();
    
    public abstract boolean matches( String host, int port );

    /**
     * Checks the headers from the given message to see if the connection should be closed, and closes it if so.
     */
    public boolean checkConnectionClose( HttpMessage message ) {
        // A closed connection is left alone and reported as not closed by this call.
        if ( !isConnected() ) {
            return false;
        }
        
        HeaderSet headers = message.getHeaders();
        if ( headers == null ) {
            return false;
        }
        byte[] header_bytes = headers.peekBytes();

        HeaderSetMap map = headers.getMap();
        // Connection is checked before Proxy-Connection, so when both are present only Connection
        // decides.
        int index = map.findHeaderIndex( HeaderID.CONNECTION );
        if ( index == -1 ) {
            index = map.findHeaderIndex( HeaderID.PROXY_CONNECTION );
            if ( index == -1 ) {
                // With neither header, HTTP/1.0 closes by default while later versions keep the
                // connection open.
                if ( message.getStartLine().getVersion() == HttpVersion.V10 ) {
                    close();
                    return true;
                } else {
                    return false;
                }
            }
        }
        
        // Only a value equal to the close token, ignoring case, closes; a list such as "close,
        // foo" does not match.
        if ( ByteArrayUtils.equalsSubarrayIgnoreCase( header_bytes, map.getHeaderValueIndex( index ), map.getHeaderValueLength( index ), HttpConstants.CONNECTION_CLOSE_BYTES ) ) {
            close();
            return true;
        }
        
        return false;
    }

    
    /**
     * Stores the given <CODE>HttpConnectionList</CODE> object as the owner of this connection.  A connection can have only one owner.
     */
    public void setOwner( HttpConnectionList owner ) {
        _owner = owner;
    }

    /**
     * Notifies the <CODE>HttpConnectionList</CODE> owner of any status-changes within this connection.
     */
    protected void notifyOwner() {
        if ( _owner == null ) {
            return;
        }

        // The owner uses this to republish the entry so list observers see the change.
        _owner.connectionStateChange( this );
    }

    /**
     * Returns the number of times the connection has been created.
     *
     * @return Number of connection opens.
     */
    public int getOpenCount() {
        return _open_count;
    }

    /**
     * Increments the number of connection opens.
     */
    protected void incrementOpenCount() {
        _open_count ++;
        notifyOwner();
    }

    /**
     * Returns the number of http requests that have been processed.
     *
     * @return The number of completed transactions.
     */
    public int getCompletedTransactionCount() {
        return _completed_transaction_count;
    }
    
    /**
     * Increments the number of completed http transactions.
     */
    public void incrementCompletedTransactionCount() {
        _completed_transaction_count ++;
        notifyOwner();
    }
    
    /**
     * Returns the number of http transactions waiting a response the server.
     *
     * @return The number of pending transactions.
     */
    public int getPendingTransactionCount() {
        return _pending_transaction_count;
    }

    /**
     * Increments the number of http transactions waiting a response from the server.
     */
    public void incrementPendingTransactionCount() {
        _pending_transaction_count ++;
        notifyOwner();
    }

    /**
     * Decrements the number of http transactions waiting a response from the server.
     */
    public void decrementPendingTransactionCount() {
        // There is no floor at zero, so unmatched decrements make the count negative.
        _pending_transaction_count --;
        notifyOwner();
    }

    private HttpConnectionList _owner = null;

    private int _open_count                   = 0;
    private int _pending_transaction_count    = 0;
    private int _completed_transaction_count  = 0;
}
