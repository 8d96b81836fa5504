package com.dalvinia.net.http.proxy;

/**
 * Listener interface for proxy activity events
 * 
 */
public interface ProxyActivityListener
{
    /**
     * Called when proxy activity starts.
     */
    public void activityStarted();

    /**
     * Called when proxy activity stops.
     */
    public void activityStopped();
}
