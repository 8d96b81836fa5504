/*
 * Supplies Linux-specific system information: a Unix performance monitor for the local host, the
 * process list from ps, and a dump of the distribution release files to the debug log.
 */
package com.aldelix.trainer.server;

import com.aldelix.io.filefilters.SuffixFilter;
import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;

import java.io.File;
import java.io.IOException;

public class LinuxSystem extends PerformanceMonitoredSystem
{
    public LinuxSystem()
    {
        UnixPerformanceMonitor monitor = null;

        try
        {
            // If creating the monitor fails, monitor stays null and getLocalPerformanceMonitor
            // returns null. If only the processor counter fails, the monitor created so far is
            // still kept.
            monitor = UnixPerformanceMonitor.createLocalLinuxMonitor();
            monitor.getCounter(PredefinedCounterDescriptor.PROCESSOR_UTILIZATION);

            try
            {
                // The steal-time and I/O-utilization counters are optional, so a failure for
                // either is ignored and does not discard the monitor.
                monitor.getCounter(PredefinedCounterDescriptor.CPU_STEAL_TIME);
            }
            catch (PerformanceMonitorException ignore) {}

            try
            {
                monitor.getCounter(PredefinedCounterDescriptor.IO_TIME_UTILIZED);
            }
            catch (PerformanceMonitorException ignore) {}
        }
        catch (PerformanceMonitorException perf_monitor_err)
        {
            Debug.log.out("Unable to complete Linux performance monitoring initialization", perf_monitor_err);
        }
        _monitor = monitor;
    }

    public static void debugRelease()
    {
        // listFiles returns null when /etc cannot be listed, which is handled the same as finding
        // no release files. Only regular files are copied into the log.
        File[] release_files = new File("/etc").listFiles(new SuffixFilter("-release"));
        if(release_files == null || release_files.length == 0)
            Debug.log.out("Unable to locate Linux Release indicator file");
        else
        {
            for(File release_file : release_files)
            {
                if(release_file.isFile())
                    Debug.log.importTextFile(release_file);
            }
        }
    }

    public boolean isLinux()
    {
        return true;
    }

    public String getTaskList() throws IOException
    {
        return executeAndRead("ps -x");
    }

    @Override
    public SystemPerformanceMonitor getLocalPerformanceMonitor()
    {
        return _monitor;
    }

// ****************************************** State *****************************************

    private final UnixPerformanceMonitor _monitor;
}
