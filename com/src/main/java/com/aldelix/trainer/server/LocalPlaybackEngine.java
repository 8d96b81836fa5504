/*
 * Runs virtual users for a load test inside this JVM and serves as the engine that a controller
 * drives over RMI. A test configuration is installed first, which builds fresh metric
 * accumulators, the replay context and the samplers, and fixes the RMI socket timeout. start()
 * then launches a test sampler that feeds a queue read by waitForNextTestSamples and a live
 * sampler that feeds two live caches read by waitForNextLiveSamples. addUsers creates and plays
 * virtual users only while the status is RUNNING, and getRemainingCapacity estimates from CPU
 * load, heap, OS memory, disk and browser launch time how many more users fit. stop() tears the
 * user group down, and stopTest then falls back to an idle configuration that keeps sending base
 * engine metrics.
 */
package com.aldelix.trainer.server;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.RollingIntegerCalculator;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.ConnectionTracker;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.LiveMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampleCache;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.hostname.HostnameResolverListenerAdapter;
import com.dalvinia.net.hostname.RefreshDeniedException;
import com.dalvinia.net.http.OptimizedSaveDelegate;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.UserVariables;
import com.dalvinia.process.PriorityClass;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxLaunchTracker;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.diskimpl.TestArchiveDiskImpl;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * At most one registered instance is held through the static INSTANCE soft reference; engines
 * built by createMockInstance skip that registration. Most state changes are synchronized on the
 * engine itself, while the status is a volatile field that can be read without the lock.
 */
public class LocalPlaybackEngine extends UnicastRemoteObject implements iPlaybackEngine {

    private static final long serialVersionUID = 7781139595256098058L;

    /**
     * Average CPU load percentage at which the engine reports no remaining capacity; it is also
     * the divisor that turns the current load into a scale factor for the user count.
     */
    private static final int DEFAULT_MAXIMUM_LOAD = 70; 
    /**
     * Fraction of heap capacity that the baseline plus virtual-user memory may reach; with a 1000
     * MB heap and a 200 MB baseline, 800 - 200 = 600 MB is left for users.
     */
    private static final float MEMORY_USAGE_LIMIT = 0.8f;
    /**
     * OS memory percentage that limits real browser tests, whether reached before the test started
     * or while it runs.
     */
    private static final int MAX_OS_MEMORY_PERCENT_USAGE = 60;
    /**
     * Disk utilization percentage above which no further users are allowed.
     */
    private static final int MAX_DISK_PERCENT_USAGE = 80;
    /**
     * Lower bound for heap use per user, in bytes as returned by Runtime, so that a tiny measured
     * growth cannot inflate the memory-based estimate.
     */
    private static final long DEFAULT_PER_USER_MEM_CONSUMPTION = 1000l;
    
    /**
     * Volatile because addUsers and getRemainingCapacity read it while start, stop and the
     * configuration methods change it from other threads.
     */
    private volatile EngineStatus _status = EngineStatus.IDLE;
    
    /**
     * Client socket factory used for the RMI export; its socket timeout is adjusted per test.
     */
    private final EngineClientSocketFactory _local_client_socket_factory;

    /**
     * Creates the client socket factory used to export the engine over RMI.
     * 
     * @return a new socket factory with the default agent read timeout
     */
    protected static EngineClientSocketFactory createDefaultRmiClientSocketFactory() {
        // The timeout set here is the default; setTestConfiguration later replaces it with three
        // sample periods while a test with a load profile is configured.
        EngineClientSocketFactory ecsf = new EngineClientSocketFactory();
        ecsf.setPerformancePreferences(0, 2, 1);
        ecsf.setSocketTimeout(SystemProperties.getInstance().getDefaultAgentReadTimeout());
        return ecsf;
    }

    /**
     * Used by subclasses and by getInstance; this path registers the engine as the single
     * instance.
     */
    protected LocalPlaybackEngine(EngineClientSocketFactory local_client_socket_factory) throws java.rmi.RemoteException {
        this(local_client_socket_factory, false);
    }
    
    /**
     * Exports the engine over RMI on the configured port before any other setup, then reads
     * capacity limits before the idle configuration is built. With isLocalOnly false it throws
     * IllegalStateException if a registered instance is still reachable through the soft
     * reference, so getInstance is the usual way to obtain the engine.
     */
    private LocalPlaybackEngine(EngineClientSocketFactory local_client_socket_factory, boolean isLocalOnly) throws java.rmi.RemoteException {
        super(SystemProperties.getInstance().getRmiEnginePort(), local_client_socket_factory, LOCAL_SERVER_FACTORY);
        _local_client_socket_factory = local_client_socket_factory;
        _system = SystemFactory.getInstance().getSystem();
        SystemProperties config = SystemProperties.getInstance();
        // Once set from the system properties, the flag makes getPercentageLoad and getCpuSteal
        // return 0 without querying the system.
        if (config.isCPUMonitoringDisabled()) {
            _cpu_monitoring_disabled = true;
        }
        // Must run before createIdleTestConfiguration, because the configuration path reads
        // capacity fields only through later calls, and subclasses may override this to read extra
        // properties.
        readEngineCapacityProperties(config);
        if (!isLocalOnly) {
            // The class lock makes the check and the assignment of INSTANCE one step, so two
            // engines built concurrently cannot both register.
            synchronized (LocalPlaybackEngine.class) {
                if ((INSTANCE != null) && (INSTANCE.get() != null)) {
                    throw new IllegalStateException("LocalPlaybackEngine already initialized");
                }
            
                // soft reference so that the registered engine does not prevent its collection
                INSTANCE = new SoftReference<LocalPlaybackEngine>(this);
            }
        }
        
        // start with an idle configuration that carries the base metrics the engine always sends back
        createIdleTestConfiguration();

        // no local performance monitor on OS X
        if (SystemFactory.getInstance().getSystem().isOSX())
            return;
        
        // On OS X the method returns before this point, so _monitor and _live_monitor stay null
        // there.
        try {
            // initialize the local system monitor that will sink base metrics
            _monitor = SystemFactory.getInstance().getSystem().getLocalPerformanceMonitor().replicate();

            // Only time and network receive/transmit rates are activated on the test monitor;
            // counters are set with the replace flag false as passed here.
            ArrayList<PredefinedCounterDescriptor> counters = new ArrayList<PredefinedCounterDescriptor>();
            counters.add(PredefinedCounterDescriptor.CURRENT_TIME);
            counters.add(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC);
            counters.add(PredefinedCounterDescriptor.NET_BYTES_TX_PERSEC);
            _monitor.setActiveCounters(counters, false);
            
            // The live monitor is replicated only after the counters are set, so both monitors are
            // built from the configured one.
            _live_monitor = _monitor.replicate();
            
        } catch (PerformanceMonitorException pme) {
            // A failing monitor setup is logged and construction continues, leaving either monitor
            // null.
            Debug.log.out("LocalPlaybackEngine.LocalPlaybackEngine() - unable to setup local system monitor", pme);
        }
    }

    /**
     * Allow derived classes to override and reconfigure using additional properties as necessary
     * @param config the system properties
     */
    protected void readEngineCapacityProperties(SystemProperties config) {
        // Three capacities are read: the HTTP user cap, the real browser user cap and the value
        // reported before any user is running.
        _max_user_capacity = config.getLocalEngineUserCapacity();
        _max_real_user_capacity = config.getLocalEngineRealUserCapacity();
        _starting_user_capacity = config.getStartingLocalEngineUserCapacity();
    }
    
    /**
     * Builds a configuration with no load profile, which makes setTestConfiguration start only the
     * live sampler and set the status to IDLE.
     */
    private void createIdleTestConfiguration() {
        EngineConfigurationData idle_config;
        // the test and its definition are fetched separately, so hold the modification lock
        synchronized(MetricStorageService.getModificationLock()) {
            LoadtestResult idle_test = ConfigurableLiveService.createConfigurableService().getTest();
            LoadtestResultDefinition idle_def = idle_test.getDefinition();
            // The engine metric set takes the next free set ID of the idle test definition and is
            // named after the engine, which is why the definition must not change between these
            // calls.
            EngineMetricSetDefinition engine_defs = new EngineMetricSetDefinition(idle_def.getNextSetID(), this.getName());
            EngineMetricAccumulator.initializePreferredDefinitions(engine_defs);
            idle_config = EngineConfigurationData.createIdleTestConfigurationData(idle_test, engine_defs);
        }
        setTestConfiguration(idle_config);
    }

    /**
     * Number of users reported by the test summary accumulator, or 0 if there is none.
     */
    protected int getNumUsers() {
        // Returns 0 before any test configuration exists or when the accumulator has no test
        // summary, which getRemainingCapacityInternal treats as the not-yet-started case.
        if ((_accumulator == null) || (_accumulator.getTestSummaryAccumulator() == null))
            return 0;
        return _accumulator.getTestSummaryAccumulator().getUsers();
    }

    /**
     * Maps heap use to three levels; for example 96 percent gives 2, 85 gives 1 and 80 gives 0.
     * Any non-zero level makes the remaining capacity 0.
     */
    private int getJvmMemoryStatus() {
        int percentFull = getMemoryPercentage();
        // computes out of memory within the JVM: 0 = ok, 1 = near capacity, 2 = out of memory
        int return_value = 0;
        if (percentFull > 95) {
            return_value = 2;
        } else if (percentFull > 80) {
            return_value = 1;
        }
        return return_value;
    }

    public String getName() {
        return _strName;
    }

    /**
     * The name is only stored; the idle metric set built at construction has already taken the
     * name current at that time.
     */
    public void setName(String name) throws RemoteException {
        _strName = name;
    }

    /**
     * Requires a configuration with a load profile, since the test sampler is created with that
     * profile's sample period. The status moves INITIALIZING, then RUNNING, which is the only path
     * that lets addUsers add users.
     */
    public void start() throws RemoteException, IllegalArgumentException {
        setStatus(EngineStatus.INITIALIZING);
        
        // Memory baselines are taken before any user of this run exists, so later growth is
        // attributed to virtual users.
        recalcMemoryBaseline();
        _baseline_physical_memory_used = getOsMemoryUtilization();

        // Holding the engine lock blocks addUsers, stop and configuration changes until both
        // samplers are running.
        synchronized(this) {
            _cpu_filter.reset();
            // don't allow requests to start a test while the sampler is being initialized
            LinkedBlockingQueue<EngineSampleList> test_cache = new LinkedBlockingQueue<EngineSampleList>(); // unbounded
            VUSampleCache sampler = new VUSampleCache() {
                public void cacheSamples(EngineSampleList samples) {
                    test_cache.add(samples);
                }
            };
            prepLiveSamplerForStart();
            _sampler = new VUSampler(_config.getLoadProfile().getSamplePeriod(), _accumulator, sampler);
            _sampler.setPriority(java.lang.Thread.MAX_PRIORITY - 2);
            _test_cache.set(test_cache);
            // One timestamp is shared by the accumulator and both samplers so their sample periods
            // line up.
            long start_time = System.currentTimeMillis();
            _accumulator.setStartTime(start_time);
            _sampler.start(start_time);
            _live_sampler.start(start_time);
        }
        setStatus(EngineStatus.RUNNING);
    }

    /**
     * The first call always sets the baseline because _baseline_memory starts at Long.MAX_VALUE.
     * Later calls reset it only when usage drops below the old baseline or heap capacity changes;
     * with capacity 1000 MB and 200 MB used, 800 - 200 = 600 MB becomes available for users, and
     * any negative result is clamped to 0.
     */
    private void recalcMemoryBaseline() {
        long total_mem = getMemoryCapacity();
        long mem = getMemoryUsed();
        if ((mem < _baseline_memory) || (total_mem != _total_memory)) {
            _total_memory = total_mem;
            _baseline_memory = mem;
            long vu_mem = (long)(total_mem * MEMORY_USAGE_LIMIT) - mem; // don't let the memory utilization go over 80% total due to VUs
            _mem_available_for_vus = Math.max(0L, vu_mem);
        }
        if (_debug_metrics)
            Debug.log.out("LocalPlaybackEngine.readEngineCapacityProperties() - baseline physical (OS) memory usage is " + _baseline_physical_memory_used);
        
    }
    
    /**
     * Runtime reports Long.MAX_VALUE when the heap has no maximum, in which case the currently
     * allocated heap size is used as the capacity.
     */
    private static final long getMemoryCapacity() {
        Runtime runtime = Runtime.getRuntime();
        // fall back to the current heap size when no maximum is reported
        return (runtime.maxMemory() != Long.MAX_VALUE) ? runtime.maxMemory() : runtime.totalMemory();
    }

    private static final long getMemoryUsed() {
        Runtime runtime = Runtime.getRuntime();
        // Allocated heap minus its free part, so garbage not yet collected counts as used.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private static final long getMemoryAvailable() {
        return getMemoryCapacity() - getMemoryUsed();
    }

    /**
     * Example: 600 MB used of an 800 MB capacity gives 75; the cast truncates, so 75.9 also gives
     * 75.
     */
    public static final int getMemoryPercentage() {
        return (int) ((double) getMemoryUsed() / (double) getMemoryCapacity() * (double) 100);
    }

    /**
     * Only while RUNNING is the load profile inspected; when idle or stopping the HTTP limits
     * apply. A profile with no entries counts as a real browser test, since nothing clears the
     * flag.
     */
    public int getRemainingCapacity() {
        boolean is_real_browser_test = false;
        if (getStatus().equals(EngineStatus.RUNNING)) {
            // a test containing any HTTP testcase is not a real browser test
            is_real_browser_test = true;
            for (Object entry : _config.getLoadProfile().getEntries()) {
                if (((LoadProfileEntry) entry).getITestcase() instanceof HTTPTestCase) {
                    is_real_browser_test = false;
                    break;
                }
            }
        }
        return getRemainingCapacityInternal(is_real_browser_test);
    }
    
    /**
     * Always applies the real browser limits, including the OS memory check and the browser launch
     * limit, whatever test is loaded.
     */
    public int getRealBrowserRemainingCapacity() {
        return getRemainingCapacityInternal(true);
    }
    
    /**
     * Takes the smallest of several estimates of the maximum user count (CPU load, heap, OS
     * memory, disk, browser launches, configured cap) and subtracts the current users. Example for
     * an HTTP test: 20 users at 35 percent average load give 20 / 0.5 = 40; 100 MB of user heap
     * against 600 MB available gives 120; 40 percent disk gives 20 * 80 / 40 = 40; with a cap of
     * 500 the result is 40 - 20 = 20.
     */
    private int getRemainingCapacityInternal(boolean is_real_browser_test) {
        if (getNumUsers() == 0) {
            if (_debug_metrics) Debug.log.out("LocalPlaybackEngine:getRemainingCapacity(): getNumUsers() == 0");
            // With no users there is no per-user measurement to extrapolate from, so the
            // configured starting capacity is returned unchanged.
            return _starting_user_capacity;
        }

        int memStatus = getJvmMemoryStatus();  // the JVM memory status
        int maxLoad = getPercentageLoad();
        // Each call records the raw load into the filter before the memory check, so samples
        // accumulate even when the result is 0.
        _cpu_filter.recordSample(maxLoad);
        if ( memStatus != 0) {
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): out of memory: " + getMemoryAvailable());
            return 0;
        }
        // The filtered average, not the instantaneous reading, drives the load limit and the scale
        // factor.
        maxLoad = _cpu_filter.getAverageLoad();
        // if we have 0 load for some reason, avoid a zero load factor
        if (maxLoad == 0)
            maxLoad = 2;
        double maxLoadFactor = (maxLoad / (double) DEFAULT_MAXIMUM_LOAD);
        if (maxLoadFactor > 1)
            maxLoadFactor = 1;

        // Load above 70 percent, including the 100 returned on a load reading error, means no more
        // users.
        if (maxLoad > DEFAULT_MAXIMUM_LOAD) {
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): load over engine limit: " + maxLoad);
            return 0;
        }
        // extrapolate the user count from the load; the hard limits are applied below
        int users = getNumUsers();
        int c = 0;
        // Dividing the user count by the load factor assumes load grows linearly with users; 10
        // users at 14 percent load give 10 / 0.2 = 50.
        if (maxLoadFactor > 0) {
            c  = (int)((double)users / maxLoadFactor);
        } else {
            c = _max_user_capacity;
        }

        // this is based upon java heap, not the system layer
        // first, get the per user consumption
        recalcMemoryBaseline();  // just in case the heap changed...
        // Heap growth over the lowest observed usage is taken as user consumption, floored at 1000
        // bytes per user; 20 users using 100 MB with 600 MB available give round(20 * 600 / 100) =
        // 120.
        long vu_mem_used = getMemoryUsed() - _baseline_memory;
        vu_mem_used = Math.max(vu_mem_used, (DEFAULT_PER_USER_MEM_CONSUMPTION * users));
        int c2 = Math.round((float)users * _mem_available_for_vus / vu_mem_used);
        
        // Integer.MAX_VALUE leaves the OS memory estimate out of the minimum for HTTP tests.
        int c3 = Integer.MAX_VALUE;
        if (is_real_browser_test) {
            // If the host was already at 60 percent OS memory when the test started, no
            // extrapolation is possible and the estimate is 0.
            if (_baseline_physical_memory_used >= MAX_OS_MEMORY_PERCENT_USAGE) {
                // checking for real browser testing only
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): OS memory usage cannot be calculated because starting memory usage (" + _baseline_physical_memory_used + ") exceeds threshold of " + MAX_OS_MEMORY_PERCENT_USAGE);
                c3 = 0;
            } else {
                int memUsage = getOsMemoryUtilization();
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): OS memory usage = " + memUsage + ", baseline = " + _baseline_physical_memory_used);
                // At or above 60 percent the estimate equals the current users, so nothing more is
                // added; below it the remaining headroom is scaled by growth since start, for
                // example baseline 30, now 45: round(10 * 30 / 15) = 20 for 10 users.
                if (memUsage >= MAX_OS_MEMORY_PERCENT_USAGE) {
                    // checking for real browser testing only
                    c3 = users;
                } else {
                    // extrapolate based upon OS tracked memory use
                    int mem_remaining = MAX_OS_MEMORY_PERCENT_USAGE - _baseline_physical_memory_used;
                    int mem_used = memUsage - _baseline_physical_memory_used;
                    // Growth under 1 point is treated as 1 to avoid dividing by zero or a negative
                    // value.
                    if (mem_used < 1)
                        mem_used = 1;
                    c3 = Math.round((float)users *  mem_remaining / mem_used);
                }
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on OS memory usage = " + c3);
            }
        }
        
        // The heap and OS estimates are combined first, then compared with the load estimate,
        // keeping the lowest.
        int mem_limit = Math.min(c2, c3);  // get lesser of mem extrap and OS extrap metrics
         
        // now, see if load creates an even lower value
        if (c < mem_limit) {
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by system load to " + c);
        } else {
            c = mem_limit;
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by memory to " + c);
        }

        // and then disk
        int disk_utilization = getAverageDiskUtilizationForCapacityCalculation();
        // The averaged disk value is 0 when utilization is unavailable; then the float division
        // yields infinity and Math.round gives Integer.MAX_VALUE, so disk imposes no limit.
        if (disk_utilization >= 0) {
            int disk_capacity;
            // Above 80 percent the disk estimate is the current users; otherwise 20 users at 40
            // percent give round(20 * 80 / 40) = 40.
            if (disk_utilization > MAX_DISK_PERCENT_USAGE) {
                // set the disk capacity to pre-existing use to prevent from adding any more
                disk_capacity = users;
            } else {
                // extrapolate assuming disk usage grows linearly with the number of users
                disk_capacity = Math.round((float)users * MAX_DISK_PERCENT_USAGE / disk_utilization);
            }
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on disk usage = " + disk_capacity);
            if (c > disk_capacity) c = disk_capacity;
        }
        
        if (is_real_browser_test) {
            // The launch tracker's startup share scales the user count; with 10 users and a value
            // of 0.5 the limit is 20. A value of 0 or less skips this limit.
            float timePercent = FirefoxLaunchTracker.getInstance().getPercentTimeInStartup();
            if (timePercent > 0) {
                int fflimit = (int) (users / timePercent);
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on FF launches = " + fflimit);
                if (c > fflimit) {
                    c = fflimit;
                    if (_debug_metrics)
                        Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): capacity is limited by FF launches!");
                }
            }
        }
        
        // cap it to the configured value
        int limit = is_real_browser_test ? _max_real_user_capacity : _max_user_capacity; 
        // The configured cap is applied last, after all measured limits.
        if (c > limit) {
            c = limit;
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by configuration to " + limit);
        }
        // The result can be negative when current users exceed the computed maximum, and callers
        // receive it as is.
        c -= users;  // only want to return remaining capacity, not max
        if (_debug_metrics)
            Debug.log.out("LocalPlaybackEngine.getRemainingCapacity() = " + c);
        return c;
    }

    /** 
     * Allows for the maximum user capacity to be modified by calling code.  This may be 
     * be done if there are external processes using a certain amount of resources.
     * 
     * @param maximumUserCapacity
     */
    public void setMaximumCapacity(int maximumUserCapacity) throws RemoteException {
    	// Only the HTTP user cap changes; the real browser cap stays as read from the properties.
    	// Also reachable through receiveCommand.
    	_max_user_capacity = maximumUserCapacity;
    }
   
    public int getOsMemoryUtilization() {
        try {
            // Any failure reports 100 percent, which in the real browser path keeps capacity at
            // the current user count.
            return OsMemoryEstimator.getInstance().getHostMemoryUsage();
        } catch (Exception e) {
        }
        return 100;  // error, return max
    }
    
    public int getPercentageLoad() {
        if (_cpu_monitoring_disabled)
            return 0;
        try {
            // Any failure reports 100, which exceeds the 70 percent limit and drives remaining
            // capacity to 0.
            return _system.getLoad();
        } catch (Exception se) {
        }
        return 100; // error, return max
    }
  
    /**
     * The amount of CPU steal due to virtualization
     */
    public int getCpuSteal() {
        if (_cpu_monitoring_disabled)
            return 0;
        try {
            // Failures report 0 steal rather than a maximum, unlike the load reading.
            return _system.getStealPercent();
        } catch (Exception se) {
        }
        return 0; // error, return 0
    }

    public Integer getDiskUtilization() {
        try {
            // A system value of -1 and an exception both become null; only the exception is
            // logged.
            int result = _system.getDiskUtilization();
            if (result == -1) // unavailable
                return null;
            return result;
        } catch (Exception se) {
            Debug.log.out("LocalPlaybackEngine.getDiskUtilization()", se);
        }
        return null; // error, return null
    }
    
    /**
     * Time of the last sample added to the rolling average; 0 makes the first call always record a
     * sample.
     */
    private long _last_disk_measurement_time = 0l;
    private RollingIntegerCalculator _disk_usage_calculator;
    /**
     * Returns 0 when the current reading is unavailable, otherwise a rolling average of up to 5
     * samples taken at least 2 seconds apart. Calls at 0, 1500 and 2500 ms record samples only at
     * 0 and 2500; the call at 1500 returns the existing average while still querying the disk.
     */
    public int getAverageDiskUtilizationForCapacityCalculation() {
        Integer current = getDiskUtilization();
        if (current == null)
            return 0;
        if (_disk_usage_calculator == null) {
            // rolling average over 5 samples
            _disk_usage_calculator = new RollingIntegerCalculator(5);
        }
        long now = System.currentTimeMillis();
        if ((now - _last_disk_measurement_time) < 2000l) { // reuse the average if a sample was taken within the last 2 seconds
            return _disk_usage_calculator.getAverage();
        }
        _last_disk_measurement_time = now;
        _disk_usage_calculator.addSample(current);
        return _disk_usage_calculator.getAverage();
    }
   
    /**
     * Synchronized so the description belongs to the same configuration that setTestConfiguration
     * installed as a whole.
     */
    public synchronized TestConfigurationDescription getActiveTestDescription() {
        return _config.getTestDescription();
    }
    
    /**
     * Configures the test which the engine is playing and prepares the JVM for it.
     *
     * @param protoConfig the serialized engine configuration
     */
    public void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> protoConfig) {
        // The serializer supplies the configuration object; the received-test message is logged
        // only when it carries a load profile.
        EngineConfigurationData config = protoConfig.getObject();
        if (config.getVuConfigurationData().getLoadProfile() != null)
            Debug.log.out(TextFactory.getText("console.LoadEngine.received_test", new Object[]{config.getName()}));
        
        setTestConfiguration(config);

        // Process priority and network address setup run after the configuration is installed,
        // because prepareForLoadTest decides by whether the new configuration has a load profile.
        prepareForLoadTest();
    }
    
    /**
     * Both samplers are stopped and cleared so a later start or configuration creates new ones;
     * calling it with none running does nothing.
     */
    private synchronized void stopSamplers() {
        if (_sampler != null) {
            _sampler.stop();
            _sampler = null;
        }
        if (_live_sampler != null) {
            _live_sampler.stop();
            _live_sampler = null;
        }
    }
    
    /**
     * Resets both live caches before the new live sampler exists, so readers see a started but
     * empty cache. The sampler uses _live_sample_period as it stands at this moment.
     */
    private synchronized void prepLiveSamplerForStart() {
        _live_cache.resetForNewSampler();
        _live_sampler = new VUSampler(_live_sample_period, _live_accumulator, _live_cache);
        _live_sampler.setPriority(java.lang.Thread.NORM_PRIORITY - 1);
    }
    /**
     * Replaces the whole per-test state under the engine lock: accumulators, replay context,
     * parameters, archive, connection tracker and socket timeout. The status stays INITIALIZING
     * for a test with a load profile until start() sets RUNNING; without one, only the live
     * sampler runs and the status becomes IDLE.
     */
    private synchronized void setTestConfiguration(EngineConfigurationData eng_config) {
        setStatus(EngineStatus.INITIALIZING);

        // Samplers of the previous configuration are stopped before the accumulators they read are
        // replaced.
        stopSamplers();

        Debug.log.setTimeZone(eng_config.getControllerTimeZone());
        eng_config.initializeLoadProfile();
        _config = eng_config.getVuConfigurationData();
        _param_provider = eng_config.getParameterProvider();
        // Repeat controllers are set on the current user group; stop() replaces the group, so they
        // belong to whichever group exists when the configuration arrives.
        _users.setRepeatControllers(VURepeatController.parseMaxRepeats(eng_config.getMaxRepeats()));
        // Session logging settings are read from SystemProperties after this call.
        eng_config.applySystemProperties();
        SystemProperties sysProps = SystemProperties.getInstance();
        if (sysProps.isSessionLoggingEnabled()) {
            File testlog_dir = new File(sysProps.getSessionLoggingLocation());
            
            // With session logging on, a new archived test is created per configuration, the
            // per-profile-entry archive map is reset and the count of users to archive is
            // reloaded.
            _archive = new TestArchiveDiskImpl(testlog_dir).createTest();
            _bc_archives = new HashMap<ProfileEntryMetricSetDefinition, ArchivedBC>();
            _vus_to_archive = sysProps.getSessionLoggingNumUsers();
        } else {
            _archive = null;
            _bc_archives = null;
        }
        
        _context = new ReplayContext();
        // The final local lets the hostname listener below record errors into the accumulator of
        // this configuration even after the field is replaced.
        final VUMetricsAccumulator testaccumulator = new VUMetricsAccumulator(_config, _context, this);
        _accumulator = testaccumulator;
        if (_accumulator.getTestSummaryAccumulator() != null) {
            _accumulator.getTestSummaryAccumulator().setPerformanceMonitor(_monitor);
        }
        // The live accumulator wraps the test accumulator and starts with only the engine metric
        // set of this configuration selected.
        _live_accumulator = new LiveMetricsAccumulator(_accumulator, _config.getTestDescription(), _live_monitor);
        _live_accumulator.setMetricIDs(Collections.singleton(eng_config.getVuConfigurationData().getTestDescription().getEngineDefinitions().getSetId()));
        _config.getHostnameResolver().addListener(new HostnameResolverListenerAdapter() {
            public void cacheRefreshFailureWarning(String hostname, Exception e) {
                if (e instanceof RefreshDeniedException) {
                    testaccumulator.recordError(((RefreshDeniedException)e).createError(hostname));
                }
            }
        });
        // Connection diagnostics are tracked only when the configuration gives a period; stop()
        // shuts the tracker down.
        Duration connection_diagnostic_period = eng_config.getConnectionDiagnosticPeriod();
        if (connection_diagnostic_period != null) {
            _connection_tracker = new ConnectionTracker(connection_diagnostic_period);
        } else {
            _connection_tracker = null;
        }
        // A missing load profile is the idle case built by createIdleTestConfiguration.
        if (_config.getLoadProfile() == null) {
            // only sample engine and base metrics when idle
            prepLiveSamplerForStart();
            // start sampling the idle data, no later than the controller's test start time
            _live_sampler.start(Math.min(eng_config.getTestStartTime(), System.currentTimeMillis()));
            setStatus(EngineStatus.IDLE);
            
            // always set socket timeout to default
            _local_client_socket_factory.setSocketTimeout(sysProps.getDefaultAgentReadTimeout());
        } else {
        	// With a 10 second sample period the RMI socket timeout becomes 30000 ms, so a
        	// blocking sample read can span up to three periods.
        	_local_client_socket_factory.setSocketTimeoutMs((int)(3l * _config.getLoadProfile().getSamplePeriodDuration().toMilliSeconds()));
        }
        
        optimizeForNewTest();
    }

    /**
     * Blocks for the first sample, then drains the rest in one call. Example: a queue holding A, B
     * and the end marker returns [A, B] and clears the reference, after which calls return null
     * until the next start.
     */
    public List<EngineSampleList> waitForNextTestSamples() throws java.lang.InterruptedException {
        BlockingQueue<EngineSampleList> sample_cache = _test_cache.get();
        // Null when no test has started, or after the end marker of the last started test was
        // delivered.
        if (sample_cache == null)
            return null;
        // read the first sample potentially blocking
        EngineSampleList first = sample_cache.take();
        List<EngineSampleList> result = new ArrayList<EngineSampleList>(sample_cache.size() + 1);
        result.add(first);
        
        // bulk grab the rest without blocking to reduce time interacting with the lock from N to 1 for N samples
        sample_cache.drainTo(result);
        // compareAndSet clears the reference only if it still points to this queue, so a queue
        // installed by a newer start() is kept. A batch that held only the marker returns null.
        if (result.remove(VUSampler.NO_MORE_SAMPLES)) {
            _test_cache.compareAndSet(sample_cache, null);
            if (result.isEmpty())
                result = null;
        }
        return result;
    }

    /**
     * Readers for the active test get the caching receiver, which hands out buffered samples;
     * readers for any other test ID get only the most recent sample.
     */
    public EngineSampleList waitForNextLiveSamples(UUID test_id) throws InterruptedException {
        if (Utils.equal(test_id, getActiveTestDescription().getTestId())) {
            return _live_sample_cache.waitForSamples();
        } else {
            return _mru_live_sample_cache.waitForSamples();
        }
    }
    
    /**
     * Sample sink that start-up can reset before a new sampler feeds it.
     */
    static interface ReusableSampleCache extends VUSampleCache {
        void resetForNewSampler();
    }
    
    /**
     * Keeps only the latest sample; readers block until a different sample object arrives or the
     * sampler signals its end, after which they get null.
     */
    static final class MostRecentSampleCache implements ReusableSampleCache {
        public synchronized void cacheSamples(EngineSampleList samples) {
            // The end marker switches the cache to stopped and clears the deliverable, waking
            // waiters with null.
            _stopped = VUSampler.NO_MORE_SAMPLES.equals(samples);
            if (_stopped)
                samples = null;
            _deliverable = samples;
            notifyAll();
        }
        
        /**
         * Returns immediately when stopped, otherwise waits until the deliverable reference
         * changes; a sample equal by reference to the one seen at entry does not wake the reader.
         */
        public synchronized EngineSampleList waitForSamples() throws InterruptedException {
            if (!_stopped) {
                EngineSampleList last = _deliverable; 
                do {
                    wait();
                    // handles spurious wake ups
                } while ( (last == _deliverable) && (!_stopped) );
            }
            return _deliverable;
        }
        
        /**
         * Passing null is not the end marker, so this clears the stopped flag and the deliverable
         * and wakes waiters, who then keep waiting for a real sample.
         */
        public void resetForNewSampler() {
            cacheSamples(null);
            // no deliverable samples if we are not running :-)
        }
        /**
         * Starting stopped makes readers return null at once before any sampler has run.
         */
        private boolean _stopped = true;   // must immediately return null if no sampler has started
        private EngineSampleList _deliverable = null;
    }
    
    /**
     * Caches not only the most recent sample, but also up to a given number of last samples.
     */
    static final class CachingLiveSampleReceiver implements ReusableSampleCache {
        /**
         * Keeps at most _sample_limit samples, dropping the oldest when full; with a limit of 3
         * and samples A, B, C, D arriving, the cache holds B, C, D. The end marker is never
         * stored.
         */
        public synchronized void cacheSamples(EngineSampleList samples) {
            _stopped = VUSampler.NO_MORE_SAMPLES.equals(samples);
            if (!_stopped) {
                if (_sample_cache.size() >= _sample_limit) {
                    _sample_cache.removeFirst();
                }
                _sample_cache.addLast(samples);
            }
            notifyAll();
        }
        
        /**
         * Returns the newest buffered sample first; samples left after the sampler stops are still
         * handed out, and null is returned only once the cache is empty and stopped.
         */
        public synchronized EngineSampleList waitForSamples() throws InterruptedException {
            // loops so that a wake up without a new sample goes back to waiting
            while (_sample_cache.isEmpty()) {
                if (_stopped)
                    return null;  // signals the thread is waiting after the sampler has terminated
                wait();
            }
            return _sample_cache.removeLast();
        }
        
        /**
         * Clears samples from a previous sampler so readers do not receive stale data from an
         * earlier run.
         */
        public synchronized void resetForNewSampler() {
            _stopped = false; // signals a sampler has started
            _sample_cache.clear();
            notifyAll();
        }
        
        private boolean _stopped = true;   // must immediately return null if no sampler has started
        /**
         * Size comes from the system properties when the cache is built, and the deque is
         * preallocated to it.
         */
        private final int _sample_limit = SystemProperties.getInstance().getEngineLiveMetricCacheSize(); 
        private final Deque<EngineSampleList> _sample_cache = new ArrayDeque<EngineSampleList>(_sample_limit);
    }
    
    /**
     * Forwards every sample and reset to each wrapped cache in the order given, letting one live
     * sampler feed both live readers.
     */
    static class CompositeLiveSampleCache implements ReusableSampleCache {
        public CompositeLiveSampleCache(ReusableSampleCache...caches) {
            _caches = caches;
        }
        public void cacheSamples(EngineSampleList samples) {
            for (ReusableSampleCache cache : _caches) {
                cache.cacheSamples(samples);
            }
        }
        public void resetForNewSampler() {
            for (ReusableSampleCache cache : _caches) {
                cache.resetForNewSampler();
            }
        }
        private final ReusableSampleCache[] _caches;
    }
    
    
    /**
     * The new period applies only to the next live sampler created by prepLiveSamplerForStart; the
     * metric IDs change on the current live accumulator at once, and its result is returned.
     */
    public synchronized int setLiveDataConfiguration(Collection<Integer> engine_metric_ids, int sample_period) {
        _live_sample_period = sample_period;
        return _live_accumulator.setMetricIDs(engine_metric_ids);
    }

    /**
     * Moves the JVM into a state suited for running the newly received test.
     */
    private static boolean optimizeForNewTest() {
        // Runs a garbage collection, enables the JIT and asks it to compile VirtualUser;
        // setTestConfiguration ignores the returned result.
        System.gc();
        // make sure the compiler is on
        Compiler.enable();
        // ask for the VirtualUser class to be compiled ahead of use
        return Compiler.compileClass(VirtualUser.class);
    }
    
    /**
     * Prepares the JVM and process for a load test
     * @return true if the process priority was adjusted
     */
    private boolean prepareForLoadTest() {
        // With the debug flag on, walks up to the root thread group and lists every thread in it.
        if (_debug_dump_threads) {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            while (tg.getParent() != null) tg = tg.getParent();
            tg.list();
        }
        
        // reload the network address configuration
        NetworkAddressFactory.loadConfigurationFile();

        // Returns true only on Windows when reading or setting the priority raised no IOException.
        boolean retval = false;
        // adjust the engine process priority
        if (_system instanceof WindowsSystem) {
            try {
                WindowsProcess this_process = ((WindowsSystem)_system).getCurrentProcess();
                synchronized (this) {
                    // A non-null saved priority marks that the engine is currently raised, so a
                    // second test configuration does not overwrite the priority saved first, and
                    // going idle restores it once.
                    if (_config.getLoadProfile() == null) {
                        // idle: restore the priority saved when the test started
                        if (_previous_engine_process_priority != null) {
                            this_process.setPriorityClass(_previous_engine_process_priority);
                            _previous_engine_process_priority = null;
                        }
                            
                    } else {
                        if (_previous_engine_process_priority == null) {
                            // save the current priority and raise it while the test runs
                            _previous_engine_process_priority = this_process.getPriorityClass();
                            this_process.setPriorityClass(PriorityClass.ABOVE_NORMAL_PRIORITY_CLASS);
                        }
                    }
                    retval = true;
                }
            } catch (java.io.IOException ioe) {
                Debug.log.out("LocalPlaybackEngine.prepareToRun() - unable to adjust current process priority", ioe);
            }
        }
        return retval;
    }

    /**
     * Marks STOPPING, then under the lock stops the samplers and the tracker and swaps in an empty
     * user group, so a synchronized addUsers cannot add to the group being torn down. The old
     * group is stopped outside the lock, letting other synchronized calls proceed while it
     * finishes. The status stays STOPPING until a new configuration is set.
     */
    public void stop() {
        setStatus(EngineStatus.STOPPING);
        // hold the lock to prevent starting a new Vuser while we are tearing down the whole group
        VUGroup users_to_terminate;
        synchronized(this) {
            
            stopSamplers();
        
            if (_connection_tracker != null)
                _connection_tracker.shutdown();
            users_to_terminate = _users;
            _users = new VUGroup();
        }
        try {
	        users_to_terminate.stop();
        } catch (InterruptedException ie) {
            Debug.log.out("LocalPlaybackEngine.stop()", ie);
        }
        Debug.log.out(TextFactory.getText("console.LoadEngine.stopped"));
    }

    /**
     * Only a matching test name stops the engine; on a match it stops and then installs a fresh
     * idle configuration, whose status ends at IDLE. The monitor is reentrant, so the synchronized
     * stop() runs within this lock.
     */
    public synchronized boolean stopTest(String test_name) {
        if ((_config == null) || (!test_name.equals(_config.getName())))
            return false;

        stop();
        // return to idle mode
        createIdleTestConfiguration();
        return true;
    }

    /**
     * Converts the integer mode through PlayMode.upgradePlayMode before applying it to the current
     * user group.
     */
    public synchronized void applyUserContextPlayMode(int playmode) throws IllegalArgumentException {
        applyUserContextPlayMode(PlayMode.upgradePlayMode(playmode));
    }

    public synchronized void applyUserContextPlayMode(PlayMode playmode) {
        _users.applyUserContextPlayMode(playmode);
    }

    /**
     * Entry i of the array is the user count for profile entry i; each result slot holds what the
     * single-entry overload actually added.
     */
    public int[] addUsers(int[] profile_users, long delay) {
        int[] result = new int[profile_users.length];
        for (int i = 0; i < profile_users.length; ++i)
            result[i] = addUsers(i, profile_users[i], delay);
        return result;
    }

    /**
     * Adds at most the per-type cap minus the users already in the group; with a cap of 100, 90
     * running and 20 requested, 10 are added. Returns 0 unless the status is RUNNING.
     */
    public synchronized int addUsers(int profile_index, int num_users, long delay) {
    	if (_status != EngineStatus.RUNNING) {
            // Not running a test, do nothing
            if (_debug_add_user)
                Debug.log.out("LocalPlaybackEngine:addUsers() Not running test. Not adding " + num_users);
    		return 0;
    	}
        // check the actual number added to the engine vs. how many we were asked to add and, of the two, choose whichever is smaller
        LoadProfileEntry entry = _config.getLoadProfile().getEntries().get(profile_index);
        int max;
        // HTTP testcases use the HTTP cap, and any other testcase type uses the real browser cap.
        if (entry.getITestcase() instanceof HTTPTestCase)
            max = _max_user_capacity;
        else 
            max = _max_real_user_capacity;
        if ((num_users + _users.size()) > max) {
            int requested = num_users;
            num_users = max - _users.size();
            if (_debug_add_user)
                Debug.log.out("LocalPlaybackEngine:addUsers() requested addition of " + requested + " would exceed the EngineUserCapacity property...will only add " + num_users);
        }

        if (_debug_add_user)
            Debug.log.out("LocalPlaybackEngine:addUsers() Adding " + num_users);

    	// add the users with the correct profile entry metricset defs
        ProfileEntryMetricSetDefinition profile_entry_def = 
            _config.getTestDescription().getTestDefinitions().getProfileEntryDefinitions().get(profile_index);
            // In RANDOM mode each user gets its own delay, uniform in [0, delay); with delay 10000
            // the users start anywhere from 0 to 9999 later. Other modes start all users at once
            // with no delay.
            if (profile_entry_def.getProfileEntry().getStartMode() == LoadProfileEntry.StartMode.RANDOM) {
                for (int i = 0; i < num_users; ++i) {
                    long user_delay = (long)(_random.nextDouble() * delay);
                    createAndStartNewUsers(profile_index, profile_entry_def, user_delay, 1);
                    if (_debug_add_user)
                        Debug.log.out("LocalPlaybackEngine:addUsers() Started playback of " + profile_entry_def.getName() + " with VUs: " + num_users + ", delay=" + user_delay);
                }
            } else {
                createAndStartNewUsers(profile_index, profile_entry_def, 0l, num_users);
                if (_debug_add_user)
                    Debug.log.out("LocalPlaybackEngine:addUsers() Started playback of " + profile_entry_def.getName() + " with VUs: " + num_users);
            }

        if (_debug_add_user)
            Debug.log.out("LocalPlaybackEngine:addUsers() Total number of VUs is: " + _users.size());
    	return num_users;
    }
    
    /**
     * Each user is fully configured (context, save delegate, archive, repeat controller, delay,
     * connection listener) before play() starts it. A browser testcase that is not stepped throws
     * IllegalArgumentException, leaving users created earlier in the loop already playing.
     */
    private void createAndStartNewUsers(int profile_index, 
                                        ProfileEntryMetricSetDefinition profile_entry_def, 
                                        long startup_delay, 
                                        int num_vus) {
    	for (int i = 0; i < num_vus; ++i) {
            // Every user gets its own unattended user context, while the replay context of the
            // current configuration is shared.
            UserContext user_context = profile_entry_def.getProfileEntry().createUserContext(_config, ReplayMode.UNATTENDED);
            user_context.setReplayContext(_context);
            IVirtualUser newUser;
            if (profile_entry_def.getProfileEntry().getITestcase() instanceof BrowserTestcase) {
            	// use the browser of the profile entry, or the default browser
            	BrowserSpecification bs = profile_entry_def.getProfileEntry().getBrowserSpecification();

            	if (bs == null) {
            		bs = new BrowserSpecification(BrowserConfigurationManager.getInstance().getDefaultBrowser());
            	}
            
            	if (profile_entry_def.getProfileEntry().getITestcase() instanceof SteppedTestcase) {
            		// Each user gets a new ParameterProvider over the shared parameter set
            		// provider of the current configuration.
            		newUser = new SteppedBrowserVirtualUser(_users, profile_entry_def, bs, user_context, new ParameterProvider(_param_provider), _accumulator);
            	} else {
            		throw new IllegalArgumentException("Unsupported testcase type: " + profile_entry_def.getProfileEntry().getITestcase().getClass().getSimpleName());
            	}
            } else {
            	// HTTP users also receive the global state set through receiveCommand, which stays
            	// null until that command arrives.
            	newUser = new VirtualUser(_users, user_context, new ParameterProvider(_param_provider), profile_entry_def, _accumulator, _global_state);
            }
            user_context.getNetworkContext().setContentSaveDelegate(new OptimizedSaveDelegate(newUser.getUserState(), _context));
            configureLogging(newUser, profile_entry_def);
            _users.configureRepeatConroller(newUser, profile_index);
            newUser.setStartupDelay(startup_delay);
            if (_connection_tracker != null)
                newUser.addVUEventListener(_connection_tracker.getListener());
            newUser.play();
    	}
    }
    
    /**
     * Only the first _vus_to_archive users created after a configuration are archived, and all
     * users of one profile entry share one archived BC created when the first of them is archived.
     */
    private void configureLogging(IVirtualUser vu, ProfileEntryMetricSetDefinition profile_entry_def) {
        if (_archive == null)
            return;
        if (_vus_to_archive == 0)
            return;
        
        ArchivedBC bc = _bc_archives.get(profile_entry_def);
        if (bc == null) {
            bc = _archive.createBC();
            _bc_archives.put(profile_entry_def, bc);
        }
        vu.setArchive(bc.createVU());
        --_vus_to_archive;
        
    }

    /**
     * Does nothing on the local engine except log the request.
     */    
    public void sendFile(byte[] filedata, String destinationFilename) throws java.io.IOException {
        // The data is not written; with the debug flag on only the destination name is logged.
        if (_debug_sendFile)
            Debug.log.out("LocalPlaybackEngine:sendFile() called with " + destinationFilename);
    }

    public void sendFile(SerializableFile file) throws IOException {
    }

    public SerializableFile downloadFile(IFilePath path) throws IOException {
        // The controller and engine share the file system, so the file is wrapped from its path.
        return new SerializableFile(path);
    }

    /**
     * An empty result means no file needs to be transferred.
     */
    public Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> needed_files) {
        return Collections.emptyList();  // the controller and engine share files
    }

    /**
     * The content provider goes to the current user group only; a group created by stop() does not
     * receive it.
     */
    public synchronized void initializeUploadManager(UploadFileManager file_loaders) throws IOException {
        _users.setFileContentProvider(file_loaders.loadContentProvider());
    }
    
    /**
     * Stores the status first, so listeners reading getStatus see the new value, then notifies
     * every registered listener with the status ordinal.
     */
    private void setStatus(EngineStatus newStatus) {
    	_status = newStatus;
    	_listener.statusChanged(newStatus.ordinal());
    }

    public EngineStatus getStatus() {
    	return _status;
    }

    public void addPlaybackEngineStatusListener(PlaybackEngineStatusListener listener) {
        _listener_manger.addTarget(listener);
    }
    
    /**
     * Listeners are collected by a dispatcher, and _listener is the single proxy through which
     * setStatus reaches all of them.
     */
    private final MethodDispatcher _listener_manger = new ConcurrentMethodDispatcher(PlaybackEngineStatusListener.class);
    protected final PlaybackEngineStatusListener _listener = (PlaybackEngineStatusListener)MethodDispatcher.getImplementation(_listener_manger);

    public DataBlock collectDiagnosticLog(int last_read_sequence) throws java.io.IOException {
        return AgentApplication.collectDiagnosticLog(Debug.log, last_read_sequence, true);
    }

    /**
     * Assumes the global log is a FileAndConsoleLogger; the cast fails otherwise.
     */
    public boolean resetDiagnosticLog(long expected_data_length) throws java.io.IOException {
        return ((FileAndConsoleLogger)Debug.log).resetLog(expected_data_length);
    }

    // holds the one (and only one) playback engine instance
    private static Reference<LocalPlaybackEngine> INSTANCE;
    
    // The most recent test configuration received by the engine
    private VUConfigurationData _config;

    // shared by the VUs of the current test
    private ReplayContext _context;

    // accessed by various VUs and their respective threads
    private VUMetricsAccumulator _accumulator;
    private LiveMetricsAccumulator _live_accumulator;
    
    /**
     * Returns null when no engine was registered or the soft reference has been cleared.
     */
    private static synchronized LocalPlaybackEngine peekInstance() {
        LocalPlaybackEngine retval = null;
        if (INSTANCE != null)
            retval = INSTANCE.get();
        return retval;
    }
    
    /**
     * The LinkageError catch reports false when the remote engine class cannot be linked.
     */
    public static boolean instanceIsRemoteEngine() {
        LocalPlaybackEngine pbe = peekInstance();
        if (pbe == null) {
            return false;
        }
        try {
            return pbe instanceof RemotePlaybackEngine;  // may fail to link if the class is absent
        } catch (java.lang.LinkageError le) {
            return false;
        }
    }
    
    /**
     * Creates and registers a new engine when none is reachable, so a collected instance is
     * replaced transparently; the class lock prevents two threads from both creating one.
     */
    public static synchronized LocalPlaybackEngine getInstance() throws java.rmi.RemoteException {
        LocalPlaybackEngine retval = peekInstance();
        if (retval == null)
        	retval = new LocalPlaybackEngine(createDefaultRmiClientSocketFactory());
    	return retval;
    }
    
    /**
     * Creates an engine that is not registered as THE engine for the system.
     * 
     * @return a fully initialized engine that is not published as the instance
     * 
     * @throws RemoteException
     */
    public static synchronized LocalPlaybackEngine createMockInstance() throws RemoteException {
        // The engine is exported and configured like the registered one but never stored in
        // INSTANCE, so getInstance is unaffected.
        return new LocalPlaybackEngine(createDefaultRmiClientSocketFactory(), true);
    }
    
    private static Version getVersionFromPlugin() {
        return SystemProperties.getInstance().getEngineVersion();
    }
    
    /**
     * Replaced by stop(); code that holds the old group keeps a group that has been stopped.
     */
    private VUGroup _users = new VUGroup(); 
    private Random _random = new Random();
    // parameter sets for new VUs
    private ParameterSetProvider _param_provider = null; 
    
    // the sampler currently event sampling the running test
    private VUSampler _sampler = null;
    
    // the sampler currently collecting high-level metrics the idle engine wants to relay to the controller
    private VUSampler _live_sampler = null;
    
    /**
     * Read by waitForNextLiveSamples for test IDs other than the active one.
     */
    private final MostRecentSampleCache _mru_live_sample_cache = new MostRecentSampleCache();
    /**
     * Read by waitForNextLiveSamples for the active test ID.
     */
    private final CachingLiveSampleReceiver _live_sample_cache= new CachingLiveSampleReceiver();
    // the sample sink for _live_sampler
    private final ReusableSampleCache _live_cache = new CompositeLiveSampleCache(_mru_live_sample_cache, _live_sample_cache);
    
    // the sampler sink for _sampler
    private final AtomicReference<BlockingQueue<EngineSampleList>> _test_cache = 
    	new AtomicReference<BlockingQueue<EngineSampleList>>();
    
    // how often to send live sample data
    private int _live_sample_period = 2000;

    /**
     * Assigned once in the constructor and used for load, steal, disk readings and the Windows
     * process priority.
     */
    private final iSystem _system;

    // read from the system properties at construction
    protected int _max_user_capacity = 0;
    protected int _max_real_user_capacity = 0;
    protected int _starting_user_capacity = 0;
    
    // this is the minimum memory ever taken by the java.  It is used to calculate how much memory that VUs consume.
    private long _baseline_memory = Long.MAX_VALUE;
    /**
     * OS memory percentage taken at start(), the reference point for the real browser OS memory
     * estimate.
     */
    private int _baseline_physical_memory_used = 0;
    private long _total_memory = 0;
    /**
     * Heap left for users, recomputed only when recalcMemoryBaseline resets the baseline; never
     * negative.
     */
    private long _mem_available_for_vus;
    
    /**
     * Non-null only while a test configuration has raised the process priority on Windows.
     */
    private PriorityClass _previous_engine_process_priority = null; 
    
    private ConnectionTracker _connection_tracker = null;
    
    private IContextualUserState _global_state;
    
    private SystemPerformanceMonitor _monitor = null;
    private SystemPerformanceMonitor _live_monitor = null;
    
    /**
     * Reset at each start and fed one load sample per capacity request; its average drives the
     * load limit.
     */
    private final EngineCPUFilter _cpu_filter = new EngineCPUFilter(30);

    public static String RMI_SERVER_NAME = "WPEngine";
    
    // the actual name that will be sent to clients and to agents.
    private String _strName = "local";
    
    private ArchivedTest _archive = null;
    private HashMap<ProfileEntryMetricSetDefinition, ArchivedBC> _bc_archives = null;
    /**
     * Decremented per archived user; archiving stops once it reaches 0.
     */
    private int _vus_to_archive = 0;
  
    public static boolean _debug_add_user = DebugProperties.getDebugState("LocalPlaybackEngine.add_user");
    public static boolean _debug_metrics = DebugProperties.getDebugState("LocalPlaybackEngine.metrics");
    public static boolean _debug_sendFile = DebugProperties.getDebugState("LocalPlaybackEngine.sendFile");
    public static boolean _debug_dump_threads = DebugProperties.getDebugState("LocalPlaybackEngine.dump_threads");

    private boolean _cpu_monitoring_disabled = false;
    
    /**
     * Static, so the server socket factory exists before any engine is exported through the
     * constructor.
     */
    protected static final EngineServerSocketFactory LOCAL_SERVER_FACTORY =
    	EngineServerSocketFactory.registerInstance(SystemProperties.getInstance().getEngineRMIAddress());

    static {
        LOCAL_SERVER_FACTORY.setPerformancePreferences(new int[] {0,2,1});
    }

    /**
     * Names accepted as the first element of a receiveCommand array; the remaining elements are
     * the command's arguments.
     */
    public static final String COMMAND_RESET_ERROR_LIMITER = "resetErrorLimiter";
    public static final String COMMAND_SET_MAXIMUM_CAPACITY = "setMaximumCapacity";
    public static final String COMMAND_SET_GLOBAL_STATE = "setGlobalState";
    public static final String COMMAND_RUN_GC = "runGC";
    public static final String COMMAND_SET_GLOBAL_VARIABLE = "setGlobalVariable";
    
    /**
     * Idle termination is not supported here: it is reported disabled, requests to set it are
     * ignored, and its duration is null.
     */
    public boolean isIdleTerminationEnabled() {
    	return false;
    }

    public void setIdleTermination(boolean enabled, Duration timeout) {
    	
    }

    public Duration getIdleTerminationDuration() {
    	return null;
    }
    
    
	/**
	 * Requires a configuration whose accumulator has a test summary accumulator.
	 */
	private void resetErrorLimiter(int max_error_pages, int max_errors) {
		_accumulator.getTestSummaryAccumulator().resetErrorLimiter(max_error_pages, max_errors);
	}

	/**
	 * Only users created after this call receive the new state, since it is passed at construction
	 * in createAndStartNewUsers.
	 */
	private void setGlobalState(IContextualUserState state) {
		_global_state = state;
	}
    
    /**
     * Browser auto-detection runs only when no browsers are configured; each configured browser
     * then becomes one specification.
     */
    public List<BrowserSpecification> getSupportedBrowsers() throws java.rmi.RemoteException {
    	// if no installed browsers, autodetect
    	if (BrowserConfigurationManager.getInstance().getBrowsers().size() == 0) {
            BrowserConfigurationManager.getInstance().autoDetect();
    	}
    	List<BrowserSpecification> list = new ArrayList<BrowserSpecification>();
    	
    	for (Browser b : BrowserConfigurationManager.getInstance().getBrowsers()) {
    		BrowserSpecification bs = new BrowserSpecification(b);
    		list.add(bs);
    	}
        return list;
    }

	/**
	 * Dispatches on the name in command[0]; for example {"setMaximumCapacity", "250"} sets the
	 * HTTP cap to 250, and {"resetErrorLimiter", 5, 20} passes 5 and 20 to the error limiter. An
	 * empty array or an unknown name throws IllegalArgumentException.
	 */
	public Object receiveCommand(Object[] command) throws RemoteException {
		if (command.length <= 0) {
			throw new IllegalArgumentException("0 parameters.");
		}
		// parse
		if (COMMAND_RESET_ERROR_LIMITER.equals(command[0])) {
			resetErrorLimiter(getInt(command[1]), getInt(command[2]));
			return null;
		} else if (COMMAND_SET_MAXIMUM_CAPACITY.equals(command[0])) {
			setMaximumCapacity(getInt(command[1]));
			return null;
		} else if (COMMAND_SET_GLOBAL_STATE.equals(command[0])) {
			setGlobalState((IContextualUserState)command[1]);
			return null;
		}  else if (COMMAND_SET_GLOBAL_VARIABLE.equals(command[0])) {
            // Changes a variable of the global state set earlier by the setGlobalState command.
            _global_state.setUserVariable((String)command[1], UserVariables.create((String)command[2]));
            return null;
		} else if (COMMAND_RUN_GC.equals(command[0])) {
            System.gc();
            return null;
		} else {
			throw new IllegalArgumentException("Command not recognized.");
		}
	}
	
	/**
	 * Accepts an Integer or a decimal String, so "12" and 12 both give 12; anything else throws
	 * IllegalArgumentException carrying its text, and an unparsable String throws
	 * NumberFormatException.
	 */
	private static int getInt(Object object) {
		if (object instanceof Integer)
			return ((Integer) object).intValue();
		if (object instanceof String)
			return Integer.parseInt((String) object);
		throw new IllegalArgumentException(object.toString());
	}

}
