package com.dalvinia.datamodel.metrics.collection;

/** Tracks the connections to a single end point */
class ConnectionMetric {
	ConnectionMetric() {}
	/**
	 * Every open also raises the lifetime total, which never decreases.
	 */
	public synchronized void connectionOpened() {
		++_open;
		++_total;
	}
	public synchronized void connectionClosed() {
		// Not guarded against going negative if a close arrives without a matching open.
		--_open;
	}
	public synchronized void writeSummary (StringBuilder summary) {
		summary.append ("open: ").append(_open).append (", total: ").append (_total);
	}
	/** fully synchronized */
	private int _open = 0;
	/** fully synchronized */
	private int _total = 0;
}
