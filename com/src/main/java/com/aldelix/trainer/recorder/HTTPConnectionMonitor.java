/*
 * Tracks which connections the recorder has in each phase of an HTTP exchange and when anything
 * last happened. Recorder callbacks move a connection from sending to waiting to receiving and
 * then out. Connection-opening and restart events only refresh the activity time. The query
 * methods derive sending, waiting, receiving, idle, active and stalled states from whether those
 * sets are empty, and waitingOn reports the host and port of tracked server connections.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Set;

public class HTTPConnectionMonitor implements iConnectionMonitor, iHTTPRecorderListener, ConnectionListener,
        TransactionListener {

    //connections in specific states
    private Set<ChannelConnectionHandler> _num_sending = new HashSet<ChannelConnectionHandler>();
    private Set<ChannelConnectionHandler> _num_waiting = new HashSet<ChannelConnectionHandler>();
    private Set<ChannelConnectionHandler> _num_receiving = new HashSet<ChannelConnectionHandler>();

    /**
     * Milliseconds since the epoch of the latest event; it stays 0 until the first callback.
     */
    private long _last_activity;

    /**
     * Constructing a monitor subscribes it to the Recorder singleton for recorder, transaction and
     * server connection events, so tracking starts without further calls.
     */
    public HTTPConnectionMonitor() {
        Recorder.getInstance().addRecorderListener(this);
        Recorder.getInstance().addTransactionListener(this);
        Recorder.getInstance().addServerConnectionListener(this);
    }

    @Override
    public void requestStarted(HttpTransaction trx, ChannelConnectionHandler conn) {
        //add connection to sending list
        _num_sending.add(conn);
        activity();
    }

    @Override
    public void requestCompleted(HttpTransaction trx, ChannelConnectionHandler conn) {
        //move the connection to the waiting list
        _num_sending.remove(conn);
        _num_waiting.add(conn);
        activity();
    }

    @Override
    public void responseStarted(HttpTransaction trx, ChannelConnectionHandler conn) {
        //move the connection to the receiving list
        _num_waiting.remove(conn);
        _num_receiving.add(conn);
        activity();
    }

    @Override
    public void responseCompleted(HttpTransaction trx, ChannelConnectionHandler conn) {
        //remove the connection from the receiving list
        _num_receiving.remove(conn);
        activity();
    }

    @Override
    public void transactionFailure(HttpTransaction trx, ChannelConnectionHandler conn,
            com.aldelix.util.Error error) {
        //remove the transaction from the network activity lists
        _num_sending.remove(conn);
        _num_receiving.remove(conn);
        _num_waiting.remove(conn);
        activity();
    }

    @Override
    public void transactionRestartedForCAN(HttpTransaction trx, ChannelConnectionHandler conn) {
        //just track as activity
        activity();
    }

    @Override
    public void connectionInitiated(ChannelConnectionHandler conn) {
        activity();
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler conn) {
        activity();
    }

    @Override
    public void connectionClosed(ChannelConnectionHandler conn, com.aldelix.util.Error error) {

    }

    @Override
    public void finishedWebPage(WebPage webpage) {

    }

    @Override
    public void finishedCommand(HttpTransaction trx) {

    }

    /**
     * Starting or stopping a recording empties the sending and receiving sets, so connections from
     * an earlier session do not keep isActive true.
     */
    @Override
    public void started() {
        //clear lists
        _num_sending.clear();
        _num_receiving.clear();
    }

    @Override
    public void stopped() {
        //clear lists
        _num_sending.clear();
        _num_receiving.clear();
    }

    private void activity() {
        _last_activity = System.currentTimeMillis();
    }

    @Override
    public long lastActivity() {
        return _last_activity;
    }

    @Override
    public boolean isSending() {
        return _num_sending.size() > 0;
    }

    @Override
    public boolean isReceiving() {
        return _num_receiving.size() > 0;
    }

    @Override
    public boolean isWaiting() {
        return _num_waiting.size() > 0;
    }

    @Override
    public boolean isIdle() {
        return !isSending() && !isReceiving() && !isWaiting();
    }

    @Override
    public boolean isStalled() {
        // Stalled means at least one connection is waiting for a response while none is sending or
        // receiving. One waiting connection alone gives true; adding one receiving connection
        // gives false.
        return !isActive() && isWaiting();
    }

    @Override
    public boolean isActive() {
        return isSending() || isReceiving();
    }

    @Override
    public Set<String> waitingOn() {
        Set<String> set = new HashSet<String>();
        try {
            // The three sets are merged first, so a connection in more than one set is looked at
            // once, and two connections to the same host and port yield one entry.
            Set<ChannelConnectionHandler> copy = new HashSet<ChannelConnectionHandler>();
            copy.addAll(_num_sending);
            copy.addAll(_num_waiting);
            copy.addAll(_num_receiving);
            for (ChannelConnectionHandler conn : copy) {
                // Handlers other than ServerConnectionHandler add nothing to the result.
                if (conn instanceof ServerConnectionHandler) {
                    set.add(((ServerConnectionHandler) conn).getHostPort());
                }
            }
        } catch (ConcurrentModificationException cme) {
            //return what was collected so far
        }
        return set;
    }

}
