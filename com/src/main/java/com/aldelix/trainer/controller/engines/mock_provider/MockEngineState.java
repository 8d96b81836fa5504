package com.aldelix.trainer.controller.engines.mock_provider;

/**
 * Simulated state of a mock cloud engine.
 */
enum MockEngineState {
    /** Launched, not running yet. */
    PENDING,
    /**
     * Reached after the pending time unless the failure draw turns the engine SPLAT.
     */
    RUNNING,
    /** Failed to start. */
    SPLAT,
    SHUTTING_DOWN,
    TERMINATED
}
