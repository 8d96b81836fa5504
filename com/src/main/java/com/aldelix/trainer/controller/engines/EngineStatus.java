package com.aldelix.trainer.controller.engines;

/**
 * State of a playback engine. The engine reports status changes by ordinal, so the order of the
 * constants must stay the same on controller and engine.
 */
public enum EngineStatus
{
    /** Ready to accept a test. */
    IDLE,
    /** Preparing a test. */
    INITIALIZING,
    /** Running a test. */
    RUNNING,
    /** Stopping its test. */
    STOPPING,
    /** Not reachable. */
    OFFLINE
}
