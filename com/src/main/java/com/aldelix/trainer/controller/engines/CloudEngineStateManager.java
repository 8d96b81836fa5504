/*
 * Tracks cloud engine configurations per cloud account, polls each account's engines on a single
 * low-priority daemon scheduler thread, and enables engines automatically once they report
 * running. Registering an engine creates the account's group on first use, which opens a
 * connection, and then restarts that group's polling task. State-change events reach the listener
 * installed in the constructor, which reserves an enable slot spaced 15 ms apart and hands the
 * work to EngineEnabler. Every access to the account map is guarded by the configuration manager's
 * monitor, and callers receive copied arrays so they can iterate without holding that lock.
 */
package com.aldelix.trainer.controller.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.ClassSet;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class CloudEngineStateManager {
    
    /**
     * Keyed by account configuration, so lookups depend on its equals and hashCode; guarded by
     * synchronized(_config_manager), not by this object.
     */
    private final Map<CloudAccountConfiguration, EngineGroupManager> _engine_groups = new HashMap<>();
    /**
     * One thread runs group polling, delayed enable hops and discovery retries, so these tasks
     * never run at the same time.
     */
    final ScheduledExecutorService _executor;
    final EngineConfigurationManager _config_manager;
    
    CloudEngineStateManager(EngineConfigurationManager manager) {
        _config_manager = manager;
        
        SimpleThreadFactory factory = new SimpleThreadFactory();
        // Threads join the playback manager's thread group, run one step below normal priority and
        // are daemons, so they do not keep the JVM alive.
        factory.setThreadGroup(_config_manager.getPlaybackManager()._threads);
        factory.setPriority(Thread.NORM_PRIORITY - 1);
        factory.setDaemon(true);
        
        _executor = Executors.newSingleThreadScheduledExecutor(factory);
        // Installed at construction so that configurations added or changed from now on trigger
        // automatic enabling.
        _config_manager.addListener(new EngineStateChangeUpdater());
    }

    /**
     * Returns a copy; an account that has never had an engine registered has no group yet and
     * yields an empty array.
     */
    public CloudEngineConfiguration[] getRegisteredConfigurations(CloudAccountConfiguration configuration) {
        synchronized(_config_manager) {
            EngineGroupManager manager = _engine_groups.get(configuration);
            if(manager != null) {
                return manager.getEnginesSnapshot();
            }
        }
        
        //we're missing the manager so this will still be empty
        return new CloudEngineConfiguration[]{};
    }
    
    public boolean hasRegisteredConfigurations(CloudAccountConfiguration configuration) {
        synchronized(_config_manager) {
            EngineGroupManager manager = _engine_groups.get(configuration);
            if(manager == null) { return false; }
            return !manager._group.getEngines().isEmpty();
        }
    }
    
    /**
     * Adding through the group manager also reschedules polling, so the interval reflects the new
     * engine count.
     */
    void register(CloudEngineConfiguration configuration) {
        getEngineGroup(configuration.getAccount()).addEngine(configuration);
    }
    
    private EngineGroupManager getEngineGroup(CloudAccountConfiguration configuration) {
        synchronized(_config_manager) {
            EngineGroupManager manager = _engine_groups.get(configuration);
            if(manager == null) {
                // The group is created and stored while the lock is held; if creating the
                // connection throws, nothing is stored and the next call tries again.
                manager = new EngineGroupManager(configuration.createConnection().createNewEngineGroup());
                _engine_groups.put(configuration, manager);
            }
            return manager;
        }
    }
    
    /**
     * rescheduleUpdater schedules nothing while a test runs or a group is empty, so such groups
     * start polling only when rescheduled here or on addEngine.
     */
    void resetUpdaterTasks() {
        synchronized(_config_manager) {
            for(EngineGroupManager manager : _engine_groups.values()) {
                manager.rescheduleUpdater();
            }
        }
    }
    
    public CloudEngineStateChangeListener getEngineEventDispatcher() { return _config_manager._activation_listener; }
    public void scheduleEngineTermination(CloudEngineConfiguration configuration) {
        getEngineGroup(configuration.getAccount()).scheduleTermination(configuration);
    }
    
    /**
     * Engines whose termination has started are excluded; snapshots keep the lock held only while
     * copying.
     */
    public int getUnterminatedCloudConfigurationCount() {
        int count = 0;
        EngineGroupManager[] groups = getGroupsSnapshot();
        for(EngineGroupManager manager : groups) {
            CloudEngineConfiguration[] configs = manager.getEnginesSnapshot();
            for(CloudEngineConfiguration config : configs) {
                if(!config.hasTerminationInitiated()) { ++count; }
            }
        }
        
        return count;
    }
    
    private EngineGroupManager[] getGroupsSnapshot() {
        synchronized(_config_manager) {
            EngineGroupManager[] result = new EngineGroupManager[_engine_groups.size()];
            return _engine_groups.values().toArray(result);
        }
    }
    
    /**
     * The default only logs the failure; override it to react in another way.
     */
    public static class TerminationFailureListener {
        protected void instanceTerminationFailed(CloudAccountConfiguration configuration, Exception e) {
            CloudAccounts.log.out("Unable to terminate cloud instances to cloud account: " + configuration, e);
        }
    }
    
    /**
     * Each group is terminated on its own, so a failure in one account is passed to the listener
     * and the remaining groups are still processed.
     */
    public void terminateActiveCloudInstances(TerminationFailureListener listener) {
        CloudAccounts.log.out("Termination of active cloud instances requested.");
        EngineGroupManager[] groups = getGroupsSnapshot();
        for(EngineGroupManager manager : groups) {
            try { manager._group.terminateAllEngines(_config_manager._activation_listener); }
            catch(Exception e) { listener.instanceTerminationFailed(manager._group.getAccount(), e); }
        }
    }
    
    private class EngineGroupManager {
        final CloudEngineGroup<?> _group;
        EngineGroupManager(CloudEngineGroup<?> group) { _group = group; }
        
        private Future<?> _update_task = null;
        public void rescheduleUpdater() {
            // cancel(true) interrupts a poll that is in progress before the replacement is
            // scheduled.
            if(_update_task != null) { _update_task.cancel(true); }
            int engine_count = _group.getEngines().size();
            // No task during a load test or for an empty group; the field is set to null so the
            // next reschedule has nothing to cancel.
            if(!_config_manager.getPlaybackManager().isTesting() && engine_count > 0) {
                int update_interval_ms = Utils.bind(4000, 30 * engine_count, 60000);
                // First poll after 1 s; with a fixed delay, the wait is counted from the end of
                // each poll, so slow polls never overlap.
                _update_task = _executor.scheduleWithFixedDelay(new EngineGroupUpdateTask(_group), 1000, update_interval_ms, TimeUnit.MILLISECONDS);
            } else { _update_task = null; }
        }
        
        public void addEngine(CloudEngineConfiguration configuration) {
            _group.addEngine(configuration);
            rescheduleUpdater();
        }
        
        public void scheduleTermination(CloudEngineConfiguration configuration) { _group.scheduleTermination(configuration); }
        /**
         * Copies the group's engine collection so callers can iterate it outside the lock.
         */
        public CloudEngineConfiguration[] getEnginesSnapshot() {
           Collection<? extends CloudEngineConfiguration> engines = _group.getEngines();
           return engines.toArray(new CloudEngineConfiguration[engines.size()]);
        }
    }
    
    /**
     * Catches every exception, because a periodic task that throws gets no further runs; only the
     * first of a series of failures is logged.
     */
    private class EngineGroupUpdateTask implements Runnable {
        private final CloudEngineGroup<?> _group;
        EngineGroupUpdateTask(CloudEngineGroup<?> group) { _group = group; }
        
        @Override
        public void run() {
            try {
                _group.updateEngineStates(_config_manager._activation_listener);
                _log_exceptions = true;
            } catch(Exception e) {
                if(_log_exceptions) {
                    Debug.log.out("EngineGroupUpdateTask - failed to update engines", e);
                    _log_exceptions = false;
                }
            }
        }
        /**
         * Reset to true by each successful poll, so logging resumes after the next failure that
         * follows a success.
         */
        private boolean _log_exceptions = true;
    }
    
    private class EngineStateChangeUpdater extends EngineActivationListenerAdapter {
        EngineStateChangeUpdater() {}
        
        @Override
        public void engineConfigurationAdded(EngineConfiguration configuration) {
            if(!(configuration instanceof CloudEngineConfiguration)) { return; }
            CloudEngineConfiguration cloud_config = (CloudEngineConfiguration)configuration;
            // Marked pending before the running check, so an engine that is not yet running stays
            // flagged until a later state change enables it.
            cloud_config.setAutomaticConnectionPending(true);
            if(cloud_config.isRunning()) { enableEngine(cloud_config); }
        }

        @Override
        public void engineConfigurationStateChanged(CloudEngineConfiguration configuration) {
            // A running engine set to auto-enable is enabled; an engine that has finished running
            // but is still enabled is disabled through the engine task executor.
            if(configuration.isRunning() && configuration.shouldAutomaticallyEnable() && !configuration.isEnabled()) { enableEngine(configuration); }
            else if(configuration.isFinishedRunning() && configuration.isEnabled()) { _config_manager.submitEngineTask(new EngineDisabler(configuration, true)); }
        }
        
        private void enableEngine(CloudEngineConfiguration configuration) {
            // Load tests suppress automatic enabling entirely; the engine is only logged and left
            // alone.
            if(_config_manager.getPlaybackManager().isTesting()) {
                Debug.log.out("CloudEngineStateManager$EngineStateChangeUpdater - ready to enable engine, but load test running. Will ignore: " + configuration);
                return;
            }
            
            //we're inserting into a queue of sorts here, limit this to a specific rate
            long last_start_time_ns, next_start_time_ns, delay_ns;
            // Compare-and-set loop that reserves a start slot 15 ms after the last one. Example:
            // with the slot at 100 ms and now at 90 ms, delay is 10 ms and the next slot becomes
            // 115 ms; with now at 120 ms, delay is negative, the engine starts now and the next
            // slot is 135 ms. A concurrent caller that loses the race recomputes, so each gets its
            // own slot.
            do {
                last_start_time_ns = _next_engine_enable_timer.get();
                long now_ns = System.nanoTime();
                delay_ns = last_start_time_ns - now_ns;
                //the engine can start whenever we were already done starting previous engine
                if(delay_ns <= 0) { next_start_time_ns = now_ns + _engine_enable_delay_ns; }
                //the engine can start whenever the previous engine is done starting
                else { next_start_time_ns = last_start_time_ns + _engine_enable_delay_ns; }
            } while(!_next_engine_enable_timer.compareAndSet(last_start_time_ns, next_start_time_ns));
            
            // The retry deadline is measured from this moment, not from when the delayed start
            // actually runs.
            EngineEnabler enabler = new EngineEnabler(configuration, _enable_retry_duration);
            if(delay_ns <= 0) { enabler.scheduleNow(); }
            else { enabler.schedule(delay_ns, TimeUnit.NANOSECONDS); }
        }
        
        /**
         * Starts at construction time, so the first engine enabled can start immediately.
         */
        private final AtomicLong _next_engine_enable_timer = new AtomicLong(System.nanoTime());
        private final long _engine_enable_delay_ns = TimeUnit.NANOSECONDS.convert(15, TimeUnit.MILLISECONDS);
        private final Duration _enable_retry_duration = SystemProperties.getInstance().getCloudEngineAutoEnableRetryTimeout();
    }

    
    /**
     * Delayed starts only wait on the scheduler thread and then resubmit through scheduleNow, so
     * the enable work itself runs on the configuration manager's engine task executor; each
     * scheduling step records its future on the configuration.
     */
    class EngineEnabler implements Runnable {
        final CloudEngineConfiguration _configuration;
        private final long _stop_time;
        EngineEnabler(CloudEngineConfiguration configuration, Duration duration) {
            _configuration = configuration;
            // Deadline fixed once; every retry of this enabler checks against the same stop time.
            _stop_time = System.nanoTime() + duration.getValue(TimeUnit.NANOSECONDS);
        }
        
        public Future<?> schedule(long delay, TimeUnit unit) {
            ScheduledFuture<?> future = _executor.schedule(new Runnable() {
                public void run() { scheduleNow(); }
            }, delay, unit);
            _configuration.setPendingEnableTask(future);
            return future;
        }
        
        public Future<?> scheduleNow() {
            ListenableFuture<?> future = _config_manager.submitEngineTask(this);
            _configuration.setPendingEnableTask(future);
            return future;
        }
        
        @Override
        public void run() {
            Future<?> future = null;
            
            try {
                // The configuration may have been removed while the task waited in the queue.
                if(!_config_manager.contains(_configuration)) { return; }
                
                //don't enable engines during a load test
                if(_config_manager.getPlaybackManager().isTesting()) { return; }
                
                _configuration.enable();
                
                iPlaybackEngine engine = _configuration.getMonitor().getEngine();
                engine.setIdleTermination(true, SystemProperties.getInstance().getIdleEngineTerminationDuration());
                CloudAccounts.log.out("idle termination period on engine " + _configuration.getEngineName() + " set to " + SystemProperties.getInstance().getIdleEngineTerminationDuration());
                if(SystemProperties.getInstance().getCloudEngineCapacityOverride() > 0) {
                    engine.setMaximumCapacity(SystemProperties.getInstance().getCloudEngineCapacityOverride());
                    CloudAccounts.log.out("engine capacity on engine " + _configuration.getEngineName() + " set to " + SystemProperties.getInstance().getCloudEngineCapacityOverride());
                }
            } catch(Exception e) {
                if(canRetryConnection(e)) {
                    if(DEBUG_PROGRESS) { Debug.log.out("CloudEngineStateManager$EngineEnabler: retrying enable due to exception", e); }
                    // Retries 10 seconds later; the non-null future makes the finally block keep
                    // the pending flag set.
                    future = schedule(ENABLE_RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                    return;
                }
                
                //if the engine was unregistered while we were working on it, ignore any activation errors
                if(!_config_manager.contains(_configuration)) { return; }
                
                _config_manager._activation_listener.engineAutoActivationFailed(_configuration, e);
            } finally {
                // After success or a final failure the future is null, which clears the pending
                // task and flag; after a retry both point to the newly scheduled attempt.
                _configuration.setPendingEnableTask(future);
                _configuration.setAutomaticConnectionPending(future != null);
            }
        }

        private boolean canRetryConnection(Exception e) {
            // Subtracting nanoTime values keeps the deadline test correct even if the counter
            // wraps; retrying also requires a listed exception type and an engine that is still
            // running.
            return  _stop_time - System.nanoTime() > 0 &&
                    RETRYABLE_EXCEPTIONS.isInstanceOfAny(e) &&
                     _configuration.isRunning();
        }
    }
    
    public static boolean DEBUG_PROGRESS = DebugProperties.getDebugState("CloudEngineStateManager.progress");
    
    static final int ENABLE_RETRY_DELAY_SECONDS = 10;
    static final int MAX_ENABLE_ATTEMPTS = 8;
    
    /**
     * Exception types treated as passing connection failures that are worth another enable
     * attempt.
     */
    static final ClassSet<Exception> RETRYABLE_EXCEPTIONS = new ClassSet<>();
    static {
        RETRYABLE_EXCEPTIONS.add(RemoteException.class);
        RETRYABLE_EXCEPTIONS.add(NotBoundException.class);
    }

    
    /**
     * Callers can schedule work on the shared thread but cannot cast the result back to
     * reconfigure the executor.
     */
    public ScheduledExecutorService getCloudEngineTaskSchedulingService() {
        return Executors.unconfigurableScheduledExecutorService(_executor);
    }

    /**
     * Reads the stored account configurations and submits discovery for each; the returned futures
     * reflect only the first attempt.
     */
    public Collection<Future<?>> connectToActiveInstances() {
        Collection<Future<?>> futures = new ArrayList<>();
        Collection<CloudAccountConfiguration> accounts = CloudAccountConfiguration.readConfigurations();
        for(CloudAccountConfiguration account : accounts) {
            final EngineGroupManager groupManager = getEngineGroup(account);
            Future<?> future = _config_manager.submitEngineTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        groupManager._group.discoverActiveEngines(_config_manager);
                    } catch(Exception e) {
                        Debug.log.out("CloudEngineStateManager - error querying instances, will retry", e);
                        // On failure the same runnable is rescheduled on the scheduler thread
                        // every minute until it succeeds, and these later attempts are not tracked
                        // by the returned futures.
                        _executor.schedule(this, 1, TimeUnit.MINUTES);
                    }
                }
            });
            futures.add(future);
        }
        
        return futures;
    }

    /**
     * shutdownNow interrupts running tasks and drops pending polls, delayed enables and discovery
     * retries.
     */
    void shutdown() { _executor.shutdownNow(); }
}
