/*
 * Turns per-connection transaction events into a single busy/idle signal. When a connection opens,
 * the monitor registers itself as that handler's transaction listener. A started request records
 * the handler in a map, and a completed response or a failure removes it. The first entry into an
 * empty map fires activityStarted, and a removal that leaves the map empty fires activityStopped.
 * Both events are called on _listener, which is obtained from the MethodDispatcher that add and
 * removeProxyActivityListener register targets with.
 */
package com.dalvinia.net.http.proxy;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.MethodDispatcher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class for tracking activity being sent to a proxy server.
 * 
 */
public class ProxyActivityMonitor implements ConnectionListener, TransactionListener
{
	/** Creates a new ProxyActivityMonitor object. */
	public ProxyActivityMonitor()
	{
	}

	/** Removes all the transactions. */
	public void reset()
	{
		// Detaches from every handler still tracked before clearing; no activityStopped event is
		// sent for the cleared entries.
		for (Iterator<ChannelConnectionHandler> iter = _active_connections.keySet().iterator(); iter.hasNext();)
			iter.next().removeTransactionListener(this);
		_active_connections.clear();
	}

	public void requestStarted(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler)
	{
		// Checked before the put, so only the change from idle to busy fires; a second request
		// while busy fires nothing.
		if (_active_connections.isEmpty())
		{
			_listener.activityStarted();
			if  (_debug_activity)
				Debug.log.out("ProxyActivityMonitor: activity started");
		}
		// Keyed by handler, so a new request on a handler already in the map replaces its
		// transaction without raising the count.
		_active_connections.put(in_connection_handler, in_trans);
	}

	public void transactionRestartedForCAN(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler)
	{
	}

	public void requestCompleted(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler)
	{
	}

	public void responseStarted(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler)
	{
	}

	public void responseCompleted(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler)
	{
		transactionFinished(in_trans, in_connection_handler);
	}

	public void transactionFailure(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler, com.aldelix.util.Error in_error)
	{
		transactionFinished(in_trans, in_connection_handler);
	}

	private void transactionFinished(HttpTransaction in_trans, ChannelConnectionHandler in_connection_handler)
	{
		_active_connections.remove(in_connection_handler);
		// Fires only once the last tracked handler is gone. For example, with two busy handlers,
		// the first one finishing sends no event and the second one finishing sends
		// activityStopped.
		if (_active_connections.isEmpty())
		{
			_listener.activityStopped();
			if  (_debug_activity)
				Debug.log.out("ProxyActivityMonitor: activity stopped");
		}
	}

	public void connectionInitiated(ChannelConnectionHandler in_connection_handler)
	{
	}

	public void connectionOpened(ChannelConnectionHandler in_connection_handler)
	{
		in_connection_handler.addTransactionListener(this);
	}

	public void connectionClosed(ChannelConnectionHandler in_connection_handler, com.aldelix.util.Error in_error)
	{
		in_connection_handler.removeTransactionListener(this);
	}

    /** 
     * Add a listener.
     * 
     * @param in_listener listener
     */
	public void addProxyActivityListener(ProxyActivityListener in_listener)
	{
		_listener_manger.addTarget(in_listener);
	}

    /** 
     * Remove a listener.
     * 
     * @param in_listener listener
     */
	public void removeProxyActivityListener(ProxyActivityListener in_listener)
	{
		_listener_manger.removeTarget(in_listener);
	}

	private MethodDispatcher _listener_manger = new MethodDispatcher(ProxyActivityListener.class);
	/**
	 * Protected, so subclasses can also fire activity events through this same object.
	 */
	protected ProxyActivityListener _listener = (ProxyActivityListener) MethodDispatcher.getImplementation(_listener_manger);

	private final Map<ChannelConnectionHandler,HttpTransaction> _active_connections = new HashMap<ChannelConnectionHandler,HttpTransaction>();
	
	/**
	 * Read once when the class loads; when set, the idle/busy transitions are logged.
	 */
	public static boolean _debug_activity = DebugProperties.getDebugState("ProxyActivityMonitor.activity");	
}
