/*
 * Receives client-wide notices: started after the client's runner starts, stopped before it is
 * disposed.
 */
package com.dalvinia.net.http.client;

public interface HttpClientListener
{
    void started();
    void stopped();
}
