/*
 * Adds each received or written byte count to a pair of shared atomic counters, then repeats the
 * addition for every listener linked below it through setChild, walking the chain until a null
 * child.
 */
package com.dalvinia.datamodel.metrics.collection;

import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.net.io.RawDataTransferListener;

import java.util.concurrent.atomic.AtomicLong;

/** thread-safe accounting for bandwidth sent and received */
public final class BandwidthListener implements RawDataTransferListener {
	public BandwidthListener(AtomicLong bytes_received, AtomicLong bytes_sent) {
		// Both counters are required; the non-short-circuit or checks both before throwing.
		if ((bytes_received == null) | (bytes_sent == null)) throw new NullPointerException();
		_bytes_received = bytes_received;
		_bytes_sent = bytes_sent;
	}
	@Override
	public void bytesReceived (IOChannelHandler handler, long byte_count) {
		var current = this;
		// The do-while always counts at this level first; the volatile child field lets a child
		// set on another thread be seen here.
		do {
			current._bytes_received.addAndGet (byte_count);
			current = current._child;
		} while (current != null);
	}
	@Override
	public void bytesWritten (IOChannelHandler handler, long byte_count) {
		var current = this;
		do {
			current._bytes_sent.addAndGet (byte_count);
			current = current._child;
		} while (current != null);
	}
	
	void setChild (BandwidthListener child) { _child = child; }

	/** children in the chain also receive every count added at this level */ 
	private volatile BandwidthListener _child = null;
	private final AtomicLong _bytes_received;
	private final AtomicLong _bytes_sent;
}
