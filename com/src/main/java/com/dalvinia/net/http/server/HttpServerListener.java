package com.dalvinia.net.http.server;

/** Listens for new server events. */
public interface HttpServerListener
{     
	/*************************  Start/Stop Events  *************************/
    
    /** Informs that the server has started.
     * 
     * @param port - the port on which the server is listening.
     */
    void started(HttpServer server, int port);
    
    /** Informs that the server has stopped. */
    void stopped(HttpServer server);
    

    
    
   
}
