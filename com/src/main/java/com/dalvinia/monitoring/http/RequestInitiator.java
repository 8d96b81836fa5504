package com.dalvinia.monitoring.http;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PooledDataCollectionTask;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.ListDrivenClient;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.util.Clock;

/**
 * Drives one shared client, and each run queues every monitor transaction that is free to be
 * resent.
 */
class RequestInitiator extends PooledDataCollectionTask<HttpMonitorImp>
{
	final ListDrivenClient _client;

	RequestInitiator(ThreadGroup group)
	{
		super(Clock.getDefaultClock());
		_client = new ListDrivenClient(group, true);
		final NetworkContext net_ctx = new NetworkContext(ProxyAddressFactoryFactory.createDefault());
		// One connection per host keeps the polls to a single server in sequence.
		net_ctx.setPreserveRawContent(false);
		net_ctx.setMaxConnectionsPerHost(1);
		// The timeout comes from system properties and is cast to an int of milliseconds.
		net_ctx.setSocketTimeout((int)SystemProperties.getInstance().getServerMonitorHttpTimeout().toMilliSeconds());
		_client.setContext(net_ctx);
		_client.start();
	}

	/**
	 * For each monitor in the list that has no executing request, add it to the list of ready
	 * to execute transaction requests.
	 */
	private void addTransactions()
	{
		synchronized(getLock())
		{
			//Add every request not waiting for response into the list of requests ready for submission
			for(HttpMonitorImp hmi : _monitors)
			{
				final HttpTransaction txn = hmi.getSendableTransaction();
				if(txn != null)
					_client.addTransaction(txn);
			}
		}
	}

	/**
	 * Submit all transactions awaiting submission.
	 */
	@Override
	protected void runTask()
	{
		addTransactions();
	}

	/**
	 * Run the loop only if we haven't stopped.
	 */
	@Override
	protected void runOperationLoop()
	{
		// Once stopped, the loop neither runs the task nor schedules again.
		if(checkRunning())
		{
			tryRunTask();
			super.runOperationLoop();
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		close();
		super.finalize();
	}

	@Override
	protected void close() throws PerformanceMonitorException
	{
		// The client is stopped under the task lock, so addTransactions() cannot queue work onto a
		// stopped client.
		synchronized(getLock())
		{
			_client.stop();
			super.close();
		}
	}

	void addListener(ConnectionListener listener)
	{
		_client.addConnectionListener(listener);
	}

	void removeListener(ConnectionListener listener)
	{
		_client.removeConnectionListener(listener);
	}
}
