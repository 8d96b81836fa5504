package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Gives access to the playback engine behind a configuration.
 */
public interface EngineAccessor
{
    /**
     * @return the engine, connecting to it if needed
     */
    iPlaybackEngine getEngine() throws RemoteException, NotBoundException;
}
