package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.dalvinia.util.MethodDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

/**
 * ChannelServer is a class that wraps a ServerSocketChannel to provide listener support to detect when
 * remote systems are connecting.
 */
public class ChannelServer
		implements IOChannelHandler {

// --------------------------------------------------------------------------
// constructors
// --------------------------------------------------------------------------

	public ChannelServer(IOChannelRunner runner) {
		_runner = runner;
	}

// --------------------------------------------------------------------------
// ACCESSORS
// --------------------------------------------------------------------------

	public int getPort() {
		if (this.isRunning()) {
			// While running, the real bound port is returned, which differs from _port when _port
			// was 0 and the system picked one.
			return _server.socket().getLocalPort();
		} else {
			return _port;
		}
	}

	public void setPort(int port)
	throws IllegalStateException {

		if (this.isRunning()) {
			throw new IllegalStateException(
					"Cannot set the port# while the server is running.");
		} else {
			_port = port;
		}
	}

	public void start()
	throws IOException {

		// Calling start again while running does nothing.
		if (_server != null) {
			return;
		}

		try {
			_server = ServerSocketChannel.open();
			// The initiation time is taken before bind, so elapsed time includes binding and
			// registering.
			_channel_initiation_time = System.nanoTime();
			_server.configureBlocking(false);
			_server.socket().bind(new InetSocketAddress(_port));
			_runner.addChannel(this);
			// Listeners hear started only after the channel is registered with the runner.
			_listeners.started(this);
		} catch (IOException exc) {
			if (_server != null) {
				try {
					_server.close();
				} catch (IOException closeExc) {
					Debug.log.out("ChannelServer.start() - unable to close server", closeExc);
				}
			}
			// Clearing _server on failure keeps isRunning false so start can be tried again.
			_server = null;
			Debug.log.out(
					"HttpChannelServer.start() - unable to open server, port=" + _port, exc);
			throw exc;
		}
	}

	public void stop() {

		try {
			_runner.removeChannel(this);
			if (_server != null) {
				_server.close();
			}
		} catch (IOException exc) {
			Debug.log.out("ChannelServer.stop() - what?", exc);
		} finally {
			_server = null;
			_listeners.stopped(this);
		}
	}

	public boolean isRunning() {
		return _server != null;
	}

	/**
	 * @return The ServerSocketChannel opened by this ChannelServer during <i>start()</i>.
	 */
	@Override
	public SelectableChannel getChannel() {
		return _server;
	}

// --------------------------------------------------------------------------
// overrides for IOChannelHandler
// --------------------------------------------------------------------------

	public boolean needsService() {
		return false;
	}

	@Override
	public void connect() {
		;
	}

	@Override
	public void read() {
		;
	}

	@Override
	public void write() {
		;
	}

	@Override
	public void service() {
		;
	}

	/**
	 * Accept a new connection and pass off processing.  If the server socket is no longer open, or accepting
	 * fails, this method stops the server.
	 */
	@Override
	public void accept() {

		// A server closed elsewhere is noticed here and cleaned up through stop.
		if (_server.isOpen() == false) {
			this.stop();
			return;
		}

		try {
			SocketChannel channel = _server.accept();
			// A non-blocking accept returns null when no connection is ready.
			if (channel != null) {
				_listeners.channelOpened(this, channel);
			}
		} catch (IOException exc) {
			this.stop();
		}
	}

	/**
	 * Immediately stops this ChannelServer.
	 */
	@Override
	public void cancel() {
		this.stop();
	}

	/**
	 * ChannelServer is always interested in accepting new sockets.
	 */
	@Override
	public int getInterestOps() {
		return SelectionKey.OP_ACCEPT;
	}

// --------------------------------------------------------------------------
// ADDITIONAL METHODS
// --------------------------------------------------------------------------

	/**
	 * Adds an listener to track the opening of new channels and notify you of them.
	 */
	public void addChannelServerListener(ChannelServerListener listener) {
		_listener_manager.addTarget(listener);
	}

	public void removeChannelServerListener(ChannelServerListener listener) {
		_listener_manager.removeTarget(listener);
	}

	@Override
	public long getTimeSinceChannelInitiation(TimeUnit unit) {
		// Time is measured only while running; once stopped this throws.
		if (this.isRunning() == false)
			throw new IllegalStateException("Channel not yet initiated");
		return unit.convert(System.nanoTime() - _channel_initiation_time,
				TimeUnit.NANOSECONDS);
	}

// --------------------------------------------------------------------------
// PRIVATE VARIABLES
// --------------------------------------------------------------------------

	private long _channel_initiation_time = 0L;
	private int _port;
	private ServerSocketChannel _server;
	private IOChannelRunner _runner;

	MethodDispatcher _listener_manager = new MethodDispatcher(
			ChannelServerListener.class);
	/**
	 * Calls on this proxy are dispatched to every registered listener.
	 */
	ChannelServerListener _listeners =
			(ChannelServerListener) MethodDispatcher.getImplementation(_listener_manager);

// --------------------------------------------------------------------------
// IOChannelHandler implementation
// --------------------------------------------------------------------------

	/**
	 * This channel never needs a forced wakeup.
	 *
	 * @return {@link Long#MAX_VALUE}.
	 * @see IOChannelHandler#getMillisecondsUntilForcedWakeup()
	 */
	@Override
	public long getMillisecondsUntilForcedWakeup() {
		return Long.MAX_VALUE;
	}

	/**
	 * Returns {@code false}, since this channel is always interested in
	 * {@link java.nio.channels.SelectionKey#OP_ACCEPT}.
	 *
	 * @see IOChannelHandler#mayRequireForceWakeup()
	 *
	 * @return {@code false}.
	 */
	@Override
	public boolean mayRequireForceWakeup() {
		return false;
	}

	/**
	 * Returns {@code false}, since this channel is always interested in
	 * {@link java.nio.channels.SelectionKey#OP_ACCEPT}.
	 *
	 * @see IOChannelHandler#requiresForcedWakeupNow()
	 *
	 * @return {@code false}.
	 */
	@Override
	public boolean requiresForcedWakeupNow() {
		return false;
	}
}
