/*
 * Prints server monitor configuration events to standard error, one line per addition, state
 * change or removal, naming the monitor's host; HeadlessLoadtestExecutor registers it for the
 * length of a run.
 */
package com.dalvinia.commandline;

import com.dalvinia.servers.ServerMonitorConfiguration;
import com.dalvinia.servers.ServerMonitorConfigurationListener;

class ServerConfigListener implements ServerMonitorConfigurationListener
{
    public void configurationAdded(ServerMonitorConfiguration inAdded)
    {
        System.err.println("Server monitor " + inAdded.getHost() + " added.");
    }

    public void configurationStateChanged(ServerMonitorConfiguration inChanged)
    {
        // The state shown is whatever isEnabled returns when the callback runs.
        System.err.println("Server monitor " + inChanged.getHost() + " is now " + (inChanged.isEnabled() ? "enabled" : "disabled") + ".");
    }

    public void configurationRemoved(ServerMonitorConfiguration inRemoved)
    {
        System.err.println("Server monitor " + inRemoved.getHost() + " removed.");
    }
}
