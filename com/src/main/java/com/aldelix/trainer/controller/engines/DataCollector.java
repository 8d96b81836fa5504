/*
 * Runs a background thread per engine that pulls sample lists from the engine and routes each one
 * into a metric map of the live test, then schedules a merge event on the storage service. Before
 * merging, it checks that the samples' test id and metric set ids match the live test's engine
 * definitions. If they don't match, it either asks the monitor's manager to replace the
 * definitions or correlates the sample definitions against the active map, and it caches the
 * result per test id. start and stop swap a single active-thread field, and the run loop exits as
 * soon as the running thread is no longer that field.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.datamodel.metrics.CompositeMetricSetDefinition;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.TimeResetMerger;
import com.dalvinia.datamodel.metrics.operation.EngineListMergeEvent;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.util.Utils;
import com.dalvinia.vm.OOMMonitor;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadFactory;

/**
 * Subclasses supply how samples are gathered from the engine and which map of the live service
 * receives them.
 */
abstract class DataCollector implements Runnable
{
    public DataCollector (EngineMonitor monitor, ThreadFactory factory, SaveSchedulingPriority priority)
    {
        // The non-short-circuit | checks all three arguments, and any null throws before a field
        // is assigned.
        if (monitor == null | factory == null | priority == null)
            throw new NullPointerException();
        _monitor = monitor;
        _factory = factory;
        _priority = priority;
    }
    
    protected synchronized void start ()
    {
        // Calling start while a live thread exists does nothing; a thread that has already ended
        // is replaced by a new one.
        if (isRunning())
            return;
        try
        {
            _active_thread = _factory.newThread (this);
            // The thread name combines the subclass name and the engine name, and it appears in
            // the debug log lines.
            _active_thread.setName (this.getClass().getSimpleName() + " for " + _monitor.getConfiguration().getEngineName());
            _active_thread.start();
        }
        catch (OutOfMemoryError error)
        {
            // The monitor is notified of memory exhaustion, and the error is rethrown so the
            // caller still sees the failed start.
            OOMMonitor.notifyOOM (error);
            throw error;
        }
    }
    
    /**
     * The field is cleared under the lock but the thread is interrupted outside it; the old thread
     * leaves run at its next check of isCurrentlyActiveCollector, and the interrupt breaks it out
     * of any blocking wait or sleep.
     */
    protected void stop ()
    {
        Thread to_stop;
        synchronized (this)
        {
            to_stop = _active_thread;
            _active_thread = null;
        }
        if (to_stop != null)
            to_stop.interrupt();
    }
    
    private boolean isCurrentlyActiveCollector ()
    {
        return (_active_thread == Thread.currentThread());
    }
    
    // If called from the currently active collector thread, this instance becomes inactive and true is returned;
    // otherwise nothing changes and false is returned.
    protected synchronized boolean stopIfActive ()
    {
        if (!isCurrentlyActiveCollector())
            return false;
        _active_thread = null;
        return true;
    }
    
    public synchronized boolean isRunning ()
    {
        // A thread that has died leaves the field non-null but counts as not running, which lets
        // start launch a replacement.
        return (_active_thread != null) && _active_thread.isAlive();
    }
    
    /**
     * A null collection marks the end of the engine's samples and clears the cached test state; an
     * empty list changes nothing.
     */
    protected void processSamples (List<EngineSampleList> sample_collection) throws IOException, NotBoundException
    {
        if (sample_collection != null)
        {
            if (_debug_process_sample_list)
                Debug.log.out (Thread.currentThread().getName() + " processing sample list cache of size " + sample_collection.size());
            for (EngineSampleList samples : sample_collection)
                processSamples (samples);
        }
        else
            handleEndOfSampleList();
    }
    
    protected abstract MetricSetMap getActiveMap (LiveMetricService service);
    
    protected void handleEndOfSampleList () throws IOException, NotBoundException
    {
        // With no cached id, the next sample list must go through full synchronization again.
        _last_test_collection_id = null;
        _last_test_collection_map = null;
    }
    
    private void processSamples (EngineSampleList samples)
    {
        if (_debug_process_samples)
            Debug.log.out (Thread.currentThread().getName() + " processing samples " + samples);
        // Samples are dropped when synchronization fails; on success they merge into the map
        // cached by that synchronization.
        if (synchronizeTargetMetricSet (samples))
            MetricStorageService.schedule (new EngineListMergeEvent (_priority, samples, _last_test_collection_map));
    }
    
    /**
     * Returns true when the samples may be merged into _last_test_collection_map, caching service,
     * map and test id on success. The fast path is a test id equal to the cached one. Otherwise,
     * under the modification lock, the samples are accepted directly if their test is the live
     * test, the live test's engine list contains this engine's definitions, and those definitions
     * cover every set id in the samples. For example, set ids {3,7} pass against definitions
     * holding {3,5,7}.
     */
    private boolean synchronizeTargetMetricSet (EngineSampleList samples)
    {
        final UUID field_test_id = samples.getTestId();
        if (Utils.equal (field_test_id, _last_test_collection_id))
            return true;
        EngineMetricSetDefinition target_definitions = null;
        LiveMetricService target_service = null;
        MetricSetMap target_map = null;
        UUID target_test_id = null;
        long target_start_time = 0;
        synchronized (MetricStorageService.getModificationLock())
        {
            target_service = LiveMetricService.getActiveInstance();
            final LoadtestResult target_test = target_service.getTest();
            target_test_id = target_test.getTestId();
            target_start_time = target_test.getStartTime();
            target_map = getActiveMap (target_service);
            target_definitions = _monitor.getActiveEngineDefinitions();
            // No active definitions for this engine, or samples carrying no metric set ids, mean
            // there is nothing to merge into.
            if (target_definitions == null)
                return false;
            final boolean field_target_is_equivalent = Utils.equal (field_test_id, target_test_id);
            final Set<Integer> field_metric_set_ids = samples.getAvailableMetricSetIds();
            if (field_metric_set_ids.isEmpty())
                return false;
            if
            (
                field_target_is_equivalent
                && target_service.getTest().getDefinition().getEngineDefinition().getEngineList().contains (target_definitions)
                && (
                    (target_definitions.getSetIds().containsAll (field_metric_set_ids)) 
                )
            )
            {
                _last_test_collection_service = target_service;
                _last_test_collection_map = target_map;
                _last_test_collection_id = target_test_id;
                return true;
            }
        }
        // The engine's own description of its test is fetched outside the lock because it is a
        // remote call that may block or fail.
        TestConfigurationDescription tcd = null;
        try
        {
            tcd = _monitor.getEngine().getActiveTestDescription();
        }
        catch (Exception error)
        {
            _monitor.reportError (error);
            Debug.log.out ("DataCollector.processSamples(ESL) - discarding samples without descriptions due to error " + error.getMessage());
            return false;
        }
        // Samples are discarded if the engine reports no test or a test other than the one the
        // samples belong to.
        if ((tcd == null) || (!Utils.equal (field_test_id, tcd.getTestId())))
            return false;
        EngineMetricSetDefinition field_definitions = tcd.getEngineDefinitions();
        // Same test but mismatched definitions: the manager decides whether the engine's
        // definitions replace the live ones, and the cache is set only when it agrees.
        if (Utils.equal (field_test_id, target_test_id))
        {
            boolean result = _monitor._manager.requestDefinitionReplacement (_monitor, target_service, target_definitions, field_definitions);
            if (result)
            {
                _last_test_collection_service = target_service;
                _last_test_collection_map = target_map;
                _last_test_collection_id = target_test_id;
            }
            return result;
        }
        else
        {
            // Different test: the lock is retaken and the definitions are rechecked by identity,
            // so a change made while the remote call ran causes the samples to be dropped; since
            // no id was cached, the next list retries.
            synchronized (MetricStorageService.getModificationLock())
            {
                EngineMetricSetDefinition current_definitions = _monitor.getActiveEngineDefinitions();
                if (current_definitions != target_definitions)
                    return false;
                _last_test_collection_map = correlate (target_start_time, current_definitions, target_map, field_definitions);
            }
            _last_test_collection_service = target_service;
            // The samples' own test id is cached, not the live test's, so later lists from the
            // same engine test take the fast path.
            _last_test_collection_id = field_test_id;
            return true;
        }
    }
    
    /**
     * Identical definition objects reuse the existing map; otherwise a new map is built whose keys
     * are the other definition's set ids.
     */
    public static MetricSetMap correlate
        (
            long start_time,
            EngineMetricSetDefinition local, MetricSetMap local_map,
            EngineMetricSetDefinition other
        )
    {
        if (local == other)
            return local_map;
        MetricSetMap rslt = new MetricSetMap();
        correlate (start_time, local, local_map, other, rslt);
        return rslt;
    }
    
    private static void correlate
        (
            long start_time,
            MetricSetDefinition local, MetricSetMap local_map,
            MetricSetDefinition other, MetricSetMap other_map
        )
    {
        // Each pair must be of the same definition class, checked at every level of the recursion.
        if (local.getClass() != other.getClass())
            throw new IllegalArgumentException ("Can not correlate " + local.getClass() + " with " + other.getClass());
        // The set found under the local id is stored under the other definition's id, so samples
        // keyed by the engine's ids reach the live set.
        IMetricSet other_set = local_map.getSet (local.getSetId());
        final int field_index = other.findDefinitionIndex (PredefinedMetricDefinition.ELAPSED_TIME);
        // If the other definition has an elapsed-time metric, a fresh set is mapped instead, and a
        // TimeResetMerger registered through a MergeListener carries its data into the live set
        // using start_time and that metric's index.
        if (field_index >= 0)
        {
            final MetricSet temp = new MetricSet (other);
            TimeResetMerger action = new TimeResetMerger (other_set, temp, start_time, field_index);
            MergeListener listener = new MergeListener (SaveSchedulingPriority.LIVE_MERGE, action);
            listener.activateListeners();
            other_set = temp;
        }
        other_map.putSet (other.getSetId(), other_set);
        // Composite definitions are paired subset by subset in list order; a size mismatch skips
        // the subsets but keeps the parent mapping already stored.
        if (!(local instanceof CompositeMetricSetDefinition))
            return;
        List<? extends MetricSetDefinition> local_subsets = ((CompositeMetricSetDefinition) local).getSubsets();
        List<? extends MetricSetDefinition> other_subsets = ((CompositeMetricSetDefinition) other).getSubsets();
        if (local_subsets.size() != other_subsets.size())
            return;
        Iterator<? extends MetricSetDefinition> l_iter = local_subsets.iterator();
        Iterator<? extends MetricSetDefinition> o_iter = other_subsets.iterator();
        while (l_iter.hasNext())
            correlate (start_time, l_iter.next(), local_map, o_iter.next(), other_map);
        if (o_iter.hasNext())
            throw new NoSuchElementException ("Different number of elements in correlated sets " + local + ", " + other);
    }
    
    protected void handleSampleCollectionError (Throwable error, LiveMetricService service, long time)
    {
        // The error is stored in the test only when the monitor's reportError returns true.
        if (_monitor.reportError (error))
            EngineError.storeErrorInTest ("sample_failure", _monitor.getConfiguration().getEngineName(), error, service, time, _priority);
    }
    
    protected void pauseForCommunicationReset ()
    {
        // Sleeps ERROR_RETRY_LATENCY; an interrupt only ends the pause early and is logged, and
        // the run loop's next check decides whether collection continues.
        try
        { Thread.sleep (ERROR_RETRY_LATENCY); }
        catch (final InterruptedException it)
        { Debug.log.out ("DataCollector interrupted while pausing between engine communication errors:", it); }
    }
    
    /**
     * A null return is treated as the end of the sample list by processSamples.
     */
    abstract protected List<EngineSampleList> gatherSamplesFromEngine (iPlaybackEngine engine) throws InterruptedException, RemoteException;
    
    @SuppressWarnings ("SleepWhileInLoop")
    protected void runCollectionTask () throws InterruptedException
    {
        // These initial values cover a failure inside getEngine; both are read again just before
        // gathering so an error report carries the time and service current at that point.
        long current_time = System.currentTimeMillis();
        LiveMetricService current_service = _last_test_collection_service;
        try
        {
            iPlaybackEngine engine = _monitor.getEngine();
            current_time = System.currentTimeMillis();
            current_service = _last_test_collection_service;
            processSamples (gatherSamplesFromEngine (engine));
        }
        catch (InterruptedException it)
        { throw it; }
        catch (RuntimeException rt)
        { throw rt; }
        catch (Exception any)
        {
            // Only checked failures such as remote or I/O errors reach here; interrupts and
            // runtime exceptions are rethrown to run, and here the error is reported and followed
            // by a pause before the next attempt.
            handleSampleCollectionError (any, current_service, current_time);
            pauseForCommunicationReset();
        }
    }

    @Override
    public void run ()
    {
        // An interrupt just loops back to the active check, runtime exceptions are logged,
        // ThreadDeath is rethrown, and other Throwables are reported without the pause.
        while (isCurrentlyActiveCollector())
        {
            // Captured before the task runs so that errors thrown out of it are reported against
            // the service that was current when this iteration began.
            final LiveMetricService service = _last_test_collection_service;
            try
            { runCollectionTask(); }
            catch (InterruptedException it)
            { /* continue */ }
            catch (RuntimeException rt)
            { Debug.log.out ("DataCollector - encountered unexpected exception while processing samples from engine " + _monitor.getConfiguration().getEngineName() + ':', rt); }
            catch (ThreadDeath death)
            { throw death; }
            catch (Throwable error)
            { handleSampleCollectionError (error, service, System.currentTimeMillis()); }
        }
    }
    
    protected final EngineMonitor _monitor;
    private volatile Thread _active_thread = null;
    private final ThreadFactory _factory;
    protected final SaveSchedulingPriority _priority;
    
    /**
     * 5 * 1000 milliseconds, a five-second wait after a communication error.
     */
    private static final long ERROR_RETRY_LATENCY = 5 * 1000;
    
    /**
     * The id and map are written only by the collector thread; the service is volatile because
     * subclasses and error reporting read it.
     */
    private UUID _last_test_collection_id = null;
    private MetricSetMap _last_test_collection_map = null;
    protected volatile LiveMetricService _last_test_collection_service = null;
    
    /**
     * Both debug flags are read once, when the class loads, from the named debug properties.
     */
    public static boolean _debug_process_sample_list = DebugProperties.getDebugState ("engines.DataCollector.processSampleList");
    public static boolean _debug_process_samples = DebugProperties.getDebugState ("engines.DataCollector.processSamples");
}
