/*
 * Callback interface for the stages of an HTTP transaction on a channel connection: request start
 * and end, response start and end, transactionRestartedForCAN, and failure with an Error. Each
 * callback receives the transaction and its connection handler.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpTransaction;

public interface TransactionListener {

    public void requestStarted(HttpTransaction hTxn, ChannelConnectionHandler connectionHandler);
    public void requestCompleted(HttpTransaction hTxn, ChannelConnectionHandler connectionHandler);
    public void responseStarted(HttpTransaction hTxn, ChannelConnectionHandler connectionHandler);
    public void responseCompleted(HttpTransaction hTxn, ChannelConnectionHandler connectionHandler);
    public void transactionRestartedForCAN(HttpTransaction hTxn, ChannelConnectionHandler connectionHandler);
    public void transactionFailure(HttpTransaction hTxn, ChannelConnectionHandler connectionHandler, com.aldelix.util.Error error);
}
