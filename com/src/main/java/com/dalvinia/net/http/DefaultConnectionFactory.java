package com.dalvinia.net.http;

public class DefaultConnectionFactory implements HttpConnectionFactory {

    public static HttpConnectionFactory getDefaultFactory() {
        return FACTORY;
    }

    /**
     * A static instance of the DefaultConnectionFactory used by all objects
     * that do not have their own instance associated with them.
     */
    private static final HttpConnectionFactory FACTORY = 
            new DefaultConnectionFactory();
    
    
    /**
     * Returns null when the context does not use stream connections; callers must handle that.
     */
    public HttpClientConnection createSslConnection(String host, int port, NetworkContext context) {

        // Only stream connections are created by this factory.
        if (context.connectionsUseStream()) {
            return new SslStreamConnection(host, port);
        } else {
            return null;
        }
    }


    public HttpClientConnection createConnection(String host, int port, NetworkContext context) {
        // Only stream connections are created by this factory.
        if (context.connectionsUseStream()) {
            return new StreamConnection(host, port);
        } else {
            return null;
        }
    }
}
