package com.dalvinia.net.http.io;

import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.AuthenticationError;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.ProxyConnectionEndPoint;
import com.dalvinia.net.http.ConnectionState;
import com.dalvinia.net.http.Header;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.MessageBody;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.StartLine;
import com.dalvinia.net.http.auth.AuthenticationInterceptor;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.parsing.BodyParserPool;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.parsing.Http1xResponseParser;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParserListener;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.parsing.SimpleAssembler;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerOwner;
import com.dalvinia.net.io.ChannelIOListener;
import com.dalvinia.net.io.IOChannelRunner;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ServerConnectionHandler extends BaseChannelConnectionHandler implements ConnectionState {

    /**
     * Channel handler for I/O to main server or proxy (if enabled)
     */
    protected final BaseChannelHandler _channel_handler;

    protected final NetworkContext _network_context;

    protected final String _host_port;

    /**
     * If not null, the host and port (colon-separated) of the
     * proxy server to which this connection exists.
     */
    private final String _proxy_host_port;

    private final long _transaction_timeout_ms;

    private TransactionInterceptor[] _interceptors = NO_INTERCEPTORS;
    private static final TransactionInterceptor[] NO_INTERCEPTORS = new TransactionInterceptor[0];

    /**
     * Responses that were replaced by responses from an
     * intercepting handler.  Such responses are recorded here
     * for later inspection.
     * Initialized lazily because of expected infrequency.
     */
    protected List<HttpResponse> _intercepted_responses = null;

    /**
     * Cached end point for this connection.
     * Lazily initialized by getEndPoint().
     */
    private ConnectionEndPoint _cached_end_point;

    public ServerConnectionHandler(final IOChannelRunner runner,
                                   final NetworkContext network_context,
                                   final String host_port,
                                   final String proxy_host_port) {
        _host_port = host_port;
        _proxy_host_port = proxy_host_port;
        _network_context = network_context;
        if (proxy_host_port == null) {
            // With a proxy, the socket goes to the proxy, while _host_port still names the target
            // server used for host matching and the end point.
            _channel_handler = createChannelHandler(runner,host_port);
        }
        else {
            _channel_handler = createChannelHandler(runner, proxy_host_port);
        }
        // The content optimizer is the parser's sole listener until addResponseParserListener
        // installs a dispatcher that calls it first.
        _parser.setPreserveRawContent(network_context.willPreserveRawContent());
        _parser.setParserListener(_content_optimizer);
        _transaction_timeout_ms = network_context.getSocketTimeout();
        init();
    }

    public NetworkContext getNetworkContext() {
        return _network_context;
    }

    public void setAssembler(HttpAssembler<? super HttpRequest> assembler) {
        _assembler = assembler;
    }

    public HttpAssembler<? super HttpRequest> getAssembler() {
        if (_assembler == null) {
           _assembler = createDefaultAssembler();
        }
        return _assembler;
    }

    protected HttpAssembler<? super HttpRequest> createDefaultAssembler() {
        return new SimpleAssembler();
    }

    boolean hasMessageToWrite() {
        // Output is pending only while the assembler holds a message it has not finished writing.
        return _assembler != null && _assembler.getMessage() != null && !_assembler.isComplete();
    }

    protected BaseChannelHandler createChannelHandler(final IOChannelRunner runner, final String host_port) {
        final String host = HostHeaderParser.getHost(host_port);
        // The port is parsed with false as the second argument of getPort.
        final int port = HostHeaderParser.getPort(host_port, false);
        return new BaseChannelHandler(runner, host, port, _network_context, new BaseChannelHandlerOwnerImpl());
    }

    /**
     * Gets the underlying channel handler.
     *
     * @return the BaseChannelHandler used to communicate with
     * the server or proxy.
     */
    public BaseChannelHandler getUnderlyingChannelHandler()
    {
        return _channel_handler;
    }

    public boolean isConnected() {
        return _channel_handler.isConnected();
    }

    public boolean isHostPort(String host_port) {
        return host_port.equals(_host_port);
    }

    /**
     * Gets the host and port (colon-separated) for this server connection.
     *
     * @return the host and port such as "www.host.example:80"
     */
    public String getHostPort() {
        return _host_port;
    }

    public String getProxyHostPort() {
        return _proxy_host_port;
    }

    /**
     * Determines whether or not requests on this connection are proxied.
     * @return true if this connection sends proxied requests; false
     * if requests are sent directly to the server
     */
    public final boolean isProxied() {
        return _proxy_host_port != null;
    }

    public HttpResponse peekResponse() {
        return _parser.peekResponse();
    }

    protected void init() {
        _current_txn = null;
        _txn_completed = false;
        _request_started = false;
        _request_in_progress = false;
        _response_in_progress = false;
        _parser.reset();
        if (_intercepted_responses != null) {
            _intercepted_responses.clear();
        }
    }

    protected void handleConnectionTerminated(final Error error) {
        // If we were in the middle of a transaction, mark it as failed.
        this.fireTransactionFailed(_current_txn, error);
        resetConnectionAuthenticationState();
        dispatchConnectionClosed(error);
        _current_txn = null;
        // The end point is cached per connection. It is dropped so a reconnect resolves the new
        // channel's end point.
        _cached_end_point = null;
    }

    final void dispatchConnectionClosed(final Error error) {
        // The previous _in_notify value is restored rather than cleared, so nested notifications
        // do not end the outer deferral early.
        final boolean save_in_notify = _in_notify;
        try {
            _in_notify = true;
            _conn_listener.connectionClosed(this, error);
        }
        finally {
            _in_notify = save_in_notify;
        }
    }
    /**
     * Report an error in the flow of request/response processing.
     */
    protected void assumptionFailed(String message, HttpTransaction attempted_request)
    {
        // Create better diagnostics if requested
        if (VirtualUser._debug_detail_diagnostics) {
            final StringWriter sw = new StringWriter(1024);
            final PrintWriter out = new PrintWriter(sw);
            out.println(message);
            if (attempted_request != null) {
                dumpTransaction(out,1,"Attempted to queue transaction",attempted_request);
            }
            dumpState(out,1);
            ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(), 2, out);
            out.close();
            message = sw.toString();
        }
        Debug.log.out(message);
    }


    private void fireTransactionFailed(final HttpTransaction txn, final Error error) {
        // In some cases, there is no current transaction.
        if (txn == null) {
            return;
        }
        assert error != null;
        final boolean save_in_notify = _in_notify;
        try {
            _in_notify = true;
            _txn_listener.transactionFailure(txn, this, error);
        } finally { _in_notify = save_in_notify; }
    }

    public void close() {
        // Cancel any queued transaction.
        if (_queued_txn != null) {
            final HttpTransaction txn = _queued_txn;
            _queued_txn = null;
            // A queued transaction is failed before the repeat-close check. Even a second close
            // call still cancels a transaction queued since the first.
            fireTransactionFailed(txn, new ClientConnectionAbandonedError(null));
        }
        // handle the possibility that close() was called more than once
        if (_close_queued) {
            return;
        }
        // Closing inside a listener callback would tear down state the caller is still using. The
        // close is deferred and carried out by the next service call.
        if (_in_notify) {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.close() " + _channel_handler + " queuing close");
            }
            // Can't close on the spot if we're servicing an event,
            // so we queue it.
            _close_queued = true;
            _channel_handler.requestService();
        }
        else {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.close() " + _channel_handler);
            }
            close(null);
        }
    }

    public void close(Error error) {
        if (error == null) {
            // A null error stays null, meaning a quiet close, unless a transaction is active or
            // progress debugging is on. The debug message below reads the error's description.
            if (_debug_progress || _current_txn != null) {
                error = new ClientConnectionAbandonedError(null);
            }
        }
        if (_debug_progress) {
            Debug.log.out("ServerConnectionHandler.close() " + _channel_handler.toString() + ": " + error.getDescription(), error.getException());
        }
        Throwable exc = null;
        if (error != null) {
            exc = error.getException();
        }
        _channel_handler.closeWithoutNotification(exc);
        this.handleConnectionTerminated(error);
        // init runs after termination has been reported. The listeners then see the transaction
        // that failed before it is cleared.
        init();
    }

    void resetConnectionAuthenticationState() {
        for (TransactionInterceptor interceptor : _interceptors) {
            interceptor.reset();
        }
    }

    public int getBytesWritten() {
        return _channel_handler.getBytesWritten();
    }

    public void resetBytesWritten() {
        _channel_handler.resetBytesWritten();
    }

    public int getBytesRead() {
        return _channel_handler.getBytesRead();
    }

    public void resetBytesRead() {
        _channel_handler.resetBytesRead();
    }


    public String toString() {
        return _channel_handler.toString();
    }

    class BaseChannelHandlerOwnerImpl implements BaseChannelHandlerOwner {
        public boolean getOutputBytes(ByteBuffer destination) {
            if (!hasMessageToWrite()) {
                return false;
            }
            HttpAssembler assembler = getAssembler();
            if (!assembler.isInitialized()) {
                try {
                    // Initialising the assembler can run out of data for the virtual user. The
                    // connection is then closed with that error instead of sending a partial
                    // request.
                    assembler.init();
                } catch (OutOfDataError e) {
                    Error error = new VUOutOfDataError(System.currentTimeMillis(), e, -1);
                    close(error);
                    return false;
                }
            }
            int nwritten = assembler.writeBytes(destination);
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " -  # bytes written to buffer = " + nwritten);
                if (assembler.isComplete()) {
                    Debug.log.out("ServerConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " -  the assembler has completed the request.");
                }
            }
            // requestStarted fires only when the first bytes are actually produced, not when the
            // transaction is assigned.
            if (nwritten > 0 && !_request_started) {
                if (_debug_progress) {
                    Debug.log.out("ServerConnectionHandler.getOutputBytes() " + _channel_handler.toString() + " - initializing the request.");
                }
                _txn_listener.requestStarted(_current_txn, ServerConnectionHandler.this);
                _request_started = true;
            }
            // False is returned when nothing was written or the message is complete. That tells
            // the channel handler there is no more output to request right now.
            return nwritten > 0 && !assembler.isComplete();
        }

        public void outputComplete() {
            requestCompleted();
        }

        public void service() {
            HttpTransaction txn = null;
            // ignore any queued request if txn in progress!
            if (_current_txn == null) {
                txn = _queued_txn;
                _queued_txn = null;
            }
            // The queued close runs before the dequeued transaction is sent. sendRequest after
            // close starts from a reset state on a channel that must reopen.
            if (_close_queued) {
                _close_queued = false;
                close();
            }
            // Now we can start the new request if we're not
            // closed.
            if (txn == null) {
                return;
            }
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.service() " + _channel_handler.toString() + " - unqueueing request: " + txn.getRequest().getStartLine());
            }
            sendRequest(txn);
        }

        public void processInputBytes(ByteBuffer buffer) {
            // Receiving data from the server when idle is a protocol
            // violation. Debug notification can be emitted, then dumped.
            final int nbytes = buffer.remaining();
            if (_current_txn == null) {
                final String msg = "ServerConnectionHandler.processInputBytes() "
                    + _channel_handler.toString() + " read unexpected bytes from server ";
                Debug.log.out(msg + "(" + nbytes + " bytes):");
                // The decode advances the buffer's position. The position step below sets it to
                // the limit explicitly either way.
                Debug.log.out(Charset.defaultCharset().decode(buffer).toString());
                // consume the unexpected data
                buffer.position(buffer.position() + buffer.remaining());
                return;
            } else if (_debug_progress == true) {
                Debug.log.out("ServerConnectionHandler.processInputBytes() " + _channel_handler.toString() + " - " + nbytes + " bytes ready to be processed");
            }
            // responseStarted is reported once per response, on the first bytes received for the
            // current transaction.
            if (!_response_in_progress) {
                _response_in_progress = true;
                _txn_listener.responseStarted(_current_txn, ServerConnectionHandler.this);
            }
            // Note bandwidth used.
            _network_context.getIncomingBandwidthThrottle().processBytes(nbytes);
            try {
                final int start_pos = buffer.position();
                _parser.parseData(buffer);
                if (_debug_progress) {
                    Debug.log.out("ServerConnectionHandler.processInputBytes() " + _channel_handler.toString() + " - parsed " + (buffer.position() - start_pos) + " bytes");
                }
            } catch (ParsingException exc) {
                close(new NetworkError(TextFactory.getText("NetworkError.parse_error"), exc));
                return;
            }
            if (!_parser.isComplete()) {
                return;
            }
            // If we got a 100 response, we continue to wait for the actual response.
            if (_parser.peekResponse().getStatusLine().getStatusCode() == 100) {
                _parser.reset();
                return;
            }
            responseCompleted();
        }

        public void channelInitiated(SocketChannel channel, String address, int port)
        {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.channelInitiated() " + _channel_handler.toString() + " - attempting to connect to " + address + ":" + port);
            }
            _connection = new ChannelConnection(channel, address, port);
            _conn_listener.connectionInitiated(ServerConnectionHandler.this);
        }

        public void channelConnectionFailed(Throwable exc) {
            // A bind failure is reported as running out of sockets.
            NetworkError error;
            if (exc instanceof BindException) {
                error = new NetworkError(TextFactory.getText("NetworkError.out_of_sockets"), exc);
            }
            else {
                error = new NetworkError(TextFactory.getText("NetworkError.unable_to_connect", new Object[]{_host_port}), exc);
            }
            if (_debug_progress || _debug_summary) {
                Debug.log.out("ServerConnectionHandler.channelConnectionFailed() " + _channel_handler.toString() + " - " + "connection failed: " + exc.toString());
            }
            handleConnectionTerminated(error);
        }

        public void channelConnected(SocketChannel channel) {
            _conn_listener.connectionOpened(ServerConnectionHandler.this);
            if (_debug_progress || _debug_summary) {
                Debug.log.out("ServerConnectionHandler.channelConnected() " + _channel_handler.toString() + " - connection opened to " + _connection);
            }
            // Start the write cycle for the new connection.
            _channel_handler.initateOutput();
        }

        public void channelClosed(Throwable exc) {
            if (_current_txn == null) {
                handleConnectionTerminated(null);
                return;
            }
            Error error = null;
            // No failure error is built once the transaction has been completed or failed. This
            // keeps listeners to a single outcome per transaction.
            if (!_txn_completed) {
                if (exc instanceof ParsingException) {
                    error = new NetworkError(TextFactory.getText("NetworkError.parse_error"), exc);
                    error.setLongDescription(exc.getMessage());
                }
                else if (exc instanceof SocketTimeoutException) {
                    error = new NetworkError(TextFactory.getText("NetworkError.connection_timeout"), exc);
                }
                // If the response is in progress, try parsing it.
                else if (_response_in_progress) {
                    // A close with no exception after complete headers is treated as the end of a
                    // body delimited by connection close. The parser is finished and the response
                    // completes normally.
                    if (exc == null) {
                        // HTTP/1.0 servers are allowed to close connections to terminate the data flow.
                        if (_parser.isHeaderComplete()) {
                            _parser.finish();
                            responseCompleted();
                        }
                        else {
                            error = new NetworkError(TextFactory.getText("NetworkError.connection_closed_during_request"), null);
                        }
                    }
                    else {
                        error = new NetworkError(TextFactory.getText("NetworkError.connection_closed_reading_response"), exc);
                    }
                }
                else if (_request_in_progress) {
                    // The request has been started so write failed
                    // If the request has not been started the connection
                    // must not have been created in the first place.
                    if (_request_started) {
                        error = new NetworkError(TextFactory.getText("NetworkError.connection_closed_writing_request"), exc);
                    }
                    else {
                        error = new NetworkError(TextFactory.getText("NetworkError.unable_to_connect", new Object[]{_host_port}), exc);
                    }
                } else {
                    error = new NetworkError(TextFactory.getText("NetworkError.connection_closed_before_request"), exc);
                }
            }
            // Even after a completed transaction, an exception on close is still reported as a
            // generic connection-closed error.
            if (error == null && exc != null) {
                error = new NetworkError(TextFactory.getText("NetworkError.connection_closed"), exc);
            }
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.channelClosed() " + _channel_handler.toString());
                if (error != null) {
                    Debug.log.out("  ERROR: " + error.getDescription());
                }
            }
            handleConnectionTerminated(error);
        }
    }

    /**
     * Sends the given transaction, or queues it if a transaction is in
     * progress or a listener is being notified.
     *
     * @param txn the transaction to send
     */
    public void sendRequest(HttpTransaction txn) {
        if (_queued_txn != null) {
            assumptionFailed("ServerConnectionHandler.sendRequest() - existing request already queued", txn);
        }
        // Sanity check: report a mismatch between transaction and handler security
        if ((txn.isSecure() != (this instanceof ServerConnectionHandlerSSL))) {
            Debug.log.out("ServerConnectionHandler.sendRequest() " + this + " - security mismatch detected. Txn secure=" + txn.isSecure()
                          + ", handler secure=" + (this instanceof ServerConnectionHandlerSSL));
        }
        // Sending is deferred while a listener is being notified or another transaction is active.
        // Only one transaction is ever in flight on this connection.
        if (mustQueueNextRequest()) {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler.toString() + " queueing request: " + txn.getRequest().getRequestLine());
            }
            _queued_txn = txn;
            // Service is requested only during a notification. A transaction queued behind an
            // active one is instead picked up when that one finishes.
            if (_in_notify) {
                _channel_handler.requestService();
            }
        }
        else {
            if (_debug_progress) {
                Debug.log.out("ServerConnectionHandler.sendRequest() " + _channel_handler.toString() + " - " + txn.getRequest().getRequestLine());
            }
            // init clears the parser, the flags and the intercepted responses from the previous
            // transaction before the new one is assigned.
            init();
            _current_txn = txn;
            _parser.setRequestContext(txn.getRequest());
            _queued_txn = null;
            _request_in_progress = true;
            getAssembler().setMessage(_current_txn.getRequest(),txn);
            _channel_handler.initateOutput();
            // The transaction timeout is armed only for the duration of a transaction. It is reset
            // to zero when the response completes.
            _channel_handler.setTimeoutMilliseconds(_transaction_timeout_ms);
            _channel_handler.resetTimeoutCounter();
        }
    }

    protected final boolean mustQueueNextRequest()
    {
        return _in_notify || _current_txn != null;
    }

    protected void requestCompleted()
    {
        // Completion is reported once per request. Repeated outputComplete calls after the first,
        // or with no transaction, do nothing.
        if (!_request_in_progress) {
            return;
        }
        if (_current_txn == null) {
            return;
        }
        _request_in_progress = false;
        HttpAssembler<? super HttpRequest> assembler = getAssembler();
        if (_debug_show_dynamic_request) {
            Debug.log.out("ServerConnectionHandler.requestCompleted() " + _channel_handler.toString() + "\n");
            Debug.log.out(String.valueOf(assembler.captureWrittenMessage(assembler.countHeldMessages() - 1)));
        }
        else if (_debug_progress) {
            Debug.log.out("ServerConnectionHandler.requestCompleted() " + _channel_handler.toString() + "\n");
            Debug.log.out(_current_txn.getRequest().toString());
        }
        else if (_debug_summary) {
            Debug.log.out("ServerConnectionHandler.requestCompleted() " + _channel_handler.toString() + "\n  req=" + _current_txn.getRequest().getRequestLine());
        }
        _connection.incrementPendingTransactionCount();
        _txn_listener.requestCompleted(_current_txn, this);
    }

    /**
     * Flag used to guarantee to transaction listeners that they get a single notification
     * (either Completed or Failed) for a transaction.
     */
    boolean _txn_completed = false;

    /**
     * Implements response completed processing.
     */
    private void notifyResponseCompleted()
    {
        if (_current_txn == null) {
            return;
        }
        _txn_completed = true;
        final HttpTransaction txn = _current_txn;
        _connection.incrementCompletedTransactionCount();
        _connection.decrementPendingTransactionCount();
        if (_debug_progress) {
            if (_debug_show_response) {
                Debug.log.out("ServerConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine() + "\n" + _parser.peekResponse().toString(true));
            }
            else {
                Debug.log.out("ServerConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n" + txn.getRequest().getStartLine() + "\n" + _parser.peekResponse().toString(false));
            }
        }
        else if (_debug_summary) {
            Debug.log.out("ServerConnectionHandler.responseCompleted() " + _channel_handler.toString() + "\n  req=" + txn.getRequest().getStartLine() + "\n  res=" + _parser.peekResponse().getStatusLine());
        }
        final boolean save_in_notify = _in_notify;
        try {
            // Mark that a listener is being notified.
            _in_notify = true;
            _txn_listener.responseCompleted(txn, this);
        } finally { _in_notify = save_in_notify; }
        // The state is cleared only after the listener returns. A sendRequest from inside the
        // listener is queued, because _in_notify is set and _current_txn is still non-null.
        _response_in_progress = false;
        _current_txn = null;
    }

    public AuthenticationInterceptor getAuthenticator(HttpAuthenticationType auth_type) {
        for (TransactionInterceptor interceptor: _interceptors) {
            if (interceptor instanceof AuthenticationInterceptor) {
                AuthenticationInterceptor auth = (AuthenticationInterceptor)interceptor;
                if (auth.getType() == auth_type) {
                    return auth;
                }
            }
        }
        return null;
    }

    /**
     * Adds a transaction interceptor to this connection handler.
     */
    @Deprecated
    public void addInterceptor(final TransactionInterceptor interceptor) {
        _interceptors = ArrayUtils.addTo(_interceptors, interceptor);
    }

    public void addAuthenticator(AuthenticationInterceptor authenticator) {
        // Only one authenticator per authentication type is allowed. getAuthenticator would
        // otherwise return only the first of them.
        if (getAuthenticator(authenticator.getType()) != null) {
            throw new IllegalStateException("authentication type already initialized");
        }
        _interceptors = ArrayUtils.addTo(_interceptors, authenticator);
    }

    protected void responseCompleted() {
        // Interceptors are asked in the order they were added. The first one that reissues or
        // fails the transaction ends processing, and the normal completion notice is skipped.
        for (TransactionInterceptor interceptor: _interceptors) {
            if (checkReissueRequest(interceptor)) {
                return;
            }
        }
        notifyResponseCompleted();
        if (shouldCloseAfterReceiving(_parser.peekResponse())) {
            // The check has closed the channel already, so the channel handler's close would tell
            // no one; the listeners hear of it here.
            _channel_handler.closeWithoutNotification(null);
            handleConnectionTerminated(null);
        }
        // A timeout of zero is set once the response has arrived. Presumably this disables the
        // per-transaction timeout until the next sendRequest sets it again.
        _channel_handler.setTimeoutMilliseconds(0);
    }

    protected boolean shouldCloseAfterReceiving(HttpResponse resp)
    {
        return _connection.checkConnectionClose(resp);
    }

    protected boolean checkReissueRequest(final TransactionInterceptor interceptor) {
        HttpTransaction txn = null;
        HttpAssembler assembler = null;
        final HttpResponse resp = _parser.peekResponse();
        try {
            if (!interceptor.reissueRequest(resp)) {
                return false;
            }
            if (_debug_progress || _debug_summary) {
                if (_debug_show_response) {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing request for transaction " + _current_txn.getRequest() + "\n" + resp);
                }
                else {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - reissuing request for transaction " + _current_txn.getRequest());
                }
            }
            // The transaction and its assembler are held aside before state is cleared. Nulling
            // _assembler stops hasMessageToWrite from resending the old message while the
            // connection is torn down. The assembler is put back before output restarts.
            txn = _current_txn;
            assembler = _assembler;
            _assembler = null;
            // keep a copy of the response which was replaced by a response from an intercepting handler
            if (_intercepted_responses == null) {
                _intercepted_responses = new ArrayList<HttpResponse>(3);
            }
            _intercepted_responses.add(HttpResponseFactory.cloneResponse(resp));
        } catch (OutOfDataError e) {
            Error error = new VUOutOfDataError(System.currentTimeMillis(), e, -1);
            fireTransactionFailed(_current_txn, error);
        } catch (TransactionInterceptException exc) {
            if (_debug_progress || _debug_summary) {
                if (_debug_show_response) {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - error processing response from server: req=" + _current_txn.getRequest() + "\nresponse=" + resp);
                }
                else {
                    Debug.log.out("ServerConnectionHandler.responseCompleted() - error processing response from server: req=" + _current_txn.getRequest() + "\nresponse status=" + resp.getStatusLine());
                }
            }
            AuthenticationError error = new AuthenticationError(System.currentTimeMillis(), exc, -1);
            captureContent(error);

            // If we've got a transaction chain, set the request of its last element in the error.
            HttpTransaction[] chain = error.getTransactionChain();
            if (chain != null && chain.length > 1) {
                HttpRequest dynamic_request = chain[chain.length - 1].getRequest();
                if (dynamic_request != null) {
                    error.setRequest(dynamic_request);
                }
            }

            fireTransactionFailed(_current_txn, error);
        }
        // These counters and flags run on every path that reaches here: a reissue, or a failure
        // the interceptor reported. The connection then counts the exchange as finished exactly
        // once.
        _connection.incrementCompletedTransactionCount();
        _connection.decrementPendingTransactionCount();
        _response_in_progress = false;
        // signal that transaction notification was (mostly) completed
        _txn_completed = true;
        _current_txn = null;
        if (shouldCloseAfterReceiving(resp)) {
            // When the server asks to close but a reissue is pending, the close is done without
            // the usual notification. Listeners get connectionClosed directly, and the reissued
            // request can still go out on a reopened channel.
            if (txn != null) {
                // silently close the connection and reestablish
                _channel_handler.closeWithoutNotification(null);
                dispatchConnectionClosed(null);
            }
            else {
                _channel_handler.close(null);
            }
        }
        if (txn != null) {
            // Every per-transaction flag is restored as for a fresh send, except that the existing
            // assembler is reused. _request_started is false, so requestStarted fires again when
            // the first byte is written.
            _txn_listener.transactionRestartedForCAN(txn, this);
            _parser.reset();
            _parser.setRequestContext(txn.getRequest());
            _txn_completed = false;
            _request_in_progress = true;
            _request_started = false;
            _current_txn = txn;
            _assembler = assembler;
            _channel_handler.initateOutput();
        }
        else {
            _channel_handler.setTimeoutMilliseconds(0);
        }
        // True is returned even when the interceptor failed the transaction. That stops
        // responseCompleted from running further interceptors or issuing a second completion
        // notice.
        return true;
    }

    /**
     * Used to capture the request and response information.
     */
    public void captureContent(PlaybackError error) {
        // This assumes an assembler has already been created. It is called only after a request
        // was written, so _assembler is not expected to be null here.
        final HttpRequest requestCopy = (HttpRequest)_assembler.captureWrittenMessage(0);

        error.setRequest(requestCopy);
        final HttpResponse responseCopy = _parser.getResponseCopy();
        if (responseCopy != null) {
            // Replace any encoding-related headers to match the content
            // (which is captured completely decoded).
            makeSafeForCapture(responseCopy);
            error.setResponse(responseCopy);
        }

        int transactionCount = 0;

        if (_intercepted_responses != null) {
            // The chain length is the larger of the replaced responses plus the final one and the
            // number of messages the assembler holds. For example, 2 intercepted responses and 3
            // held messages give 3 entries. With no intercepted responses the count stays 0 and no
            // chain is built.
            transactionCount = Math.max(_intercepted_responses.size() + 1, _assembler.countHeldMessages());
        }
        if (transactionCount < 2) {
            return;
        }
        HttpTransaction[] chain = new HttpTransaction[transactionCount];
        for (int i = chain.length; i-- > 0; ) {
            HttpTransaction pair = new HttpTransaction();
            pair.setSecure(this instanceof ServerConnectionHandlerSSL);
            // Slot 0 reuses the request copy already attached to the error, so the chain and the
            // error share the same first request.
            if (i == 0) {
                pair.setRequest(requestCopy);
            }
            else {
                pair.setRequest((HttpRequest)_assembler.captureWrittenMessage(i));
            }
            // Slots below the intercepted-response count take the replaced responses in order.
            // Only the last slot gets the current parsed response, so a middle slot beyond the
            // intercepted list has no response.
            if (i < _intercepted_responses.size()) {
                HttpResponse intercepted_response = _intercepted_responses.get(i);
                makeSafeForCapture(intercepted_response);
                pair.setResponse(intercepted_response);
            }
            else if (i == chain.length - 1) {
                pair.setResponse(responseCopy);
            }
            chain[i] = pair;
        }
        error.setTransactionChain(chain);
    }

    /**
     * If the content of the given response has been decoded, updates the headers to
     * look appropriate for the (decoded) content.  Assumes that the given response
     * is complete.
     *
     * @param resp the response to be updated (not null)
     */
    private static void makeSafeForCapture(final HttpResponse resp) {
        // Nothing to do if the body bytes are already available.
        MessageBody body = resp.getBody();
        // A body that already has its bytes is left untouched. Only responses whose content was
        // kept in decoded form get their headers and body rebuilt.
        if (body != null && body.peekBytes() != null) {
            return;
        }

        // Otherwise rebuild the headers and body around the decoded content.
        ByteArrayBuffer content = resp.getContent();
        if (content == null) {
            return;
        }
        HeaderSet headers = resp.getHeaders();
        Header[] header_array = new Header[headers.getNumberHeaders() + 1];
        for (int i = header_array.length - 2; i >= 0; i--) {
            String name = headers.getHeaderName(i);
            HeaderID id = headers.getHeaderType(i);
            if (id == HeaderID.TRANSFER_ENCODING || id == HeaderID.CONTENT_ENCODING ||
                id == HeaderID.CONTENT_LENGTH) {
                // The original transfer, content-encoding and length headers are renamed rather
                // than dropped. The captured headers then still describe the decoded body, and the
                // original values remain readable.
                name = "X-Loadtester-Original-" + name;
            }
            // Header types are checked while header_array is filled from the end. The slot past
            // the last source header is left free for the new Content-Length. For example, 5
            // headers give an array of 6, and indices 4 down to 0 are copied.
            header_array[i] = new Header(name, headers.getHeaderValue(i));
        }
        // Content-Length is recomputed from the decoded content length. The renamed original would
        // be wrong once the body is stored decoded.
        header_array[header_array.length - 1] = new
            Header(HeaderID.CONTENT_LENGTH, String.valueOf(content.getDataLength()));
        resp.setHeaders(new HeaderSet(header_array));
        resp.setBody(new MessageBody(content.peekByteArray(), content.getDataLength()));
    }

    public List<HttpResponse> peekInterceptedResponses()
    {
        return _intercepted_responses;
    }

    public boolean requiresReopen() {
        if (_close_queued) {
            return true;
        }
        final SelectableChannel channel = _channel_handler.getChannel();
        // A queued close or a missing or closed channel means the connection must be reopened
        // before the next request.
        if ((channel == null) || !channel.isOpen()) {
            return true;
        }
        return false;
    }

    /**
     * Determines whether or not this connection handler is a secure connection handler.
     *
     * @return true if this is a secure connection handler; otherwise false.
     */
    public boolean isSecured() {
        return false;
    }

    /*****@****************************************************************@****
     *
     *  Begin section regarding state dumps and debugging
     *
     *****@****************************************************************@****/



    /**
     * Dumps the state of this object for debugging purposes.
     */
    public final void dumpState(PrintWriter out, int indent) {
        String class_name = this.getClass().getSimpleName();
        BaseLogger.tabOut(indent, out);
        out.print("--- "); out.print(class_name); out.println(" ---");
        dumpFields(out, indent);
        _channel_handler.dumpState(out, indent + 1);
        BaseLogger.tabOut(indent,out);
        out.print("--- ");
        int length = class_name.length();
        while (length-- > 0) {
            out.print('-');
        }
        out.println(" ---");
    }

    protected static void dumpTransaction(PrintWriter out,
                                          int indent,
                                          String description,
                                          HttpTransaction txn)
    {
        BaseLogger.tabOut(indent, out);
        out.print(description); out.print(": ");
        RequestLine rl = null;
        if (txn != null) {
            rl = txn.getRequest().getRequestLine();
        }
        out.println(rl);
    }

    protected void dumpTransactions(PrintWriter out, int indent) {
        dumpTransaction(out, indent, "Current txn", _current_txn);
        dumpTransaction(out, indent, "Queued txn", _queued_txn);
    }

    protected void dumpFlags(PrintWriter out) {
        out.print("transaction: ");
        out.print(_request_started      ? 'S' : 's');
        out.print(_request_in_progress  ? 'P' : 'p');
        out.print(_txn_completed        ? 'C' : 'c');
        out.print(" - event: ");
        out.print(_in_notify ? 'N' : 'n');
        out.print(_close_queued ? 'Q' : 'q');
    }

    protected void dumpFields(PrintWriter out, int indent) {
        BaseLogger.tabOut(indent, out);
        out.print("Address ");
        out.print(_host_port);
        if (_proxy_host_port != null) {
            out.print(" via "); out.println(_proxy_host_port);
        }
        else {
            out.println();
        }
        BaseLogger.tabOut(indent, out);
        out.print("State: ["); dumpFlags(out); out.println(']');
        dumpTransactions(out, indent);
    }

    public void addChannelIOListener(final ChannelIOListener listener) {
        _channel_handler.addChannelIOListener(listener);
    }

    public void removeChannelIOListener(final ChannelIOListener listener) {
        _channel_handler.removeChannelIOListener(listener);
    }

    public void setBodyParserPool(final BodyParserPool pool) {
        _parser.setBodyParserPool(pool);
    }

    /**
     * Adds the given listener to this HTTP communication end point.  The
     * listener will be called in the order added.
     * @param listener the listener to be called (not null)
     * @throws NullPointerException if <code>listener</code> is <code>null</code>
     */
    public void addResponseParserListener(final ParserListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener");
        }
        if (_parser_listener_target == null) {
            _parser_listener_target = new MethodDispatcher(ParserListener.class);
            // content optimizer is registered as the first listener
            _parser_listener_target.addTarget(_content_optimizer);
            _parser.setParserListener((ParserListener)MethodDispatcher.getImplementation(_parser_listener_target));
        }
        _parser_listener_target.addTarget(listener);
    }

    /**
     * Removes the given listener from this HTTP communication end point.  The
     * listener need not have been previously added via
     * <code>addResponseParserListener</code>.
     * The listener will no longer be called.
     * @param listener the listener to be remove (ignored if null)
     * @see #addResponseParserListener
     */
    public void removeResponseParserListener(final ParserListener listener)
    {
        if (_parser_listener_target != null) {
            _parser_listener_target.removeTarget(listener);
        }
    }

    /**
     * A parser listener that, once the headers are parsed, enables
     * content saving in the parser only if the network context asks
     * for the content of the current transaction.
     */
    private final ParserListener _content_optimizer = new ParserListener() {
        public void startLineParsed(StartLine start_line, byte[] data, int start_pos) {
        }
        public void headersComplete(HeaderSet header_set, byte[] buffer, int read_pos) {
            // Content saving is decided per response, once its headers are known. The network
            // context can therefore skip storing bodies it does not need.
            _parser.setContentSavingEnabled(_network_context.checkSaveContentFor(_current_txn, _parser.peekResponse()));
        }
        public void headerParsed(byte[] data, int start_pos, int count) {
        }
        public void bodyRawBytesParsed(ByteBuffer raw_bytes) {

        }
        public void bodyComplete(byte[] data, int start_pos) {
        }
    };

    /**
     * Our registered parser listeners (the content optimizer plus
     * any added listeners)
     */
    private MethodDispatcher _parser_listener_target = null;

    public ConnectionEndPoint getEndPoint() {
        if (_cached_end_point == null) {
            DirectConnectionEndPoint direct_end_point = _channel_handler.getEndPoint();
            // Nothing is cached while the channel has no end point, so a later call tries again.
            if (direct_end_point == null) {
                return null;
            }
            if (isProxied()) {
                // For a proxied connection, the end point records the target host and wraps the
                // direct connection to the proxy.
                _cached_end_point = new ProxyConnectionEndPoint(HostHeaderParser.getHost(_host_port), direct_end_point);
            }
            else {
                _cached_end_point = direct_end_point;
            }
        }
        return _cached_end_point;
    }

    /**
     * The transaction that is currently in progress on this connection.
     *
     * @see #sendRequest
     */
    protected HttpTransaction _current_txn;

    /**
     * This will normally be null. If it is non-null,
     * it is the request that should be sent upon
     * completion of the current request.
     */
    protected HttpTransaction _queued_txn = null;

    /**
     * True when a transaction has been started but not yet finished.
     */
    protected boolean _request_in_progress = false;

    /**
     * True once we begin attempting to send the request.
     */
    protected boolean _request_started = false;

    /**
     * The assembler which converts HttpRequest objects into
     * byte buffers for transmission.
     */
    private HttpAssembler<? super HttpRequest> _assembler = null;

    /**
     * True once we're in the midst of parsing a response.
     */
    protected boolean _response_in_progress = false;

    /**
     * True iff we're currently inside of a listener method.
     * Requests sent and closes requested during that time are
     * queued and carried out when the channel handler is serviced.
     */
    private boolean _in_notify = false;

    /**
     * True if a close was requested while we were in a listener.
     * The close is carried out on the next service call.
     */
    boolean _close_queued = false;

    /**
     * The parser used to parse the server's response.
     */
    protected final Http1xResponseParser _parser = new Http1xResponseParser();

    /**
     * Property that, if set to <code>true</code>, causes diagnostic output
     * on the progress of each transaction.
     * <pre>
     * -DServerConnectionHandler.progress=&lt;true|false&gt;
     * </pre>
     * Default is <code>false</code>.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("ServerConnectionHandler.progress");

    /**
     * Property that, if set to <code>true</code>, causes the full response
     * to be shown in the diagnostic output when a transaction completes
     * or a request is reissued.
     * <pre>
     * -DServerConnectionHandler.showResponse=&lt;true|false&gt;
     * </pre>
     * Default is <code>false</code>.
     */
    public static boolean _debug_show_response = DebugProperties.getDebugState("ServerConnectionHandler.showResponse");

    /**
     * Property that, if set to <code>true</code>, causes the request as
     * written by the assembler to be shown when the request completes.
     * <pre>
     * -DServerConnectionHandler.showDynamicRequest=&lt;true|false&gt;
     * </pre>
     * Default is <code>false</code>.
     */
    public static boolean _debug_show_dynamic_request = DebugProperties.getDebugState("ServerConnectionHandler.showDynamicRequest");

    /**
     * Property that, if set to <code>true</code>, triggers summary messages for
     * each HTTP transaction processed by this class.
     * <pre>
     * -DServerConnectionHandler.summary=&lt;true|false&gt;
     * </pre>
     * The default is <code>false</code>.
     */
    public static boolean _debug_summary = DebugProperties.getDebugState("ServerConnectionHandler.summary");
}
