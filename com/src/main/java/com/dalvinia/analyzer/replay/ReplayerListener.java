/*
 * Notifications the replayer sends as a replay is prepared, starts, pauses, thinks, completes
 * pages and stops.
 */
package com.dalvinia.analyzer.replay;

/**
 * Receives replay progress notifications.
 */
public interface ReplayerListener {

    void aboutToStartReplay();

    void replayStarted();

    void replayPaused();

    void replayStopped();

    void isThinking(boolean thinking);

    void pageCompleted(Object page);
}
