package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.Set;

//	This is a pass-thru class representing the Linux raw counts in native Java formats.
public class LinuxUnformattedDataCounter
extends LinuxDataCounterConverter
{
	public LinuxUnformattedDataCounter(LinuxPerformanceMonitorImp parentImp,
		CounterDescriptor descriptor,
		LinuxRawCounter rawCounter)
	{
		super(parentImp,descriptor);
		if (rawCounter == null)
			throw new IllegalArgumentException();
		_raw_counter = rawCounter;
	}
	
	
	/**
	 * A pass-thru counter depends on exactly one raw counter.
	 */
	void addRequiredCounters(Set<LinuxRawCounter> required)
	{
		required.add(_raw_counter);
	}


	/**
	 * Must run again whenever the active counter set changes, since the index moves with it.
	 */
	protected void resetDependencies()
		throws PerformanceMonitorException
	{
		//	Pass-thru counters reset their dependencies by finding
		//	the active index of their source counter.
		LinuxPerformanceMonitorImp linuxImp = (LinuxPerformanceMonitorImp)_monitor;
		_raw_index = linuxImp._sources.activeIndexOfCounter(_raw_counter);
		if (_raw_index < 0)
		{
			throw new PerformanceMonitorException("Required counter " +
				_raw_counter + " has not been activated");
		}
	}


	protected void storeValueInBuffer(ByteBuffer buffer)
		throws PerformanceMonitorException
	{
		//	The value was read already by the source, so we can just
		//	put the results into the buffer.
		_type.store(((LinuxPerformanceMonitorImp)_monitor).getValueFromCounter(_raw_index),buffer);
	}
	

	private final LinuxRawCounter _raw_counter;					//	Immutable
	private int _raw_index = -1;				//	Transitory (depends on active set)
}
