package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;

/** Starts a termination timer while idle (when idle termination is enabled) and cancels it otherwise.
 */
public abstract class IdleTerminator
{
    protected synchronized void reset(boolean is_idle)
    {
        // A new idle period always cancels any running timer first, so at most one timer exists.
        if(SystemProperties.getInstance().isIdleEngineTerminationEnabled() && is_idle)
        {
            if(_thread != null)
            {
                _thread.cancel();
                _thread = null;
            }
            _thread = new TerminationTimerThread(SystemProperties.getInstance().getIdleEngineTerminationDuration());
        }
        else if(_thread != null)
        {
            _thread.cancel();
            _thread = null;
        }
    }

    private TerminationTimerThread _thread;
}
