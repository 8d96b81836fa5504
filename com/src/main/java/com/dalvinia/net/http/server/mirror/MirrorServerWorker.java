package com.dalvinia.net.http.server.mirror;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.Transactor;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.util.WorkerThread;

import java.util.ArrayList;

/**
 * Performs server work if any of its connections have received
 * a HTTP request.
 */
public class MirrorServerWorker 
   extends WorkerThread
   implements TransactionListener, ConnectionListener
{
  public MirrorServerWorker(IOChannelRunner runner, NetworkContext context, String hostname, boolean record_as_local)
  {
    // The name passed here is the worker thread's name.
    super("MirrorServerWorker");
    
    _hostname = hostname;
    _record_as_local = record_as_local;
    
    // Upstream requests go out through this worker's own connection pool, kept apart from other
    // workers.
    _transactor = new Transactor(new ServerConnectionHandlerPool(runner,context,null));
  }

  public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler)
  {
	  /* do nothing */  
  }
  
  public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler)
  {
	  /* do nothing */  
  }
  
  public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
  {
	  /* do nothing */  
  }
  
  public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler handler)
  {
	  /* do nothing */  
  }
  
  public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler handler, com.aldelix.util.Error e)
  {
	  /* do nothing */  
  }
  
  public void connectionInitiated(ChannelConnectionHandler handler)
  {
	  /* do nothing */  
  }
  
  public void connectionOpened(ChannelConnectionHandler handler)
  {
	  /* do nothing */  
  }
  
  /** 
   * The browser connection this worker serves has closed: its upstream connections are closed
   * and the worker thread stops.
   */
  public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error e)
  {
    _transactor.dispose();
    dispose();
  }
  
  /** 
   * Queues the completed request for the worker thread.
   */
  public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
  {
    // The cast assumes the handler is a BrowserConnectionHandler, as MirrorWebServer creates it.
    WorkerTransactionWrapper wrapper = new WorkerTransactionWrapper(transaction,(BrowserConnectionHandler)handler);
        
    // Guarded because the connection thread adds while the worker thread removes.
    synchronized(_pending_transactions) { _pending_transactions.add(wrapper); }
    receivedWork();

  }

  public boolean haveWorkToDo()
  {
    // Unlocked read; a stale value only delays or repeats a check.
    if (_pending_transactions.size() == 0)
      return false;
    else
	  return true;
  }
    
  /**
   * Iterate through each pending transaction, send a request to the
   * downstream URL, and fashion a response with the downstream response.
   */
  public void doWork()
  {
    // Loops until the queue is empty, handling requests queued during the pass.
    while (_pending_transactions.size() > 0)
    {
      WorkerTransactionWrapper txn = getNextTransaction();

      /* Make a copy of the request coming in, then set the upstream host. */
      HttpRequest proxied_request = HttpRequestFactory.cloneRequest(txn._txn.getRequest());
      // The Host header is rewritten on the clone only, so the incoming request keeps its own host
      // unless replaced below.
      proxied_request.getHeaders().setHeaderValue(proxied_request.getHeaders().findHeaderByID(HeaderID.HOST),_hostname);
      
      /* Send the request to the upstream host server. */
      HttpTransaction upstream_txn = new HttpTransaction();
      // The upstream call keeps the same scheme as the incoming connection.
      upstream_txn.setSecure(txn._txn.isSecure());
      upstream_txn.setRequest(proxied_request);

      // When not recording as local, the stored transaction shows the request as sent upstream,
      // with the mirrored host.
      if (_record_as_local == false)
        txn._txn.setRequest(proxied_request);
      
      // Runs synchronously on this thread; each request waits for the previous upstream call to
      // finish.
      _transactor.execute(upstream_txn);
      
      /* Send a response back out the channel based upon success or failure. */
      if (_transactor.isSuccessful() == true)
        txn._txn.setResponse(_transactor.getResponse());
      else
        txn._txn.setResponse(HttpResponseFactory.createErrorResponse(_transactor.getError()));

      if (_debug_progress == true) Debug.log.out("MirrorServerWorker.doWork: sending response for " + txn._txn.getRequest().getDescription());
      
      // A response is always sent, either the upstream one or an error response built from the
      // failure.
      txn._handler.sendResponse(txn._txn);
    }
  }
  
  private WorkerTransactionWrapper getNextTransaction() 
  {   
	  // Only called after doWork's size check, so the list is not empty.
	  synchronized(_pending_transactions) { return (WorkerTransactionWrapper)_pending_transactions.remove(0); }
  } 
  
  private ArrayList _pending_transactions = new ArrayList(20);

  private Transactor _transactor;
  
  /** The upstream host being mirrored. */
  private String _hostname;
  
  /** 
   * A flag that specifies whether responses that are
   * recorded are handled as local or not.
   */
  private boolean _record_as_local;
  
  public static boolean _debug_progress = DebugProperties.getDebugState("MirrorServerWorker.progress");
} /* End of MirrorServerWorker class */
