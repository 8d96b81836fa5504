package com.aldelix.trainer.server;

/**
 * Told about every status change of a playback engine.
 */
public interface PlaybackEngineStatusListener
{
    /**
     * @param status_ordinal the ordinal of the new {@link com.aldelix.trainer.controller.engines.EngineStatus}
     */
    void statusChanged(int status_ordinal);
}
