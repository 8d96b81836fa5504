package com.dalvinia.net.http.io;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.HttpRequestParser;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Base class for handing HTTP connections to a browser. It implements the following functionality:
 * <ul>
 * <li>parsing of HTTP requests
 * <li>creates HttpTransactions.
 * <li>notifies listeners about the input and output as well as connection events.
 * </ul>
 * 
 * It does not implement the really complicated logic of writing the HTTP response to the output channel. It provides abstract method that are
 * implemented by the derived classes.
 * 
 */
public abstract class BrowserConnectionHandler extends BaseChannelConnectionHandler
{
  protected BaseChannelHandler _channel_handler;
  protected HttpTransaction _current_txn;

  public BrowserConnectionHandler(IOChannelRunner runner, ChannelConnection connection)
  {
    // Clears the parser, current transaction and error before the fields are assigned, so
    // construction and setConnection start from the same state.
    reset();
    _runner = runner;
    _connection = connection;
    // The channel handler is built last because createChannelHandler may be overridden and reads
    // the runner and connection.
    _channel_handler = createChannelHandler(runner, connection.getChannel());
    if (_debug_progress)
    {
      Debug.log.out("BrowserConnectionHandler() " + _channel_handler.toString() + " - connection=" + _connection);
    }
  }

  /**
   * Creates the BaseChannelHandler. You should override this method if you want to customize the way the BaseChannelHandler reads and writes
   * data or filters the incoming and outgoing data.
   */
  protected BaseChannelHandler createChannelHandler(IOChannelRunner runner, SocketChannel channel)
  {
    return new BaseChannelHandler(runner, channel, new BaseChannelHandlerOwnerImpl());
  }

  /**
   * Instructs the handler to close the channel and the connection otherwise do whatever it does best when closing a connection to the browser.
   */
  public void close(Error error)
  {
    // The error is remembered so that handleClose can pass it on to listeners when the channel
    // reports the close.
    _error = error;
    if (error == null)
    {
      _channel_handler.close(null);
    }
    else
    {
      _channel_handler.close(error.getException());
    }
  }

  /**
   * Returns true if this is an SSL-secured connection.
   */
  public boolean isSecured()
  {
    if (_channel_handler instanceof BaseChannelHandlerSSL)
    {
      BaseChannelHandlerSSL ssl_handler = (BaseChannelHandlerSSL)_channel_handler;
      return ssl_handler.isSecured();
    }
    return false;
  }

  /**
   * Handles the closing of the connection with the browser.
   * 
   * @param error
   */
  public void handleClose(Error error)
  {
    // Runs at most once per connection: the channel handler reports a close once, and only after
    // the channel is closed, when isConnected and isConnectionPending are already false.
    if (_connection == null) return;
    if (error != null)
    {
      _error = error;
    }

    if (_debug_progress)
    {
      Debug.log.out("BrowserConnectionHandler.close() " + _channel_handler.toString());
      if (_error != null)
      {
        Debug.log.out("  ERROR: " + _error.getDescription());
      }
    }
    // if there is a current transaction then we must inform external listeners about the abnormal transaction completion:
    if (_current_txn != null && _error == null)
    {
      _error = new NetworkError(TextFactory.getText("NetworkError.browser_connection_closed"), null);
    }
    if (_current_txn != null)
    {
      _txn_listener.transactionFailure(_current_txn, this, _error);
    }
    // Connection listeners are told about every close, with or without a current transaction.
    _conn_listener.connectionClosed(this, _error);
  }

  
  protected abstract void handleOutputComplete();

  public IOChannelHandler getIOChannelHandler()
  {
    return _channel_handler;
  }

  /**
   * Receives the callbacks of the IO Handler for the connection channel.
   */
  class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner
  {

    @Override
    public void service()
    {
    }

    /**
     * Invoked by the IO Handler when there is data ready to be processed.
     */
    @Override
    public void processInputBytes(ByteBuffer input_buffer)
    {
      if (_debug_progress)
      {
        Debug.log.out("BrowserConnectionHandler.processInputBytes() " + _channel_handler.toString() + " - " + input_buffer.remaining()
          + " bytes ready to be processed");
      }
      // The transaction is created on the first input byte, so listeners see requestStarted before
      // any parsing.
      if (_current_txn == null)
      {
        startNewTransaction();
      }

      // One buffer may hold several pipelined requests; the loop keeps parsing until every byte is
      // consumed.
      while (input_buffer.hasRemaining())
      {

        try
        {
          _parser.parseData(input_buffer);
        }
        catch (ParsingException e)
        {
          // A malformed request closes the whole connection and the rest of the buffer is dropped.
          close(new NetworkError(TextFactory.getText("NetworkError.parse_error_browser"), e));
          return;
        }

        // The parser is reset inside requestCompleted, so the next loop pass starts a fresh
        // request.
        if (_parser.isComplete())
        {
          requestCompleted();
        }
      }
    }

    /**
     * Invoked by the IO Handler when it is ready to write data out.
     * 
     * @param output_buffer
     */
    @Override
    public boolean getOutputBytes(ByteBuffer output_buffer)
    {
      if (!haveResponseToWrite())
        return false;

      if (_debug_progress)
      {
        Debug.log.out("BrowserConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - will try to write something.");
      }

      // The start-up work and the responseStarted notification happen once per response, on the
      // first write callback.
      if (!responseInProgress())
      {
        // The implementation subclass does not produce the response immediately.
        // Give him a chance to prepare for writing the response here:
        startResponse();
        if (_debug_progress)
        {
          Debug.log.out("BrowserConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - starting the response.");
        }
        _txn_listener.responseStarted(_current_txn, BrowserConnectionHandler.this);
      }
      fillOutputBuffer(output_buffer);
      // Returning false tells the IO handler there is nothing more to write right now.
      return haveDataToWrite();
    }

    /** 
     * Called back by the IO Handler when the output was fully written out.
     */
    @Override
    public void outputComplete()
    {
      handleOutputComplete();
    }

    @Override
    public void channelInitiated(SocketChannel channel, String host, int port)
    {
    }

    @Override
    public void channelConnected(SocketChannel channel)
    {
    }

    /**
     * Called back by the IO Handler when the channel failed to connect.
     */
    @Override
    public void channelConnectionFailed(Throwable throwable)
    {
    }

    /**
     * Called back by the IO Handler when the channel has closed.
     */
    @Override
    public void channelClosed(Throwable throwable)
    {
      // The closing cause is wrapped only when a request was in progress; an idle connection
      // closes without an error.
      if (_current_txn != null)
      {
        NetworkError e = new NetworkError(TextFactory.getText("NetworkError.browser_connection_closed"), throwable);
        handleClose(e);
      }
      else
      {
        handleClose(null);
      }
    }

  }

  protected void requestCompleted()
  {
    // A copy is taken because the parser is reset and reused right after.
    HttpRequest req = _parser.getRequestCopy();
    _parser.reset();
    if (_current_txn == null)
    {
      startNewTransaction();
    }
    // Only one request is submitted at a time; pipelined requests wait in the queue until the
    // current response completes.
    if (_current_txn.getRequest() == null)
    {
      _current_txn.setRequest(req);
      submitCurrentRequest();
    }
    else
    { // we have already a request pending for this connection so put it into queue:
      _queued_requests.add(req);
    }
  }

  private void submitCurrentRequest()
  {
    // Balanced by decrementPendingTransactionCount in responseCompleted.
    _connection.incrementPendingTransactionCount();
    if (_debug_progress) Debug.log.out("BrowserConnectionHandler.submitCurrentRequest() " + _channel_handler + "\n" + _current_txn.getRequest());
    if (_debug_summary) Debug.log.out("BrowserConnectionHandler.submitCurrentRequest() " + _channel_handler + "\n  req="
      + _current_txn.getRequest().getRequestLine());
    _txn_listener.requestCompleted(_current_txn, this);
  }

  /**
   * Package-private so the inner owner class and subclasses in this package can start a
   * transaction.
   */
  void startNewTransaction()
  {
    _current_txn = new HttpTransaction();
    _current_txn.setSecure(isSecured());
    _txn_listener.requestStarted(_current_txn, BrowserConnectionHandler.this);
  }

  /**
   * True if there is some data requiring immediate write to the socket.
   */
  protected abstract boolean haveDataToWrite();

  /**
   * Returns true if there is something to send to the browser.
   */
  protected abstract boolean haveResponseToWrite();

  /**
   * Prepares the response for sending.
   */
  protected abstract void startResponse();

  /**
   * Returns true if the response is currently being written to the socket.
   */
  protected abstract boolean responseInProgress();

  /**
   * Will attempt to write out all data contained in the given destination buffer. Returns the number of bytes written out.
   * 
   * @param output_buffer
   */
  protected abstract int fillOutputBuffer(ByteBuffer output_buffer);

  /**
   * Perform appropriate actions when the current response was fully written out.
   */
  protected void responseCompleted()
  {
    if (_current_txn == null) return;
    // isSecured is sampled before listeners run, so a connection that became secured during this
    // response can be detected below.
    boolean secured = isSecured();
    final HttpTransaction txn = _current_txn;
    // Cleared before listeners are notified so that a re-entrant sendResponse for this transaction
    // is ignored.
    _current_txn = null;

    if (_debug_progress)
    {
      if (txn.getResponse() == null)
        Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine());
      else if (_debug_show_response)
        Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine()
          + "\n" + txn.getResponse().toString(true));
      else
        Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine()
          + "\n" + txn.getResponse().toString(false));
    }

    _connection.incrementCompletedTransactionCount();
    _connection.decrementPendingTransactionCount();

    _txn_listener.responseCompleted(txn, BrowserConnectionHandler.this);

    HttpResponse res = txn.getResponse();
    // A completed transaction without a response is logged with a stack trace, and the queue is
    // left untouched.
    if (res == null)
    {
      Debug.log.out("BrowserConnectionHandler.responseCompleted() - ", new Exception());
      return;
    }
    boolean close;
    // A close requested by finishResponseAndClose or by a response ending at connection close
    // takes priority over keep-alive rules.
    if (_must_close_after_response || res.isTerminatedByClose())
    {
      if (_debug_progress) Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler
        + " - closing connection with browser as required by the response headers.");
      close(null);
      close = true;
    }
    else if (!secured && isSecured())
    {
      // the connection became secured during this response: keep it open
      close = false;
    }
    else
    {
      close = _connection.checkConnectionClose(res);
      if (_debug_progress && close)
      {
        Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler
          + " - closing connection with browser as determined by the connection.");
      }
    }

    // Closing throws away any queued pipelined requests; they never reach the listeners.
    if (close)
    {
      if (_debug_progress && !_queued_requests.isEmpty())
      {
        Debug.log.out("BrowserConnectionHandler.responseCompleted() " + _channel_handler + " - close cancelled " + _queued_requests.size()
          + " queued requests");
      }
      _queued_requests.clear();
    }
    else
    {
      // The next queued request, if any, becomes the current transaction, keeping responses in the
      // order the requests arrived.
      HttpRequest queued_req = _queued_requests.poll();
      if (queued_req != null)
      {
        startNewTransaction();
        _current_txn.setRequest(queued_req);
        submitCurrentRequest();
      }
    }
  }

  /**
   * Receives the outgoing response for the current transaction and starts writing it out.
   * 
   * @param txn
   */
  public void sendResponse(HttpTransaction txn)
  {
    // A response that arrives after the transaction has finished or the connection was reset is
    // dropped.
    if (_current_txn == null) return;

    if (_debug_progress || _debug_summary)
    {
      Debug.log.out("BrowserConnectionHandler.sendResponse() " + _channel_handler.toString() + "\n  req=" + txn.getRequest().getRequestLine()
        + "\n  res=" + txn.getResponse().getStatusLine());
    }

    // Only the response is copied into the current transaction; the given txn object itself is not
    // kept.
    _current_txn.setResponse(txn.getResponse());
    _channel_handler.initateOutput();
  }

  /**
   * Returns a new set; the input set is not changed. Calling it also makes serverConnectionClosed
   * close the browser connection.
   */
  protected HeaderSet addProxySupportHeader(HeaderSet headers)
  {
    _respect_session_authentication = true;
    return new HeaderSet(ArrayUtils.addTo(headers.getHeaders(), new Header(HeaderID.PROXY_SUPPORT, "Session-Based-Authentication")));
  }

  public void serverConnectionInitiated(ServerConnectionHandler web_server_connection_handler)
  {
  }

  /**
   * Acts only when session based authentication support was announced. In that case the browser connection is closed once the current response
   * has been written out.
   */
  public void serverConnectionClosed()
  {
    if (!_respect_session_authentication)
      return;
    finishResponseAndClose();
  }

  public void finishResponseAndClose()
  {
    // While output is still pending, the close is deferred to responseCompleted so the response is
    // not cut off.
    if (haveDataToWrite() || responseInProgress())
    {
      _must_close_after_response = true;
    }
    else
    {
      close(null);
    }
  }

  //=================================================================================================================

  @Override
  public void setConnection(ChannelConnection connection)
  {
    // The old connection is closed before the handler is reset and bound to the new one.
    close(null);
    reset();

    super.setConnection(connection);
    _channel_handler = createChannelHandler(_runner, connection.getChannel());
  }

  /**
   * Reset itself in order to prepare to serve a completely new connection from the browser.
   */
  private void reset()
  {
    _parser.reset();
    _queued_requests.clear();
    _current_txn = null;
    _connection = null;
    _error = null;
  }

  /**
   * Requests parsed while another is pending, in arrival order.
   */
  private final Queue<HttpRequest> _queued_requests = new LinkedList<HttpRequest>();
  protected HttpRequestParser _parser = new Http1xRequestParser();
  private Error _error;
  private boolean _respect_session_authentication = false;
  private boolean _must_close_after_response = false;

  public String toString()
  {
    // Uses the channel handler's text when it exists, otherwise class name plus identity hash,
    // e.g. "WholeMessageBrowserConnectionHandler@1b6d3586".
    StringBuilder sb = new StringBuilder(getClass().getSimpleName());
    if (_channel_handler != null)
    {
      sb.append(_channel_handler.toString());
    }
    else
    {
      sb.append('@');
      sb.append(Integer.toHexString(System.identityHashCode(this)));
    }
    return sb.toString();
  }

  /**
   * the IO runner
   */
  private IOChannelRunner _runner;

  /**
   * debug settings
   */
  public static boolean _debug_progress = DebugProperties.getDebugState("BrowserConnectionHandler.progress");
  public static boolean _debug_summary = DebugProperties.getDebugState("BrowserConnectionHandler.summary");
  public static boolean _debug_show_response = DebugProperties.getDebugState("BrowserConnectionHandler.showResponse");
  
}
