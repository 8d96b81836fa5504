/*
 * Opens connections to a remote playback engine and to its agent control, both at the host and
 * port that a subclass reports through getAddress. Each call resolves the address anew, and a null
 * address fails with a RemoteException before any remote lookup.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.RemotePlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.agent.RemoteAgentConfiguration;
import com.dalvinia.net.hostname.HostPort;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

public abstract class BaseRemoteEngineConfiguration extends EngineConfiguration 
		implements RemoteAgentConfiguration  {

	@Override
	protected iPlaybackEngine connectToEngine() throws RemoteException, NotBoundException {
		HostPort hostport = getAddress();
		if (hostport == null) {
			throw new RemoteException("Engine has no address!");
		}
		iPlaybackEngine engine = RemotePlaybackEngine.getInstance(
				hostport.getHostName().toString(), hostport.getPort(), null);
		// The engine handle is labelled with this configuration's engine name before it is handed
		// back.
		engine.setName(getEngineName());
		return engine;
	}
	
	@Override
	public IAgentApplication getApplicationControl() throws RemoteException, NotBoundException {
		HostPort hostport = getAddress();
		if (hostport == null) {
			throw new RemoteException("Engine has no address!");
		}
		return RemotePlaybackEngine.getAgentControl(hostport.getHostName().toString(), 
				hostport.getPort(), null);
	}

	public abstract HostPort getAddress();
	
}
