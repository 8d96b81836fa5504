package com.dalvinia.net.http;

import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerPool;
import com.dalvinia.net.http.io.TransactionListener;

/**
 * Runs HTTP transactions one at a time for a caller that waits for each result: the request is
 * sent on a connection from the pool and {@link #execute} returns once the response has arrived
 * or the transaction has failed. Must not be called on the pool's own I/O thread.
 */
public class Transactor implements TransactionListener
{
	/**
	 * Uses a pool of its own, with its own I/O thread that {@link #dispose()} stops.
	 */
	public Transactor(NetworkContext context)
	{
		this(new ServerConnectionHandlerPool(context));
		_owns_runner = true;
	}


	/**
	 * Uses the given pool, whose I/O thread is left running by {@link #dispose()}.
	 */
	public Transactor(ServerConnectionHandlerPool pool)
	{
		if (pool == null)
			throw new NullPointerException("pool");
		_pool = pool;
	}


	public NetworkContext getNetworkContext()
	{
		return _pool.getNetworkContext();
	}


	/**
	 * Sends the request of the transaction and waits for the response. Afterwards
	 * {@link #getResponse()} or {@link #getError()} tells the outcome; the transaction itself is
	 * not given the response.
	 */
	public void execute(HttpTransaction transaction)
	{
		synchronized (this)
		{
			// The previous results are cleared under the lock, and _current_txn is switched, so
			// late callbacks for the earlier transaction are ignored.
			_response = null;
			_error = null;
			_done = false;
			_current_txn = transaction;
		}
		String host_port = transaction.getRequest().getRequestLine().getUrl() == null ? null
			: transaction.getRequest().getRequestLine().getUrl().getHostPort();
		// A request in origin form names its server in the Host header.
		if (host_port == null)
			host_port = transaction.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
		host_port = HttpConstants.makeHostPortExplicit(host_port, transaction.isSecure());
		// With no host to connect to, no handler is requested and the transaction fails as unable
		// to connect.
		ServerConnectionHandler handler = (host_port == null) ? null
			: _pool.getHandler(host_port, transaction.getRequest().getFullURL(transaction.isSecure()), transaction.isSecure());
		if (handler == null)
		{
			synchronized (this)
			{
				_error = new NetworkError(TextFactory.getText("NetworkError.unable_to_connect", new Object[]{host_port}), null);
				_current_txn = null;
			}
			return;
		}
		handler.addTransactionListener(this);
		// Starts as failed, so an exception from sendRequest discards the handler rather than
		// returning it to the pool.
		boolean failed = true;
		try
		{
			synchronized (this)
			{
				// Sending while holding the lock makes a callback from the I/O thread wait until
				// wait() releases it, so _done cannot be set unnoticed.
				handler.sendRequest(transaction);
				// Looping guards against spurious wakeups; only responseCompleted and
				// transactionFailure set _done.
				while (!_done)
					wait();
				failed = (_error != null);
			}
		}
		catch (InterruptedException e)
		{
			synchronized (this)
			{
				// An interruption counts as a failure, so failed stays true; the flag is restored
				// so the caller still sees the interrupt.
				_error = new ClientConnectionAbandonedError(e);
			}
			Thread.currentThread().interrupt();
		}
		finally
		{
			handler.removeTransactionListener(this);
			synchronized (this)
			{
				_current_txn = null;
			}
			if (failed)
			{
				// The handler is taken out of the pool before it is closed, so no other
				// transaction picks it up.
				_pool.discardHandler(handler);
				handler.close();
			}
			else
			{
				_pool.returnHandler(handler);
			}
		}
	}


	/**
	 * @return a copy of the response of the last transaction, or null if it failed
	 */
	public synchronized HttpResponse getResponse()
	{
		return _response;
	}


	/**
	 * @return why the last transaction failed, or null if it did not
	 */
	public synchronized Error getError()
	{
		return _error;
	}


	public synchronized boolean isSuccessful()
	{
		return _error == null && _response != null;
	}


	/**
	 * Closes the connections; a pool made by this transactor also has its I/O thread stopped.
	 */
	public void dispose()
	{
		_pool.closeAll();
		if (_owns_runner)
			_pool.getRunner().dispose();
	}


	//----- TransactionListener -------------------------------------------------------------------
	public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
	}


	public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
	}


	public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
	}


	public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
	}


	public synchronized void responseCompleted(HttpTransaction transaction, ChannelConnectionHandler handler)
	{
		// Callbacks for an earlier transaction, or a second callback for the current one, are
		// ignored.
		if (transaction != _current_txn || _done)
			return;
		// The handler reuses its response object for the next message, so a copy is kept.
		_response = HttpResponseFactory.cloneResponse(((ServerConnectionHandler) handler).peekResponse());
		_done = true;
		notifyAll();
	}


	public synchronized void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler handler, Error error)
	{
		if (transaction != _current_txn || _done)
			return;
		_error = error;
		_done = true;
		notifyAll();
	}


	private final ServerConnectionHandlerPool _pool;
	private boolean _owns_runner = false;
	private HttpTransaction _current_txn;
	private HttpResponse _response;
	private Error _error;
	private boolean _done;
}
