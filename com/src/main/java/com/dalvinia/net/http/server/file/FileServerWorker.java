package com.dalvinia.net.http.server.file;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.WorkerThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Performs server work if any of its connections have received
 * a HTTP request.
 */
public class FileServerWorker 
    extends WorkerThread
    implements TransactionListener
{

  public FileServerWorker(File fileroot)
  {
    // The name passed here is the worker thread's name.
    super("FileServerWorker");
    _fileroot = fileroot;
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

  /** 
   * Queues the completed request for the worker thread.
   */
  public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
  {
    // The cast assumes the handler came from a BrowserConnectionHandler, as the server's
    // handleConnection creates it; any other handler type fails here.
    WorkerTransactionWrapper wrapper = new WorkerTransactionWrapper(transaction,(BrowserConnectionHandler)handler);
    
    // Runs on the connection's thread, so the add is guarded against the worker removing entries
    // at the same time.
    synchronized(_pending_transactions) { _pending_transactions.add(wrapper); }
    receivedWork();
  }

  public boolean haveWorkToDo()
  {
    // Reads the size without the lock; a stale answer only delays or repeats a check.
    if (_pending_transactions.size() == 0)
      return false;
    else
	  return true;
  }
    
  public void doWork()
  {
    // Drains the queue, so requests that arrive while work is in progress are handled in the same
    // pass.
    while (_pending_transactions.size() > 0)
    {
      /* For each pending HTTP transaction, try to retrieve the document from the server. */
      WorkerTransactionWrapper txn = getNextTransaction();
      String url = txn._txn.getRequest().getRequestLine().getUrlString();

      if (_debug_progress == true) Debug.log.out("FileServerWorker.doWork: loading " + url);
      
      /* Attempt to retrieve the file in the specified URL. */
      File urlfile = new File(_fileroot, url);

      HttpResponse response = null;
      
      // Both tests are needed: a URL with ".." can name a file that exists outside the root, which
      // must get a 404 like a missing file.
      if (urlfile.exists() && isUnderRoot(urlfile)) 
      {
        /* Attempt to create a response with the file content. */
        try {
        	   // A read failure becomes null and falls through to the 404 below, so no request is
        	   // left without a response.
        	   response = HttpResponseFactory.createWithFileContent(urlfile, false);
        } catch (IOException e) { response = null; }
      }
      
      /* Return a 404 (file not found) if the attempted file retrieval failed. */
      if (response == null)
        response = HttpResponseFactory.createNotFound(txn._txn.getRequest());

      txn._txn.setResponse(response);

      if (_debug_progress == true) Debug.log.out("FileServerWorker.doWork: sending response for " + url);
      
      txn._handler.sendResponse(txn._txn);
    }
  }

  /** Keeps requested paths from escaping the file root. */
  private boolean isUnderRoot(File file)
  {
    try {
      // Canonical paths resolve ".." and links before comparing, so "/root/../etc" is not taken as
      // under "/root".
      String root = _fileroot.getCanonicalPath();
      String path = file.getCanonicalPath();
      // The separator check stops "/rootX" from matching the root "/root".
      return path.equals(root) || path.startsWith(root + File.separator);
    } catch (IOException e) { return false; }
  }
  
  private WorkerTransactionWrapper getNextTransaction() 
  {   
	  // Only called after the size check in doWork, so the list is never empty here.
	  synchronized(_pending_transactions) { return (WorkerTransactionWrapper)_pending_transactions.remove(0); }
  } 
  
  private ArrayList _pending_transactions = new ArrayList(20);

  /** A File object representing the root directory of files to be returned. */
  private File _fileroot;

  public static boolean _debug_progress = DebugProperties.getDebugState("FileServerWorker.progress");
} /* End of FileServerWorker class */
