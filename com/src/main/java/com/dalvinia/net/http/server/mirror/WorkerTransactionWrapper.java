package com.dalvinia.net.http.server.mirror;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;

/**
 * Wraps an HttpTransaction as the object is passed to
 * the worker thread along with the handler.
 */
class WorkerTransactionWrapper
{
  /**
   * Pairs the transaction with the handler that must send its response.
   */
  public WorkerTransactionWrapper(HttpTransaction txn, BrowserConnectionHandler handler)
  {
    _txn = txn;
    _handler = handler;
  }

  HttpTransaction         _txn;
  BrowserConnectionHandler _handler;

}
