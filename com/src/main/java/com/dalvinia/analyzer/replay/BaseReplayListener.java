/*
 * Implements every ReplayerListener callback as an empty method, so subclasses override only the
 * ones they need.
 */
package com.dalvinia.analyzer.replay;

public class BaseReplayListener implements ReplayerListener
{
    
    public BaseReplayListener() {
    }
    
    @Override
    public void aboutToStartReplay() {
    }
    
    @Override
    public void replayStarted() {
    }
    
    @Override
    public void replayPaused() {
    }
    
    @Override
    public void replayStopped() {
    }
    
    @Override
    public void isThinking(boolean thinking) {
    }
    
    @Override
    public void pageCompleted(Object locator) {
    }
}
