/*
 * Builds a server performance checklist from a load test's server metrics, grouping threshold
 * checks under CPU, memory, disk, network and ASP.NET headings. The constructor fetches the shared
 * settings object once and hands it, with the facade, to each group builder in turn. Each group
 * builder calls createCheck for its check IDs. createCheck maps an ID to a predefined metric
 * through the static METRIC_ASSOCIATIONS table, and keeps the check only when the settings define
 * it and the server's metric set records that metric. Groups left with no checks are dropped, so
 * the result can hold fewer than five groups, or none.
 */
package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Checklist of server side performance metrics.  Each check has an ID, a metric and a threshold.
 */
public class ServerPerformanceChecklist {
    
    /**
     * Construct a new checklist from the facade.
     * @param facade load test metrics
     */
    public ServerPerformanceChecklist(ServerAnalysisFacade facade) {
        
        // getInstance loads the settings file only on its first call, and later checklists reuse
        // that object. Settings replaced through setSettings, or cleared by restore, therefore
        // apply only to checklists built after the change.
        ServerPerformanceChecklistSettings settings = ServerPerformanceChecklistSettings.getInstance();
        
        createCpuGroup(facade, settings);
        createMemoryGroup(facade, settings);
        createDiskGroup(facade, settings);
        createNetworkGroup(facade, settings);
        createDotNetGroup(facade, settings);
    }
    
    /**
     * Creates a group of CPU checks to be performed.
     * @param facade reference to the load test metrics
     * @param settings reference to settings
     */
    private void createCpuGroup(ServerAnalysisFacade facade, 
            ServerPerformanceChecklistSettings settings) {
        
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(
                TextFactory.getText("CPU"));
        // Any of these calls may add nothing. The three IDs map to CPU percentage, process queue
        // length and context switches per second in METRIC_ASSOCIATIONS.
        createCheck(ID_CPU, group, facade, settings);
        createCheck(ID_CPU_QUEUE, group, facade, settings);
        createCheck(ID_CPU_SWITCHES, group, facade, settings);
        
        // A group is kept only if createCheck added at least one check to it. For example, if the
        // settings enable proc but the server data lacks the CPU percent metric, and the other two
        // CPU checks are disabled, the whole CPU heading is dropped.
        if ( group.getNumberChecks() > 0 ) {
            _groups.add(group);
        }
    }
    
    /**
     * Creates a group of memory checks to be performed.
     * @param facade reference to the load test metrics
     * @param settings reference to settings
     */
    private void createMemoryGroup(ServerAnalysisFacade facade, 
            ServerPerformanceChecklistSettings settings) {
        
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(
                TextFactory.getText("Memory"));
        createCheck(ID_MEMORY, group, facade, settings);
        createCheck(ID_MEMORY_READS, group, facade, settings);
        createCheck(ID_MEMORY_FAULTS, group, facade, settings);
        
        if ( group.getNumberChecks() > 0 ) {
            _groups.add(group);
        }
    }
    
    /**
     * Creates a group of disk checks to be performed.
     * @param facade reference to the load test metrics
     * @param settings reference to settings
     */
    private void createDiskGroup(ServerAnalysisFacade facade, 
            ServerPerformanceChecklistSettings settings) {
        
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(
                TextFactory.getText("Disk"));
        createCheck(ID_DISK_IOTIME, group, facade, settings);
        createCheck(ID_DISK_QUEUE, group, facade, settings);
        createCheck(ID_DISK_SERVICE, group, facade, settings);
        
        if ( group.getNumberChecks() > 0 ) {
            _groups.add(group);
        }
    }
    
    /**
     * Creates a group of network checks to be performed.
     * @param facade reference to the load test metrics
     * @param settings reference to settings
     */
    private void createNetworkGroup(ServerAnalysisFacade facade, 
            ServerPerformanceChecklistSettings settings) {
        
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(
                TextFactory.getText("Network"));
        // The network group holds a single check, so it appears only when net-connfail is both
        // enabled and measured on the server.
        createCheck(ID_NETWORK_CONN_FAILURES, group, facade, settings);
        
        if ( group.getNumberChecks() > 0 ) {
            _groups.add(group);
        }
    }
    
    /**
     * Creates a group of .NET checks to be performed.
     * @param facade reference to the load test metrics
     * @param settings reference to settings
     */
    private void createDotNetGroup(ServerAnalysisFacade facade, 
            ServerPerformanceChecklistSettings settings) {
        
        PerformanceChecklistGroup group = new PerformanceChecklistGroup(
                TextFactory.getText("ASP.NET"));
        // On a server whose metric set holds no ASP.NET counters, each of these seven checks fails
        // the findDefinitionIndex test and the group is dropped.
        createCheck(ID_DOTNET_APP_RESTART, group, facade, settings);
        createCheck(ID_DOTNET_REJECTED_REQUESTS, group, facade, settings);
        createCheck(ID_DOTNET_UNHANDLED_ERRORS, group, facade, settings);
        createCheck(ID_DOTNET_ERROR_RATE, group, facade, settings);
        createCheck(ID_DOTNET_REQUESTS_NOT_FOUND, group, facade, settings);
        createCheck(ID_DOTNET_REQUESTS_NOT_AUTHORIZED, group, facade, settings);
        createCheck(ID_DOTNET_REQUESTS_TIMED_OUT, group, facade, settings);
        
        if ( group.getNumberChecks() > 0 ) {
            _groups.add(group);
        }
    }
    
    /**
     * Adds one check to the group when two conditions hold, and otherwise returns without adding
     * anything. The settings must hold a value for checkId, and the server metric set definition
     * must contain the metric mapped to that ID.
     */
    private void createCheck(String checkId, PerformanceChecklistGroup group, 
            ServerAnalysisFacade facade, ServerPerformanceChecklistSettings settings) {
        
        // The definition is looked up before the enabled test. checkId is expected to be one of
        // the ID_ constants, all of which have entries in the map.
        MetricDefinition definition = METRIC_ASSOCIATIONS.get(checkId);
        // isCheckEnabled is true whenever any property is stored under the ID. A check is
        // therefore turned off by removing its key, not by giving it a special value.
        if ( settings.isCheckEnabled(checkId) == false) {
            return;
        }
        // A negative index means the monitored server did not record this metric, so there is no
        // data to compare against the threshold.
        if ( facade.getServerDefinition().findDefinitionIndex(definition) < 0 ) {
            return;
        }
        // Read only after the enabled test, because getCheckValue declares NoSuchElementException
        // for an absent property.
        long value = settings.getCheckValue(checkId);
        // The advice text key is the fixed prefix plus the ID, and the threshold is passed as its
        // first argument. For checkId "proc" and value 80, the key is
        // ServerPerformanceChecklist.advice.proc, formatted with 80.
        group.addCheck( new PerformanceCheck(definition, facade, value, 
            TextFactory.getText("ServerPerformanceChecklist.advice."+checkId, new Object[] {Long.valueOf(value)})));
    }
    
    /**
     * Gets the groups of checks.
     * @return list of groups of checks
     */
    public List<PerformanceChecklistGroup> getChecklistGroups() {
        // Returns the internal list itself rather than a copy, so callers share it with this
        // object.
        return _groups;
    }
    
    /**
     * Gets the name for the ID provided.
     * @param id metric ID
     * @return associated name
     */
    public static String getName(String id) {
        // id must be a key of METRIC_ASSOCIATIONS. For any other string, get returns null and the
        // getName call throws a NullPointerException.
        return METRIC_ASSOCIATIONS.get(id).getName();
    }
    
    /**
     * Java runs field initializers before the constructor body, so the list already exists when
     * the group builders add to it.
     */
    private List<PerformanceChecklistGroup> _groups = new ArrayList<>();
    
    /**
     * Each ID serves as the settings property key, the METRIC_ASSOCIATIONS key and the suffix of
     * the advice text key. Changing an ID's value changes all three lookups.
     */
    public final static String ID_CPU = "proc";
    public final static String ID_CPU_QUEUE = "proc-queue";
    public final static String ID_CPU_SWITCHES = "proc-switch";
    public final static String ID_MEMORY = "memory";
    public final static String ID_MEMORY_READS = "mem-reads";
    public final static String ID_MEMORY_FAULTS = "mem-faults";
    public final static String ID_DISK_IOTIME = "disk-iotime";
    public final static String ID_DISK_QUEUE = "disk-queue";
    public final static String ID_DISK_SERVICE = "disk-service";
    public final static String ID_NETWORK_CONN_FAILURES = "net-connfail";
    public final static String ID_DOTNET_APP_RESTART = "dotnet-appstart";
    public final static String ID_DOTNET_REJECTED_REQUESTS = "dotnet-rejreq";
    public final static String ID_DOTNET_UNHANDLED_ERRORS = "dotnet-unhanderr";
    public final static String ID_DOTNET_ERROR_RATE = "dotnet-errate";
    public final static String ID_DOTNET_REQUESTS_NOT_FOUND = "dotnet-reqnotfound";
    public final static String ID_DOTNET_REQUESTS_NOT_AUTHORIZED = "dotnet-reqnotauth";
    public final static String ID_DOTNET_REQUESTS_TIMED_OUT = "dotnet-timeout";

    /**
     * Filled once, in the static block, when the class is initialized. Each of the seventeen ID
     * constants has exactly one entry.
     */
    private static HashMap<String, MetricDefinition> METRIC_ASSOCIATIONS = new HashMap<>();
    static {
        METRIC_ASSOCIATIONS.put(ID_CPU, PredefinedMetricDefinition.CPU_PCT);
        METRIC_ASSOCIATIONS.put(ID_CPU_QUEUE, PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH);
        METRIC_ASSOCIATIONS.put(ID_CPU_SWITCHES, PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_MEMORY, PredefinedMetricDefinition.MEMORY_PCT);
        METRIC_ASSOCIATIONS.put(ID_MEMORY_READS, PredefinedMetricDefinition.MEMORY_PAGE_READS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_MEMORY_FAULTS, PredefinedMetricDefinition.MEMORY_MAJOR_PAGE_FAULTS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_DISK_IOTIME, PredefinedMetricDefinition.DISK_PCT_IOTIME);
        METRIC_ASSOCIATIONS.put(ID_DISK_QUEUE, PredefinedMetricDefinition.DISK_QUEUE_LENGTH);
        METRIC_ASSOCIATIONS.put(ID_DISK_SERVICE, PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME);
        METRIC_ASSOCIATIONS.put(ID_NETWORK_CONN_FAILURES, PredefinedMetricDefinition.TCP_CONNECTION_FAILURES);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_APP_RESTART, PredefinedMetricDefinition.ASPDOTNET_APP_RESTARTS);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REJECTED_REQUESTS, PredefinedMetricDefinition.ASPDOTNET_REQUESTS_REJECTED);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_UNHANDLED_ERRORS, PredefinedMetricDefinition.ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_ERROR_RATE, PredefinedMetricDefinition.ASPDOTNET_APP_TOTAL_ERROR_RATE);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_NOT_FOUND, PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_FOUND);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_NOT_AUTHORIZED, PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED);
        METRIC_ASSOCIATIONS.put(ID_DOTNET_REQUESTS_TIMED_OUT, PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_TIMED_OUT);
    }
}
