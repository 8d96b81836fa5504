/*
 * Polls one HTTP GET and turns its response into counter values. The pool's RequestInitiator
 * repeatedly calls getSendableTransaction, and a flag held under the counter lock lets the
 * transaction out only once until completedEvent sets it again. IoResponder listens on every
 * connection the requester's client opens and ignores other transactions. For a 200 response it
 * loads the body as Java properties into _properties and runs collectDataIntoBuffer while they are
 * loaded. Counter update events are held in _pending_event and fired only when the transaction
 * completes or fails.
 */
package com.dalvinia.monitoring.http;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.blockdata.ByteArrayBufferBlock;
import com.dalvinia.monitoring.CounterUpdateEvent;
import com.dalvinia.monitoring.DataCollectionRunner;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.util.ByteArrayBuffer;
import com.dalvinia.util.threads.PeriodicTask;

import java.io.IOException;
import java.util.Properties;

public class HttpMonitorImp extends SystemPerformanceMonitorImp
{
	HttpMonitorImp(DataCollectionRunner<? extends PeriodicTask> requester, HttpRequest request)
	{
		super(requester);
		// The null check runs before the responder is registered, so a rejected request leaves no
		// listener on the shared requester.
		if(request == null) throw new NullPointerException();
		// Through this registration the responder adds itself to each connection the client opens,
		// so it sees every pooled monitor's transactions and must filter them by identity.
		getRequester().addListener(_responder);
		// The same transaction object is sent on every poll; responseCompleted and
		// transactionFailure compare against it with == to find this monitor's results.
		_transaction = new HttpTransaction();
		_transaction.setRequest(request);
	}

	/**
	 * The event is held rather than fired so that completedEvent fires it after the transaction
	 * ends; if two events arrive before then, only the later one is kept.
	 */
	protected void submitPerformanceDataEvent(CounterUpdateEvent event)
	{
		_pending_event = event;
	}

	private RequestInitiator getRequester()
	{
		// The cast holds because HttpMonitorPool builds its runner with a RequestInitiator as the
		// task.
		return (RequestInitiator)_data_collector.getTask();
	}

	HttpTransaction getSendableTransaction()
	{
		synchronized(getCounterLock())
		{
			// Check and clear happen under one lock, so of two concurrent callers only one gets
			// the transaction and the other gets null until completedEvent runs.
			if(!_rerequest_ready)
				return null;
			_rerequest_ready = false;
		}
		return _transaction;
	}

	void completedEvent()
	{
		CounterUpdateEvent event;
		synchronized(getCounterLock())
		{
			// Re-arming the flag and taking the pending event share one lock; the event is fired
			// after the lock is released.
			_rerequest_ready = true;
			event = _pending_event;
			if(event != null)
				_pending_event = null;
		}
		if(event != null)
			event.fire();
	}

	void collectDataFromContent(ByteArrayBuffer buf) throws IOException
	{
		synchronized(getCounterLock())
		{
			try
			{
				// Loading and reading happen under the counter lock, so counters see values from a
				// single response; the finally block empties the properties, so no stale values
				// outlive this call even if loading throws.
				_properties.load(ByteArrayBufferBlock.getInputStream(buf));
				collectDataIntoBuffer();
			}
			finally
			{
				_properties.clear();
			}
		}
	}

	protected void close() throws PerformanceMonitorException
	{
		// The listener is removed first, so no later callbacks reach this monitor while
		// super.close shuts it down.
		getRequester().removeListener(_responder);
		super.close();
	}

	/**
	 * Starts true so the very first poll sends the request.
	 */
	private boolean _rerequest_ready= true;
	final HttpTransaction _transaction;
	final Properties _properties = new Properties();
	private CounterUpdateEvent _pending_event = null;
	private final IoResponder _responder = new IoResponder();

	class IoResponder implements ConnectionListener, TransactionListener
	{
		public void connectionInitiated(ChannelConnectionHandler conn)
		{
		}

		/**
		 * Stop receiving transaction notifications from the closed connection.
		 * @see com.dalvinia.net.http.io.ConnectionListener#connectionClosed(
		 * 		com.dalvinia.net.http.io.ChannelConnectionHandler,
		 * 		com.aldelix.util.Error)
		 */
		public void connectionClosed(ChannelConnectionHandler conn, com.aldelix.util.Error e)
		{
			conn.removeTransactionListener(this);
		}

		/**
		 * We want to receive transaction notifications from all open connections.
		 * @see com.dalvinia.net.http.io.ConnectionListener#connectionOpened(
		 * 		com.dalvinia.net.http.io.ChannelConnectionHandler)
		 */
		public void connectionOpened(ChannelConnectionHandler conn)
		{
			conn.addTransactionListener(this);
		}

		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler conn)
		{
		}

		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
		{
		}

		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler conn)
		{
		}

		public void transactionRestartedForCAN(HttpTransaction txn,	ChannelConnectionHandler conn)
		{
		}

		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler conn)
		{
			if (txn != _transaction) return; //we process our own transaction only

			//A server monitor receives its own type of responses only.
			//Validate the response, parse out the data and fire the update event.

			processResponse(conn);
			// completedEvent runs after success and failure alike, so the next poll can resend in
			// either case.
			completedEvent();
		}

		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler conn, com.aldelix.util.Error e)
		{
			if (txn != _transaction) return; //we process our own transaction only

			processFailure(e);
			completedEvent();
		}

		private void processResponse(ChannelConnectionHandler conn)
		{
			int status_code;
			// The cast assumes responses arrive on a ServerConnectionHandler.
			HttpResponse response = ((ServerConnectionHandler)conn).peekResponse();
			status_code = response.getStatusLine().getStatusCode();
			// Only status 200 is parsed; for example, a 404 becomes a failure whose text carries
			// the code 404.
			if (status_code == 200)
			{
				ByteArrayBuffer buf = response.getContent();
				// A missing or zero-length body counts as a failure rather than as an empty set of
				// values.
				if (buf == null || buf.getDataLength() == 0)
					fail(TextFactory.getText("HttpMonitor.error_no_content"));
				else
					try
					{
						collectDataFromContent(buf);
					}
					catch(IOException ioe)
					{
						Debug.log.out(
								"HttpServerMonitor.responseCompleted() - unable to load props from the response",
								ioe);
						fail(new PerformanceMonitorException(ioe));
					}
			}
			else
				fail(TextFactory.getText("HttpMonitor.error_status_code",new  Object[]{status_code}));
		}

		private void processFailure(com.aldelix.util.Error e)
		{
			if (e != null)
			{
				// The long description is preferred and the short one is used only when it is
				// null.
				String err_msg = e.getLongDescription();
				if(err_msg == null)
					err_msg = e.getDescription();
				fail(new PerformanceMonitorException(err_msg, e.getException()));
			}
			else
				fail(TextFactory.getText("HttpMonitor.txn_failed"));
		}

		private void fail(String error_text)
		{
			fail(new PerformanceMonitorException(error_text));
		}

		private void fail(PerformanceMonitorException e)
		{
			submitCounterFailureEvent(e);
		}
	}
}
