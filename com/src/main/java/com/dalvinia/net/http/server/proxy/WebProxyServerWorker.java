/*
 * Relays one browser connection's HTTP traffic to servers while recording it. A completed browser
 * request reaches browserRequestCompleted through BrowserListener, which checks the intercept
 * list, rewrites the request into a separate proxy transaction and sends it on a pooled server
 * handler. When that handler finishes, ServerListener clones the response, sends it back on the
 * saved browser transaction and returns the handler to the pool. The two listeners share
 * _browser_txn, which each new browser request overwrites, and _current_server_handler, which is
 * fetched from the pool only when none is held and is cleared on recycle or on a mid-flight close.
 */
package com.dalvinia.net.http.server.proxy;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.command.ProxifyTestcaseCommand;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.ErrorPageGenerator;
import com.aldelix.trainer.recorder.InterceptList;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestMethod;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.io.BrowserConnectionHandler;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.StreamingBrowserConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.io.WholeMessageBrowserConnectionHandler;
import com.dalvinia.net.http.parsing.FilterAssembler;
import com.dalvinia.net.http.parsing.Http1xRequestParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.http.proxy.NoProxyCalculator;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.util.Utils;

import java.net.Socket;
import java.nio.ByteBuffer;

public class WebProxyServerWorker{

//  ******************* CONSTRUCTOR

  public WebProxyServerWorker(IOChannelRunner runner, NetworkContext context, BrowserConnectionHandler browserHandler, ConnectionListener serverConListen, WebProxyListener webProxyListener, InterceptList interceptList){
    _network_context = context;
    _browser_handler = browserHandler;
    // Wrapping the caller's listener lets the worker update its own state on server connection
    // events while the outside listener still receives every one of them.
    ServerListener serverListen = new ServerListener(serverConListen);
    _web_proxy_listener = webProxyListener;
    _current_server_handler = null;
    // The shared network context is limited to one connection per host, so the pool hands out at
    // most one server connection per host for this context.
    context.setMaxConnectionsPerHost(1);
    _interceptList = interceptList;
    
    IOChannelRunner channelRunner = runner;
    // With multi-threaded recording the worker runs its own IOChannelRunner for server I/O;
    // _runner stays null otherwise, and close and BrowserListener.connectionClosed dispose it only
    // when it is set.
    boolean multiThreadedRecording = SystemProperties.getInstance().isMultiThreadedRecorderenabled();
    if(multiThreadedRecording){
      // Create a new IOChannelRunner for just this Proxy Server Worker.
      _runner = new IOChannelRunner();
      _runner.start();
      channelRunner = _runner;
    }
    // The same ServerListener gets both connection and transaction events from the pool, so all
    // server-side callbacks pass through it.
    _server_handler_pool = new ServerConnectionHandlerPool(channelRunner, context, serverListen);
    _server_handler_pool.setTransactionListener(serverListen);
    _browser_listener = new BrowserListener();
  
    // Both browser-side event kinds go to one BrowserListener; close later removes only its
    // connection registration.
    _browser_handler.addConnectionListener(_browser_listener);
    _browser_handler.addTransactionListener(_browser_listener);
    if(SystemProperties.getInstance().getRecordingRemovesAcceptEncoding()){
      // Remove incoming Accept-Encoding header.
      _recording_filters.addFilter(new RemoveHeaderFilter(HeaderID.ACCEPT_ENCODING, HttpFilter.PRIORITY_AUTOMATIC));
    }
    // The de-proxify list is built after the optional Accept-Encoding filter is added to
    // _recording_filters and receives that list, then adds start-line, Host-header and
    // Proxy-Connection rewriting on top.
    _deproxify_filters = new HttpFilterList(_recording_filters);
    _deproxify_filters.addFilter(new DeProxyifyStartLineFilter(HttpFilter.PRIORITY_AUTOMATIC));
    _deproxify_filters.addFilter(new DeProxyifyHostHeaderFilter(HttpFilter.PRIORITY_AUTOMATIC));
    _deproxify_filters.addFilter(new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION, HttpFilter.PRIORITY_AUTOMATIC));
  }


//  ********************** PUBLIC METHODS

  protected void browserRequestCompleted(HttpTransaction browserTxn){
    _browser_txn = browserTxn;
    // A CONNECT reaching this plain worker is only logged and then processed like any other
    // request; the WebProxyServerWorkerSSL subclass is excluded from the message.
    if (browserTxn.getRequest().getRequestLine().getMethod() == HttpRequestMethod.CONNECT && ! (this instanceof WebProxyServerWorkerSSL)){
    	
      Debug.log.out("WebProxyServerWorker - received CONNECT - normally handled by HTTPS proxy instead: "+browserTxn.getRequest().getRequestLine());
    }

    // check intercepts
    if (handleRequestIntercept(browserTxn)) return;

  	// The request is forwarded on a new transaction that starts from the browser's request, so
  	// rewriting it does not replace the request held by browserTxn. The listener is told about it
  	// before any rewriting.
  	HttpTransaction proxyTxn = new HttpTransaction();
  	proxyTxn.setSecure(browserTxn.isSecure());
  	_web_proxy_listener.beginTransaction(proxyTxn);
    try{
      proxyTxn.setRequest(browserTxn.getRequest());
      String fullURL = browserTxn.getRequest().getFullURL(browserTxn.isSecure());
      HttpUrl httpUrl = new HttpUrl(fullURL);
      // De-proxifying happens only when no upstream proxy applies to the host and the transaction
      // is not secure. For example, plain http with no upstream proxy gives true, so the
      // absolute-form start line and proxy headers are rewritten for the origin server. With an
      // upstream proxy it gives false, and only the recording filters apply.
      boolean deproxifyRequest = (_network_context.getProxyCalculator().getProxyAddress(httpUrl.getHost(), fullURL) == null) && ! proxyTxn.isSecure();
      // With data-source playback enabled the request is rebuilt through reviseRequest; otherwise
      // the deprecated filter path chooses between the de-proxify list and the recording-only
      // list.
      if(SystemProperties.getInstance().getVirtualUserRunWithDatasources()){
        reviseRequest(proxyTxn, deproxifyRequest);
      }else{
        if(deproxifyRequest){
          filterRequest(proxyTxn, _deproxify_filters, null);
        }else{
          filterRequest(proxyTxn, _recording_filters, null);
        }
      }
    }catch(Exception e){
      // A failure here is only logged, and proxyTxn is forwarded with whatever request it holds at
      // that point.
      Debug.log.out("WebProxyServerWorker.browserRequestCompleted() -- unable to determine proxy or de-proxify the request", e);
    }
    //look for a handler with the same hostport.
    if(_current_server_handler==null){
      // The flag is reset just before a new handler is fetched, so ServerListener.connectionOpened
      // can mark that the pool opened a fresh connection for this request. The pool is keyed by
      // host:port, full URL and the secure flag.
      boolean secure = proxyTxn.isSecure();
      _new_connection_since_last_initiated_request = false;
      _current_server_handler = _server_handler_pool.getHandler(proxyTxn.getRequest().getHeaders().getHostPort(secure), proxyTxn.getRequest().getFullURL(secure), secure);
    }
    
    // With no server handler, the browser gets a connection-refused response directly and proxyTxn
    // is never sent.
    if (_current_server_handler == null){
      browserTxn.setResponse(HttpResponseFactory.getConnectionRefusedResponse());
      _browser_handler.sendResponse(browserTxn);
      if (_debug_progress){
        Debug.log.out("WebProxyServerWorker.browserRequestCompleted() - no server connection handler available!");
      }
     return;
    }

  	HttpAssembler assembler = _current_server_handler.getAssembler();
    // Any assembler other than SimpleAssembler only produces a log line; the request is still
    // sent.
    if (! (assembler instanceof SimpleAssembler)){
      Debug.log.out("WebProxyServerWorker.browserRequestCompleted - ready to write revised request, but found handler with an unexpected assembler: "+Utils.lookupClass(assembler)+". This is likely to cause unexpected behavior. URL: "+browserTxn.getRequest().getFullURL(browserTxn.isSecure()));
    }
  	_current_server_handler.sendRequest(proxyTxn);
  	//sent request
  }

  
  /**
   * Builds an error page for the error and sends it on _browser_txn, so browserRequestCompleted
   * must have stored the current transaction first. A streaming browser handler gets
   * insertResponse instead of sendResponse. The page is returned so the caller can record it on
   * its own transaction.
   */
  HttpResponse sendErrorToBrowser(com.aldelix.util.Error error){
    HttpResponse resp = ErrorPageGenerator.generateResponsePage(error);
    _browser_txn.setResponse(resp);
    if(_browser_handler instanceof StreamingBrowserConnectionHandler){
    	((StreamingBrowserConnectionHandler)_browser_handler).insertResponse(_browser_txn);
    }else{
    	_browser_handler.sendResponse(_browser_txn); //attempt to send error page
    }
    return resp;
  }
  /**
   * @return true if an intercept was found (and handled), otherwise false
   */
  public boolean handleRequestIntercept(HttpTransaction reqTxn){
	  // A null result means no intercept matched, and the request goes on to a server. On a match
	  // the response is set on _browser_txn, not on reqTxn, so the caller must store reqTxn there
	  // first, as browserRequestCompleted does.
	  HttpResponse intResp = _interceptList.getResponse(reqTxn.getRequest(), reqTxn.isSecure());
	  if (intResp == null)return false;
	  _browser_txn.setResponse(intResp);
	  if(_browser_handler instanceof StreamingBrowserConnectionHandler){
		  ((StreamingBrowserConnectionHandler)_browser_handler).insertResponse(_browser_txn);
	  }else{
		  _browser_handler.sendResponse(_browser_txn); // send intercept response.
	  }
	  return true;
  }

  /** Non-Ops that can be overriden by HTTPS Proxy Worker */
  protected void browserResponseCompleted(HttpTransaction proxyTxn, ChannelConnectionHandler serverHandler){
  }

  /**
   * Only the currently held handler is returned to the pool and cleared. A handler that is no
   * longer current is ignored, so a stale callback cannot return a handler that was already given
   * back.
   */
  protected void recycleHandler(ServerConnectionHandler serverHandler){
    if (serverHandler == _current_server_handler){
      _server_handler_pool.returnHandler(serverHandler);
      _current_server_handler = null;
    }
  }

  /**
   * Filters the request by applying 'filter' to the HttpTransaction 'txn'.  
   * @deprecated
   */
  @Deprecated
private void filterRequest(HttpTransaction txn, HttpFilterList filter, UserState state) 
       throws InvalidFilterConfiguration,
              ParsingException, OutOfDataError
{
  // The transaction's own filters are merged with the given list; if the result is empty, the
  // request is left untouched.
  HttpFilterList lst = txn.getFilters(); // alloc
  lst.addFilters(filter); 
  // get the filters we need to apply?
  if(lst.isEmpty())return;

  // grab the request
  _assembler.setMessage(txn.getRequest(), txn);
  // The assembler writes the request through the filters into a buffer with 1000 bytes of headroom
  // beyond the request length. If the filtered output needs more room, isComplete is false and a
  // ParsingException is thrown.
  _assembler.setFilterMap(txn.getFilterMap());
  if(state==null){
     state = new UserState();
  }
  _assembler.setContext(state, _network_context);
  _assembler.init();
  ByteBuffer buf = ByteBuffer.allocate(txn.getRequest().getLength() + 1000);
  _assembler.writeBytes(buf);
  if(! _assembler.isComplete())throw new ParsingException("The message was not written entirely.");
  
  //parse the data 
  
  buf.flip();
  // Parsing the filtered bytes back yields a new request object. It replaces txn's request before
  // the leftover-data and completeness checks, so a failing check still leaves the new request in
  // place.
  _parser.reset();
  _parser.parseData(buf);
  txn.setRequest(_parser.getRequestCopy());
  txn.setFilters(null);  // clean up extra mem, not really necessary...
  if(buf.remaining()!=0)throw new ParsingException("All data was not parsed.");
  if(!_parser.isComplete())throw new ParsingException("The message was not parsed entirely.");
}

/**
 * Static, so it uses no shared assembler or parser. It turns the request into a raw data source
 * and edits that source: de-proxifying with a NoProxyCalculator and, if configured, setting every
 * Accept-Encoding header value to an empty byte source. It then assembles the edited source into
 * buffers, parses them into a fresh request and clears the data source.
 */
private static void reviseRequest(HttpTransaction txn, boolean deproxify) 
   throws ParsingException, OutOfDataError
{
  DataSourceAssembler dataSourceAssembler;
  UserState state;
  ByteBuffer[] data;
  Http1xRequestParser parser;

  txn.setRequestDataSource(txn.generateRawRequestDataSource());
  
  state = new UserState();
  
  if (deproxify){
    ProxifyTestcaseCommand.proxifyStartline(txn, new NoProxyCalculator(), state);
    ProxifyTestcaseCommand.stripProxyHeaders(txn, new NoProxyCalculator(), state);
  }
  if(SystemProperties.getInstance().getRecordingRemovesAcceptEncoding()){
    // Remove incoming Accept-Encoding header.
    for(NameValueFieldFacade field : new HttpRequestFieldFacade(txn).getHeaderSet().getHeadersById(HeaderID.ACCEPT_ENCODING)){
      field.setSource(new ByteArrayDataSource<>(DataSourceInitializer.createAutomaticContext(), new byte[0]), false, DataSourceReplacementConflictHandler.REPLACE_ALL);
    }
  }
  dataSourceAssembler = new DataSourceAssembler(state);
  dataSourceAssembler.setTransaction(txn);
  
  parser = new Http1xRequestParser();
  parser.reset();
  data = DataSourceAssembler.getValue(dataSourceAssembler, txn.getRequestDataSource());
  for(ByteBuffer buf : data){
    parser.parseData(buf);
  }
  txn.setRequest(parser.getRequestCopy());
  txn.clearRequestDataSource();
}

  /**
   * Detaches the worker from the pool's transaction events and the browser handler's connection
   * events and drops references, so the worker is unusable afterwards. _runner is not nulled here;
   * connectionClosed nulls it before calling close, so that path does not dispose it twice.
   */
  protected void close(){
    _browser_txn = null;
    _deproxify_filters = null;
    _network_context = null;
    _server_handler_pool.setTransactionListener(null);
    _browser_handler.removeConnectionListener(_browser_listener);
    _browser_listener = null;
    if(_runner!=null){
      _runner.dispose();
    }
  }

  
//  ********************** INNER CLASSES


  class BrowserListener implements ConnectionListener, TransactionListener{
    public void connectionInitiated(ChannelConnectionHandler handler){
    }

    public void connectionOpened(ChannelConnectionHandler handler){
    }

    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error){
    	// A closed browser connection tears down every pooled server connection and the private
    	// runner, then closes the worker.
    	_server_handler_pool.closeAll();
      if(_runner!=null){
        _runner.dispose();
        _runner = null;
      }
      close();
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler browserHandler){
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler browserHandler){
    }
    
    public void requestCompleted(HttpTransaction browserTxn, ChannelConnectionHandler handler){
    	// The browser's TCP receive window is sampled before the request is forwarded, so the
    	// network context has a current value while server traffic for it flows.
    	lookupTcpReceiveWindow(handler);
      if (_debug_progress){
        Debug.log.out("WebProxyServerWorker$BrowserListener.requestCompleted() "+handler+" - received request from browser: "+browserTxn.getRequest().getStartLine());
      }
      browserRequestCompleted(browserTxn);
    }

    /**
     * Only on Windows: reads the remote receive buffer size of the browser socket. A positive
     * value from a non-loopback peer is stored in the network context. Any exception is logged and
     * the previous stored size stays.
     */
    private void lookupTcpReceiveWindow(ChannelConnectionHandler handler){
		  try{
		  	// Determine underlying Socket from Connection ... 
				Socket socket = handler.getConnection().getChannel().socket();
				iSystem sys = SystemFactory.getInstance().getSystem();
				if(!(sys instanceof WindowsSystem)){
					// Only supported on Windows.  Return w/o any changes.
					return;
				}
				WindowsSystem windows = (WindowsSystem) sys;
				int newRcv = windows.getAdvancedNetworkingSupport().getRemoteTcpReceiveBufferSize(socket);
				if(_debug_tcp_window)Debug.log.out("WebProxyServerWorker - receive window to browser is currently "+newRcv);
				if(newRcv>0 && !socket.getInetAddress().isLoopbackAddress()){
				  // Avoid tracking the size of local/loopback connections.
				  _network_context.setSocketReceiveBufferSize(newRcv);
				}
		  } catch (Exception e) {
		  	// Could not determine the receive buffer, use the previous number
		  	Debug.log.out("WebProxyServerWorker - unable to lookup receive buffer", e);
		  }
    }
    

    public void responseCompleted(HttpTransaction browserTxn, ChannelConnectionHandler handler){
    	if (_debug_progress){
        Debug.log.out("WebProxyServerWorker$BrowserListener.responseCompleted() "+handler+" - sent response to browser: "+browserTxn.getResponse().getStatusLine());
      }
    	// Passes the finished browser transaction to the subclass hook, which does nothing in this
    	// class.
    	browserResponseCompleted(browserTxn, handler);
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler h){
    	// TODO: Handle TXN restarted cases?
    }
    /**
     * Browser-side failures are only logged; no response is sent and no server handler is recycled
     * here.
     */
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler browserHandler, com.aldelix.util.Error error){
      if (browserHandler.getConnection() == null){
        Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): Unexpected transaction failure with browser: ("+browserHandler.handlerID()+"), handler is null");
      }else{
        Debug.log.out("WebProxyServerWorker.BrowserListener.transactionFailure(): Unexpected transaction failure with browser: ("+browserHandler.handlerID()+"): "+browserHandler.getConnection().toString());
      }
    	if(txn.getRequest() != null){
    		Debug.log.out("  req="+txn.getRequest().getRequestLine().getUrlString());
    	}
      if(error != null){
        Debug.log.out(error);
      }
    }
  }

  /**
   * Keeps the worker's state in step with server connection events and relays responses and
   * failures to the browser.
   */
  class ServerListener implements ConnectionListener, TransactionListener{
    ServerListener(ConnectionListener listener) {
      _server_connection_listener = listener;
    }
    private final ConnectionListener _server_connection_listener;

    public void connectionInitiated(ChannelConnectionHandler handler){
      // The browser handler learns of the new server connection before the outer listener does.
      _browser_handler.serverConnectionInitiated((ServerConnectionHandler)handler);
      _server_connection_listener.connectionInitiated(handler);
    }

    
    public void connectionOpened(ChannelConnectionHandler handler){
      // Stays true until browserRequestCompleted next fetches a handler from the pool, which
      // resets it.
      _new_connection_since_last_initiated_request = true;
      _server_connection_listener.connectionOpened(handler);
    }

    public void connectionClosed(ChannelConnectionHandler serverHandler, com.aldelix.util.Error error){
      _server_connection_listener.connectionClosed(serverHandler, error);
      // If the closed handler is still current, the response was cut mid-flight: the browser
      // response is finished and closed, and the handler goes back to the pool. Otherwise the
      // browser handler is told, unless the close was a locally abandoned client connection.
      if(_current_server_handler == serverHandler){
        // This handler is still in active use. --> This is a mid-flight disconnect!
        _browser_handler.finishResponseAndClose();
        _server_handler_pool.returnHandler(_current_server_handler);
        _current_server_handler = null;
      }else if (! (error instanceof ClientConnectionAbandonedError)) {
      	// We don't need to kill the browser connection if the connection was closed locally
      	// from server channel runner.
      	_browser_handler.serverConnectionClosed();
      }
    }

    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler serverHandler){
      // Reports a created connection only when a connection opened after the last pool fetch.
      if(_new_connection_since_last_initiated_request){
        // New Connection created for this request.
        _web_proxy_listener.createdConnection(txn);
      }
    }

    public void requestCompleted(HttpTransaction proxyTxn, ChannelConnectionHandler handler){
    }

    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler serverHandler){
    }

    public void responseCompleted(HttpTransaction proxyTxn, ChannelConnectionHandler txnHandler){
      //send recorded response back to browser.
      ServerConnectionHandler serverHandler  = (ServerConnectionHandler)txnHandler;
      // A clone of the server's response is recorded on proxyTxn. A whole-message browser handler
      // may then filter it, so the browser can receive a different object from the one recorded.
      HttpResponse resp = HttpResponseFactory.cloneResponse(serverHandler.peekResponse());
      proxyTxn.setResponse(resp);
      if(_browser_handler instanceof WholeMessageBrowserConnectionHandler){
    	  resp = ((WholeMessageBrowserConnectionHandler)_browser_handler).filterResponseForProxy(resp);
      }
      _browser_txn.setResponse(resp);
      _browser_handler.sendResponse(_browser_txn);
      // The handler is recycled only after the response is sent, so the next request fetches a new
      // handler from the pool.
      recycleHandler(serverHandler);
    }

    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler h){
    	// TODO: Handle TXN restarted cases?
    }
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler sh, com.aldelix.util.Error error){
    	// An abandoned connection gets its recording-specific description before the error is
    	// stored.
    	if(error instanceof ClientConnectionAbandonedError){
    		error.setDescription(TextFactory.getText("ClientConnectionAbandondedError.recording"));
    	}
      // The error is stored on both transactions, and the error page sent to the browser is
      // recorded as the server transaction's response, before the handler is recycled.
      txn.setError(error);
      _browser_txn.setError(error);
      txn.setResponse(sendErrorToBrowser(error));
      Debug.log.out("Unexpected transaction failure with server: ("+sh.handlerID()+"): "+sh.getConnection());
      if(txn.getRequest() != null){
    	  Debug.log.out("  req="+txn.getRequest().getFullURL(txn.isSecure()));
      }
      if(error != null){
        Debug.log.out(error);
      }
      recycleHandler((ServerConnectionHandler)sh);
    }

  }


//  ********************** FIELDS

  protected HttpTransaction _browser_txn;
  /**
   * Shared between browserRequestCompleted, which clears it, and ServerListener, which sets it and
   * reads it.
   */
  private boolean _new_connection_since_last_initiated_request = false;
  @Deprecated
  private HttpFilterList _deproxify_filters;
  @Deprecated
  private HttpFilterList _recording_filters = HttpFilterList.createParentlessList();
  protected final BrowserConnectionHandler _browser_handler;
  /**
   * Null between requests; set by browserRequestCompleted and cleared by recycleHandler or a
   * mid-flight close.
   */
  protected ServerConnectionHandler _current_server_handler = null;
  protected final ServerConnectionHandlerPool _server_handler_pool;

  private final WebProxyListener _web_proxy_listener;
  @Deprecated
  private Http1xRequestParser _parser = new Http1xRequestParser();
  @Deprecated
  private FilterAssembler _assembler = new FilterAssembler();
  /**
   * Nulled by close, after which lookupTcpReceiveWindow and browserRequestCompleted cannot use it.
   */
  private NetworkContext _network_context;

  /**
   * Non-null only when multi-threaded recording created a private runner.
   */
  private IOChannelRunner _runner;

  /**
   * Read once when the class loads; changing the debug property later has no effect on this value.
   */
  public static boolean _debug_progress = DebugProperties.getDebugState("WebProxyServerWorker.progress");
  public static boolean _debug_tcp_window = DebugProperties.getDebugState("WebProxyServerWorker.tcpwindow");

	private BrowserListener _browser_listener;

	private InterceptList _interceptList;
}
