/*
 * Stat sources report whether they are active and whether their counters are missing from the data
 * they read, and store the values they read into a LongBuffer.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.LongBuffer;

public interface LinuxStatSource
extends CounterParserElement
{
	public abstract boolean isActive();
	public abstract boolean pruneMissingCounters()
		throws PerformanceMonitorException;
	public abstract void storeCounterValues(LongBuffer outOfBand)
		throws PerformanceMonitorException;
}
