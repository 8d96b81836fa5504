package com.dalvinia.servers;

/**
 * Mechanism used to register a class as interested in configuration
 * change events. Listeners should be invoked outside locks, and the listener
 * should return as quickly as possible.
 */

public interface ServerMonitorConfigurationListener
{
    /**
     * Method invoked when a monitor configuration has been added to the list of
     * monitors
     * 
     * @param configuration
     *            Monitor configuration added
     * 
     */

    void configurationAdded(ServerMonitorConfiguration configuration);

    /**
     * Invoked when the enable state of a monitor configuration has been changed
     * 
     * @param configuration
     *            Monitor configuration whose enable state is changed
     */

    void configurationStateChanged(ServerMonitorConfiguration configuration);

    /**
     * Invoked when a monitor configuration has been removed from the list of
     * monitors
     * 
     * @param configuration
     *            Monitor configuration removed
     */

    void configurationRemoved(ServerMonitorConfiguration configuration);

}
