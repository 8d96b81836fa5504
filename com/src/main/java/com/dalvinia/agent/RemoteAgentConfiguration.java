package com.dalvinia.agent;

import com.dalvinia.util.Version;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Describes a remote agent by version, display name and enabled flag, and returns its
 * IAgentApplication, which may fail with RMI exceptions.
 */
public interface RemoteAgentConfiguration
{
	public Version getVersion();
	public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException;
	public boolean isEnabled();
	public String getDisplayName();

}
