/*
 * Base for raw counter sources that yield exactly one long value from a single counter behavior,
 * rather than parsing text.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;
import java.util.Collections;

public abstract class RawVmCounterSource extends CounterParserNode<CounterBehavior> implements LinuxStatSource {	
	protected RawVmCounterSource(final CounterBehavior counterBehavior) {
		// The superclass call has to come first, so the null check follows it; a null behavior
		// still ends in `IllegalArgumentException`.
		super(Collections.singletonList(counterBehavior));
		if (counterBehavior == null)
			throw new IllegalArgumentException();
	}
	
	public abstract RawVmCounterSource cloneState();
	
	protected RawVmCounterSource(final RawVmCounterSource source) {
		super(source);
	}
	
	/**
	 * These sources never drop counters, so this always reports false.
	 */
	public final boolean pruneMissingCounters() throws PerformanceMonitorException {
		return false;
	}
	
	protected abstract long getValue();
	
	public final void storeCounterValues(final LongBuffer storeBuffer) throws PerformanceMonitorException {
		// An inactive source writes nothing, which leaves the buffer position unchanged.
		if (isActive())
			storeBuffer.put(getValue());
	}
}
