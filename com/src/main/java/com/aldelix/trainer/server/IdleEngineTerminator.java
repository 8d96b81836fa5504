/*
 * Keeps the idle-termination timer of IdleTerminator in step with a playback engine's status.
 * After registering for status events it applies the current status at once, running the timer
 * only while the engine is IDLE or STOPPING.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.controller.engines.EngineStatus;

class IdleEngineTerminator extends IdleTerminator implements PlaybackEngineStatusListener
{
    public IdleEngineTerminator(RemotePlaybackEngine engine)
    {
        engine.addPlaybackEngineStatusListener(this);
        statusChanged(engine.getStatus().ordinal());
    }

    public synchronized void statusChanged(int status_ordinal)
    {
        EngineStatus status = EngineStatus.values()[status_ordinal];

        boolean run_timer = false;
        switch (status)
        {
        case INITIALIZING:
        case RUNNING:
            run_timer = false;
            break;
        case IDLE:
        case STOPPING:
            run_timer = true;
            break;
        default:
            break;
        }

        // reset is called only when the wanted timer state changes, so repeated IDLE events do not
        // restart the countdown.
        if(_run_timer != run_timer)
        {
            _run_timer = run_timer;
            reset(_run_timer);
        }
    }

    private boolean _run_timer = false;
}
