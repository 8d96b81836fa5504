/*
 * Computes the local CPU busy percentage from system idle time and System.nanoTime without going
 * through PDH. Each computeUtilization call measures the interval since the previous call and
 * stores the new baseline. The constructor takes the first baseline. After a reset, the next
 * stored sample is NaN, because its interval has no valid starting point.
 */
package com.dalvinia.monitoring.windows;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.IOException;
import java.nio.ByteBuffer;

class LocalProcessorUtilizationCounter extends DataCounter
{
    public LocalProcessorUtilizationCounter(SystemPerformanceMonitorImp imp, CounterDescriptor descriptor) throws PerformanceMonitorException
    {
        super(imp, descriptor);
        try
        {
            // Needs an XPSystem to read idle time. Any other system type fails here with a
            // PerformanceMonitorException.
            _system = (XPSystem) SystemFactory.getInstance().getSystem();
        }
        catch (ClassCastException ex)
        {
            throw new PerformanceMonitorException("Unable to add windows processor counter to pre-XP system");
        }
        _processor_count = _system.getProcessorCount();
        // Sets the starting baseline. Without it, the first sample would be measured from zero
        // values and make no sense.
        computeUtilization();
    }
    
    @Override
    protected void storeValueInBuffer(ByteBuffer buffer) throws PerformanceMonitorException
    {
        // The flag is read before computeUtilization, because that call clears it. The call still
        // moves the baseline forward, so the sample after this one is valid.
        boolean force_reset = _force_reset;
        double counter_value = computeUtilization();
        if (force_reset)
        {
            counter_value = Double.NaN;
        }
        _type.store(counter_value, buffer);
    }
    
    /**
     * Computes the processor utilization percentage since the previous call, based on system idle time.
     */
    private double computeUtilization() throws PerformanceMonitorException
    {
        long current_usage;
        try
        {
            current_usage = _system.getSystemIdleTime();
        }
        catch (IOException ex)
        {
            throw new PerformanceMonitorException("Error querying cpu time", ex);
        }
        long current_time_nt = System.nanoTime();
        // Worked example: with 2 processors, 1,000,000,000 ns elapsed and an idle increase of
        // 5,000,000, the result is 100 - 10000*5,000,000/(1,000,000,000*2) = 100 - 25 = 75.
        double result = 100d - (10000d * (current_usage - this._last_collection_usage)) /
                ((current_time_nt - this._last_collection_time_nt) * _processor_count);
        this._last_collection_time_nt = current_time_nt;
        this._last_collection_usage = current_usage;
        this._force_reset = false;
        return result;
    }
    
    @Override
    protected void reset() throws PerformanceMonitorException
    {
        // Makes the next sample NaN instead of a utilization measured across the reset gap.
        _force_reset = true;
        super.reset();
    }

    /**
     * Starts as true, so the first sample stored after construction is also NaN.
     */
    private boolean _force_reset = true;
    private long _last_collection_time_nt;
    private long _last_collection_usage;
    private final XPSystem _system; 
    private final int _processor_count;
}
