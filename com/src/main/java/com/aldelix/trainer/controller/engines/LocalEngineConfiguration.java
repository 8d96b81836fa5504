/*
 * Represents the playback engine running in this JVM. Connecting returns the shared local engine,
 * renamed to the text-resource name, and application control returns the local agent instance. The
 * private constructor makes INSTANCE the only configuration of this class.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.IAgentApplication;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * The playback engine running inside this JVM; there is only one.
 */
public class LocalEngineConfiguration extends EngineConfiguration
{
    private LocalEngineConfiguration ()
    {
    }

    @Override
    public IAgentApplication getApplicationControl () throws RemoteException, NotBoundException
    {
        return AgentApplication.getLocalInstance();
    }

    @Override
    protected iPlaybackEngine connectToEngine () throws RemoteException, NotBoundException
    {
        // The engine is a shared singleton, so it takes this configuration's name again on every
        // connection.
        iPlaybackEngine engine = LocalPlaybackEngine.getInstance();
        engine.setName(getEngineName());
        return engine;
    }

    @Override
    public String getEngineName ()
    {
        return TextFactory.getText("LocalEngineConfiguration.name");
    }

    /**
     * Created once, at class load.
     */
    public static final LocalEngineConfiguration INSTANCE = new LocalEngineConfiguration();
}
