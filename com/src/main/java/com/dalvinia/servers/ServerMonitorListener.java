/*
 * Callbacks for changes to a manager's active service and to monitor sample definitions.
 */
package com.dalvinia.servers;

public interface ServerMonitorListener
{
	public void activeServiceChanged(ServerMonitorManager manager);
	public void sampleDefinitionChangeReceived(ServerMonitor monitor);
}
