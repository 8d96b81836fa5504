/*
 * Base class for channel connection handlers that keeps their shared state. It holds the current
 * connection, a settable ID, a per-instance sequence number, and two MethodDispatcher managers
 * through which connection and transaction listeners are added and removed.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.util.MethodDispatcher;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseChannelConnectionHandler implements ChannelConnectionHandler
{
	protected BaseChannelConnectionHandler()
	{
	}
	
	public void addConnectionListener( ConnectionListener listener )
	{
		_conn_listener_manger.addTarget( listener );
	}

	public void removeConnectionListener( ConnectionListener connectionListener )
	{
		_conn_listener_manger.removeTarget( connectionListener );
	}

	public void addTransactionListener( TransactionListener listener )
	{
		_txn_listener_manger.addTarget( listener );
	}

	public void removeTransactionListener( TransactionListener connectionListener )
	{
		_txn_listener_manger.removeTarget( connectionListener );
	}

	public ChannelConnection getConnection()
	{
		return _connection;
	}

	public void setConnection( ChannelConnection channelConnection )
	{
		_connection = channelConnection;
	}

	public Object getId()
	{
		return _id;
	}

	public void setId( Object id )
	{
		_id = id;
	}
	
	public int handlerID()
	{
		return _handler_id;
	}

	protected MethodDispatcher _conn_listener_manger = new MethodDispatcher( ConnectionListener.class );
	/**
	 * Declared after its manager because field initializers run in order; moving it above would
	 * pass a null manager to getImplementation.
	 */
	protected ConnectionListener _conn_listener = (ConnectionListener)MethodDispatcher.getImplementation( _conn_listener_manger );
	protected MethodDispatcher _txn_listener_manger = new MethodDispatcher( TransactionListener.class );
	protected TransactionListener _txn_listener = (TransactionListener)MethodDispatcher.getImplementation( _txn_listener_manger );
	protected ChannelConnection _connection;
	
	/**
	 * User settable id for object
	 */
	private Object _id;
	/**
	 * Taken from a static counter at construction, so handlers get 1, 2, 3 and so on in creation
	 * order, with no repeats even across threads.
	 */
	private final int _handler_id = CONNECTION_NUM.incrementAndGet();
	private static final AtomicInteger CONNECTION_NUM = new AtomicInteger();
}
