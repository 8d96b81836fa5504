/*
 * Describes the metric set for one monitored server: its monitor name, a required monitor type, an
 * optional log data block and a three-state merge flag (null, TRUE, FALSE).
 */
package com.dalvinia.datamodel.metrics.loadtest;

import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.servers.ServerMonitorType;

public class ServerMetricDefinition extends MetricSetDefinition 
{
    public ServerMetricDefinition(int set_id,
                                  String monitor_name,
                                  ServerMonitorType server_mon_type)
    {
        super(set_id);
        setName(monitor_name);
        // The name is set before the check, but a null type still aborts construction with
        // NullPointerException.
        if (server_mon_type==null)
        {
            throw new NullPointerException();
        }

        _server_monitor_type = server_mon_type;
    }
    
    public ServerMonitorType serverMonitorType()
    {
        // Although the constructor rejects null, a null field here still reads as LEGACY.
        return (_server_monitor_type==null) ? ServerMonitorType.LEGACY : _server_monitor_type;
    }

    public Boolean hasMergeCompleted()
    {
        return _merge_completed;
    }    
    
    public boolean hasMergePending()
    {
        // Only an explicit FALSE counts as pending; null and TRUE both return false.
        return Boolean.FALSE.equals(_merge_completed);
    }
    
    public void setMergeCompleted(Boolean completed)
    {
        _merge_completed = completed;
    }
    
    /**
     * Log file access is synchronized on this object, while the merge flag accessors are not.
     */
    public synchronized void setLogFile(DataBlock log_file)
    {
        _log_file = log_file;
    }
    
    public synchronized DataBlock getLogFile()
    {
        return _log_file;
    }
    
    private DataBlock _log_file = null;
    private final ServerMonitorType _server_monitor_type;
    private Boolean _merge_completed = null;
    
    private final static long serialVersionUID = 1612746004256049213L;
}
