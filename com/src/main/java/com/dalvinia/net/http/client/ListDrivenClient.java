package com.dalvinia.net.http.client;

import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionList;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.trainer.playback.SchedulableIORunner;
import com.dalvinia.trainer.playback.ScheduledWakeupTarget;
import com.dalvinia.util.MethodDispatcher;

/**
 * A client for HTTP that will accept a list of requests and
 * vend each to the appropriate handler.
 */
public class ListDrivenClient
    implements ConnectionListener, TransactionListener
{


    /**
     * Basic constructor that will generate a runner on its own.
     */
    public ListDrivenClient()
    {
        // A null group and a non-daemon runner thread.
        this(null, false);
    }


    public ListDrivenClient(ThreadGroup clientGroup, boolean daemon)
    {
        super();
        _client_group = clientGroup;
        _daemon = daemon;
    }


    /**
     * Start the client, so it can deal with transactions, etc.
     */
    public void start()
    {
        /** Create the runner for the client, and attempt to run it. */
        _runner = new SchedulableIORunner(_client_group)
        {
            /** Run the runner normally, and then close the connections. */
            public void run()
            {
                // Connections are closed only after the runner loop returns, so pooled handlers do
                // not outlive the runner thread.
                super.run();
                closeAllConnections();
            }
        };

        // Must be set before the runner thread starts, since a thread's daemon status cannot
        // change once it is running.
        _runner.setDaemon(_daemon);

        // create a default network context if one was not provided
        if (_context == null)
        {
            // A context passed to setContext after this point is not seen by the pool, which
            // receives the context here.
            _context = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
        }

        /** create the connection handler pool */
        _handlers = new ServerConnectionHandlerPool(_runner, _context, this);

        /** start the runner */
        _runner.start();


        // Set only after the runner is started, so addTransaction rejects work until a runner
        // exists to carry it.
        _running = true;

        // Listeners are told of the start only once the client can accept transactions.
        _client_listener.started();
    }


    /** Stop <tt>this</tt> client. */
    public void stop()
    {
        // Cleared first so transactions added during shutdown are rejected instead of reaching a
        // disposed runner.
        _running = false;

        _client_listener.stopped();

        // Disposing the runner ends its run loop, after which the overridden run closes all
        // connections.
        _runner.dispose();
    }


    /** Immediately close all connections created during the conversation. */
    public void closeAllConnections()
    {
        _handlers.closeAll();
    }


    /** Get whether <tt>this</tt> client is running. */
    public boolean isRunning()
    {
        return _running;
    }


    /**
     * Add the HTTP transaction to the client for processing.
     * @param transaction the transaction to process
     */
    public void addTransaction(HttpTransaction transaction)
    {
        // Throws before a start call or after stop; the handler pool exists only once start has
        // run.
        if (!isRunning())
        {
            throw new IllegalStateException("Can not add transaction to stopped client");
        }

        //
        // Get the host and port of the transaction, and get a handler for that
        // host/port.
        //

        // get the host/port string
        String hostPort = transaction.getRequest().getRequestLine().getUrl().getHostPort();
        // if the request was in origin-form (this is a reverse proxy 
        // situation), then get the HOST header value and use
        // that at the 'host:port'
        if (hostPort == null) {
            // With no Host header as well, hostPort stays null and the contains check below throws
            // NullPointerException.
            hostPort = transaction.getRequest()
                .getHeaders().getHeaderValueByID(HeaderID.HOST);
        }
        // if the URL didn't contain a port and the transaction is secure,
        // then add the default port 443
        if (!hostPort.contains(":") && transaction.isSecure()) {
            // Example: "example.com" over TLS becomes "example.com:443"; a non-secure request
            // keeps no explicit port.
            hostPort = hostPort + ":" + HttpConstants.DEFAULT_HTTPS_PORT;
        }
        ServerConnectionHandler handler =
            _handlers.getHandler(hostPort, transaction.getRequest().getFullURL(transaction.isSecure()), transaction.isSecure());

        // A null handler means the pool had none for this host; the transaction is dropped with
        // only a log entry and no failure callback.
        if (handler == null)
        {
            Debug.log.out("ListDrivenClient.addTransaction() - no handlers available to handle the transaction: " + transaction.getRequest().toString());
            return;
        }

        handler.sendRequest(transaction);
    }


    public void scheduleWakeupIn(long delta, ScheduledWakeupTarget target)
    {
        // The wakeup time is absolute wall-clock milliseconds: a delta of 500 at 10000 schedules
        // it for 10500.
        long now = System.currentTimeMillis();

        _runner.scheduleWakeup(now + delta, target);
    }


    /** Add all transactions represented in <tt>transactions</tt> to <tt>this</tt> client. */
    public void addTransactions(HttpTransactionList transactions)
    {
        // Transactions are handed off in list order, and addTransaction throws on the first one if
        // the client is not running.
        int count = transactions.size();

        for (int ii = 0; ii < count; ii++)
        {
            addTransaction(transactions.getTransaction(ii));
        }
    }


    /** Get the network context currently in use for this client. */
    public NetworkContext getContext()
    {
        return _context;
    }


    /** Set the network context that will be used by <tt>this</tt> client.  Must be set before the client is started. */
    public void setContext(NetworkContext context)
    {
        // Only takes effect if called before start.
        _context = context;
    }


    //------------------------------------------------
    //  Methods implementing the ConnectionListener interface, that bubble connection events
    //  to listeners of <tt>this</tt> client.
    //------------------------------------------------


    public void connectionInitiated(ChannelConnectionHandler channelConnectionHandler)
    {
        // Registers for transaction events on each new connection so its handler goes back to the
        // pool on completion or failure.
        channelConnectionHandler.addTransactionListener(this);
        _conn_listener.connectionInitiated(channelConnectionHandler);
    }


    public void connectionOpened(ChannelConnectionHandler channelConnectionHandler)
    {
        _conn_listener.connectionOpened(channelConnectionHandler);
    }


    public void connectionClosed(ChannelConnectionHandler channelConnectionHandler, Error reasonForClose)
    {
        // Outside listeners hear of the close before the handler goes back to the pool and this
        // client stops listening to it.
        _conn_listener.connectionClosed(channelConnectionHandler, reasonForClose);

        // Assumes every connection this client sees comes from its ServerConnectionHandlerPool.
        finishedWith((ServerConnectionHandler)channelConnectionHandler);

        channelConnectionHandler.removeTransactionListener(this);
    }


    /** Does nothing. */
    public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler channelConnectionHandler)
    {
    }


    /** Does nothing. */
    public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler channelConnectionHandler)
    {
    }


    /** Does nothing. */
    public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler channelConnectionHandler)
    {
    }


    /** Does nothing. */
    public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler channelConnectionHandler)
    {
    }


    /**
     * A finished response frees the handler for the next request to the same host.
     */
    public void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler channelConnectionHandler)
    {
        finishedWith((ServerConnectionHandler)channelConnectionHandler);
    }

    /**
     * A failed transaction also frees its handler, so one failure does not hold a pooled
     * connection.
     */
    public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler channelConnectionHandler, Error error)
    {
        finishedWith((ServerConnectionHandler)channelConnectionHandler);
    }


    private void finishedWith(ServerConnectionHandler handler)
    {
        // get the handler back into the pool so it can be used again or reused
        _handlers.returnHandler(handler);
    }


    // The listener that should be advised of client-wide events
    private MethodDispatcher _client_listener_manger = new MethodDispatcher(
        HttpClientListener.class);
    /**
     * A single proxy that forwards each call to every registered target, so callers never check
     * for an empty listener list.
     */
    protected HttpClientListener _client_listener =
        (HttpClientListener)MethodDispatcher.getImplementation(_client_listener_manger);


    public void addHttpClientListener(HttpClientListener listener)
    {
        _client_listener_manger.addTarget(listener);
    }


    public void removeHttpClientListener(HttpClientListener listener)
    {
        _client_listener_manger.removeTarget(listener);
    }


    // The connection listener that should be advised of connection-specific events
    private MethodDispatcher _conn_listener_manger = new MethodDispatcher(
        ConnectionListener.class);
    /**
     * Same forwarding proxy for connection events; the targets are registered through
     * addConnectionListener.
     */
    protected ConnectionListener _conn_listener =
        (ConnectionListener)MethodDispatcher.getImplementation(_conn_listener_manger);


    public void addConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.addTarget(listener);
    }


    public void removeConnectionListener(ConnectionListener listener)
    {
        _conn_listener_manger.removeTarget(listener);
    }


    private boolean _running = false;

    // Whether to run the thread used in the client as a daemon
    private final boolean _daemon;


    /** The pool of handlers used by the client. */
    private ServerConnectionHandlerPool _handlers;


    /** The asynchronous IO runner that should execute this client's conversations. */
    protected SchedulableIORunner _runner;


    /** The context associated with <tt>this</tt> client. */
    private NetworkContext _context = null;

    // The ThreadGroup the client's runner should be in (if non-null)
    private final ThreadGroup _client_group;

}
