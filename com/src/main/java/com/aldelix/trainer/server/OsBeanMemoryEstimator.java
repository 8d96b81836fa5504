package com.aldelix.trainer.server;

import com.aldelix.util.Debug;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

class OsBeanMemoryEstimator extends OsMemoryEstimator
{
    /** Throws if the extended operating system management bean or its memory methods are unavailable. */
    public OsBeanMemoryEstimator() throws ClassNotFoundException,
            NoSuchMethodException
    {
        // The extended bean is loaded by name, so a missing class only selects the fallback
        // estimator.
        _bean_class = Class.forName("com.sun.management.OperatingSystemMXBean");
        _total_memory = _bean_class.getMethod("getTotalPhysicalMemorySize");
        _free_memory  = _bean_class.getMethod("getFreePhysicalMemorySize");
    }

    public int getHostMemoryUsage() throws Exception
    {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if(_bean_class.isInstance(bean))
        {
            try
            {
                Number total_memory = (Number)_total_memory.invoke(bean);
                Number free_memory  = (Number)_free_memory.invoke(bean);

                // This is the free percentage; used is 100 minus it. For example
                // free 2 of 8 gives 25, so used is 75.
                float percent_free = 100.0F * free_memory.floatValue() / total_memory.floatValue();
                // The cast truncates the free percentage, so used rounds up: 24.9% free gives 76.
                int used = 100 - (int) percent_free;

                if (LocalPlaybackEngine._debug_metrics)
                {
                    Debug.log.out("LocalPlaybackEngine.getOsMemoryUtilization() - " + used + "% memory in use (free=" + free_memory + ", total=" + total_memory + ")");
                }

                return used;
            }
            /* If the bean's methods cannot be invoked, fall back to the platform counter. */
            catch(Exception ignore)
            {}
        }
        // Reached when the bean is another type or invocation failed.
        return super.getHostMemoryUsage();
    }

    private final Class<?> _bean_class;
    private final Method _total_memory;
    private final Method _free_memory;
}
