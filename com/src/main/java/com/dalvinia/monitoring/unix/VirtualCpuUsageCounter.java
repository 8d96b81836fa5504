/*
 * Derives a CPU-busy percentage from four raw Linux counters: physical CPU consumed, physical CPU
 * idle, physical CPU timebase, and a CPU-count counter chosen by the caller. addRequiredCounters
 * names these four counters, resetDependencies turns them into active indexes in the monitor's
 * source node, and storeValueInBuffer reads those indexes to compute and store each sample.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;

import java.nio.ByteBuffer;
import java.util.Set;

/**
 * Abstraction for the counter of virtualized CPU busy percentage over time. The
 * counter generates data that is a percent of the CPU capacity attributable to
 * a virtualized VM partition.
 */
@SuppressWarnings("unchecked")
class VirtualCpuUsageCounter extends LinuxDataCounterConverter {

	//--------------------------------------------------------------------------

    public VirtualCpuUsageCounter(LinuxPerformanceMonitorImp monitor, CounterDescriptor descriptor, LinuxRawCounter cpu_count, int cpu_scaling) {
		super(monitor, descriptor);
		
        // The CPU-count counter is rejected at construction time, so it cannot fail later when the
        // counter is registered or looked up.
        if (cpu_count == null) {
            throw new NullPointerException("cpu count");
        }
        
		_cpu_count    = cpu_count;
		// For example, a cpu_scaling of 1 gives 100.0. Because _scale is a double, the count
		// divided by it is calculated in floating point.
		_scale        = 100.0 * cpu_scaling; // for conversion to %
	}

	//--------------------------------------------------------------------------

    @Override
    protected void addRequiredCounters(Set<LinuxRawCounter> raws) {
        raws.add(LinuxRawCounter.PhysicalCpuConsumed);
        raws.add(LinuxRawCounter.PhysicalCpuIdle);
        raws.add(LinuxRawCounter.PhysicalCpuTimebase);
        raws.add(_cpu_count);
    }
    
	//--------------------------------------------------------------------------
	
    @Override
    protected void resetDependencies() throws PerformanceMonitorException {
        // Indexes are looked up again on each reset, because positions in the active counter list
        // can change when counters are reactivated.
        CounterParserNode<LinuxStatSource> source = ((LinuxPerformanceMonitorImp) _monitor)._sources;
        
        _cpu_consumed_index = lookupCounter(source, LinuxRawCounter.PhysicalCpuConsumed);
        _cpu_idle_index     = lookupCounter(source, LinuxRawCounter.PhysicalCpuIdle);
        _cpu_timebase_index = lookupCounter(source, LinuxRawCounter.PhysicalCpuTimebase);
        _cpu_count_index    = lookupCounter(source, _cpu_count);
    }
	
	//--------------------------------------------------------------------------

    private static int lookupCounter(CounterParserNode<LinuxStatSource> source, LinuxRawCounter raw) throws PerformanceMonitorException {
        int index = source.activeIndexOfCounter(raw);
        if (index < 0) {
            // A required counter that is not active stops the reset with an exception, so an index
            // of -1 is never used for a read.
            throw new PerformanceMonitorException("Required counter " + raw + " has not been activated");
        }
        return index;
    }

	//--------------------------------------------------------------------------

    @Override
    protected void storeValueInBuffer(ByteBuffer buff) throws PerformanceMonitorException {
        LinuxPerformanceMonitorImp imp = (LinuxPerformanceMonitorImp) _monitor;
        
        // Busy time is the consumed value minus the idle value. For example, consumed 900 and idle
        // 400 give 500.
        long busy = imp.getValueFromCounter(_cpu_consumed_index) - imp.getValueFromCounter(_cpu_idle_index);
        // Capacity is the CPU count divided by the scale, multiplied by the timebase. With a count
        // of 4, a scale of 100 and a timebase of 1000, that is 0.04 × 1000 = 40, and 500 / 40
        // stores 12.5, meaning 12.5% busy. A capacity of zero gives a floating-point infinity or
        // NaN rather than an exception.
        double capacity = ((imp.getValueFromCounter(_cpu_count_index) / _scale) * imp.getValueFromCounter(_cpu_timebase_index));
        
        _type.store(busy / capacity, buff);
    }
    
    //--------------------------------------------------------------------------

	private final LinuxRawCounter _cpu_count;
	private final double          _scale;
	
    /**
     * Each index stays at -1 until resetDependencies has resolved it.
     */
    private int _cpu_consumed_index = -1;
    private int _cpu_idle_index     = -1;
    private int _cpu_timebase_index = -1;
    private int _cpu_count_index    = -1;

}
