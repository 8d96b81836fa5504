package com.dalvinia.analyzer.replay;

/**
 * ReplayerListener whose every callback does nothing, for callers that need a listener but want no
 * events.
 */
public class NoopReplayerListener implements ReplayerListener
{

    /** 
     * Notify the listener that the replay operation is about to be started
     */
    @Override
    public void aboutToStartReplay()
    {
        // empty method
    }

    /** 
     * Notify the listener that the replay has started
     */	
    @Override
    public void replayStarted()
    {
        // empty method
    }

    /**
     * Notify the listener that the replay has been paused
     */
    @Override
    public void replayPaused()
    {
        // empty method
    }

    /**
     * Notify the listener that the replay has been stopped
     */
    @Override
    public void replayStopped()
    {
        // empty method
    }

    /**
     * Notify the listeners whether the replayer is thinking or not.
     * 
     * @param thinking <code>true</code> if the replayer is thinking; 
     *                 <code>false</code> otherwise.
     */
    @Override
    public void isThinking(boolean thinking)
    {
        // empty method
    }

    /** 
     * Notify the listeners that the specified page has been processed.
     */
    @Override
    public void pageCompleted(Object locator)
    {
        // empty method
    }
}
