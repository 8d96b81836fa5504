/*
 * Keeps one open/total counter per server endpoint, fed by a listener that reacts only to
 * ServerConnectionHandler open and close events whose endpoint is non-null. A timer thread logs a
 * summary of every counter once per interval, starting one interval after construction. Shutdown
 * stops the timer and logs one last summary.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.util.Debug;
import com.dalvinia.net.ConnectionEndPoint;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.trainer.playback.BaseVUListener;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.util.Duration;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectionTracker {
	public ConnectionTracker(Duration summary_interval) {
		_timer = new Timer("Connection Tracker");
		final long summary_interval_ms = summary_interval.toMilliSeconds();
		// scheduleAtFixedRate rejects a period of zero or less, so such an interval makes this
		// constructor throw.
		_timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				Debug.log.out(generateSummary());
			}
		}, summary_interval_ms, summary_interval_ms);
	}
	public ConnectionMetric getConnection (ConnectionEndPoint endpoint) {
		ConnectionMetric result = _connection_map.get(endpoint);
		// Lock-free get-or-create: when two threads race, putIfAbsent keeps the first metric
		// stored and the loser adopts it, so counts for one endpoint never split across instances.
		if (result == null) {
			result = new ConnectionMetric();
			var old_result = _connection_map.putIfAbsent(endpoint, result);
			if (old_result != null) result = old_result;
		}
		return result;
	}
	public String generateSummary() {
		final StringBuilder summary = new StringBuilder(1024);
		summary.append ("Connection Summary:\n");
		// Iteration over a ConcurrentHashMap is weakly consistent, so an endpoint added while the
		// summary is built may or may not appear.
		for (var entry : _connection_map.entrySet()) {
			summary.append (entry.getKey()).append (": ");
			entry.getValue().writeSummary(summary);
			summary.append ('\n');
		}
		return summary.toString();
	}
	/** shutdown the internal thread & other resources */
	public void shutdown() {
		_timer.cancel();
		Debug.log.out(generateSummary());
	}
	public VUEventListener getListener() {
		return _listener;
	}
	/** listens to endpoint events to track connection counts */
	private final VUEventListener _listener = new BaseVUListener() {
		@Override
		public void connectionOpened (ChannelConnectionHandler handler) {
			if (!(handler instanceof ServerConnectionHandler)) return;
			final var endpoint = ((ServerConnectionHandler)handler).getEndPoint();
			if (endpoint == null) return;
			getConnection(endpoint).connectionOpened();
		}
		@Override
		public void connectionClosed (ChannelConnectionHandler handler, com.aldelix.util.Error error) {
			if (!(handler instanceof ServerConnectionHandler)) return;
			final var endpoint = ((ServerConnectionHandler)handler).getEndPoint();
			if (endpoint == null) return;
			getConnection(endpoint).connectionClosed();
		}
	};
	private final Timer _timer;
	private final ConcurrentMap<ConnectionEndPoint, ConnectionMetric> _connection_map = new ConcurrentHashMap<>();
}
