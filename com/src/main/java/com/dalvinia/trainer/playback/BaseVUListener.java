/*
 * Gives each of VUEventListener's twenty callbacks an empty body, so a listener can extend this
 * class and override only the events it handles. Nothing is recorded or forwarded here, and the
 * parameter names, such as success where BCState says completed, carry no behaviour.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;

/**
 * Not final and has no state, so subclasses inherit only the no-op methods.
 */
public class BaseVUListener implements VUEventListener {
    public void started() {}
    public void paused() {}
    public void stop() {}
    public void thinking(boolean thinking_on) {}
    public void bcStarted() {}
    public void bcEnded(boolean result) {}
    public void loopStarted() {}
    public void loopEnded(boolean success) {}
    public void pageStarted(Object page) {}
    public void pageEnded(Object page, boolean success) {}
    public void connectionInitiated(ChannelConnectionHandler handler) {}
    public void connectionOpened(ChannelConnectionHandler handler) {}
    public void connectionClosed(ChannelConnectionHandler handler, Error error) {}
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {}
    public void errorRecorded(Error error) {}
}
