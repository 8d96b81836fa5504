/*
 * Tracks the engines activated for playback, seals that list while a test runs, and rebuilds each
 * engine's metric definitions when switching between test collection and configurable live data.
 * Engines are added by activate and removed by deactivate, kill or removeInactiveMonitors.
 * prepareForTest installs a test's definitions and live service, then stores the test manager,
 * which is what makes isTesting true until deactivateTestManager clears it. Where both locks are
 * taken, this object's lock is acquired before the MetricStorageService modification lock.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.MergeListener;
import com.dalvinia.datamodel.metrics.merging.MergerHandler;
import com.dalvinia.datamodel.metrics.merging.MetricSetMerger;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicReference;

public final class EnginePlaybackManager {

    final EngineConfigurationManager _config_manager;

    /**
     * Threads from this factory are normal-priority daemons in the playback group; EngineMonitor
     * hands the factory to its LiveDataCollector.
     */
    EnginePlaybackManager(final EngineConfigurationManager config_manager) {
        _dead_engines.setMaxPriority(Thread.MIN_PRIORITY);
        _config_manager = config_manager;
        _thread_factory = new SimpleThreadFactory();
        _thread_factory.setThreadGroup(_threads);
        _thread_factory.setPriority(Thread.NORM_PRIORITY);
        _thread_factory.setDaemon(Boolean.TRUE);
    }

    private void verifyNotTesting() {
        if (isTesting()) {
            throw new IllegalStateException("Engine list is sealed");
        }
    }

    /**
     * Testing state is defined only by a non-null test manager, not by any flag on the monitors.
     */
    public boolean isTesting() {
        return _test_manager.get() != null;
    }
    
    public int getActivatedEngineCount() {
        return _engine_monitors.size();
    }

    /**
     * The first check avoids building a monitor at all during a test; the second, under the lock,
     * catches a test that started in between and tears down the provider that createAndSetMonitor
     * set up.
     */
    void activate(final EngineConfiguration configuration) throws Exception {
        verifyNotTesting();
        final EngineMonitor monitor = configuration.createAndSetMonitor();
        if (monitor == null) {
            throw new NullPointerException();
        }
        synchronized (this) {
            try {
                verifyNotTesting();
            } catch (IllegalStateException x) {
                configuration.destroyProvider();
                throw x;
            }
            _engine_monitors.add(monitor);
            synchronized (MetricStorageService.getModificationLock()) {
                final LiveMetricService active = LiveMetricService.getActiveInstance();
                // A configurable service skips cloning the summary definition; createDefinitions
                // also starts the monitor's live collector.
                monitor.createDefinitions(active.getTest().getDefinition(), active instanceof ConfigurableLiveService);
                active.getLiveSetMap().prepareSets(monitor.getActiveEngineDefinitions());
            }
            getListener().engineActivationStateChanged(configuration);
        }
    }

    synchronized boolean requestDefinitionReplacement(final EngineMonitor monitor,
            final LiveMetricService service,
            final EngineMetricSetDefinition old_eng_def, final EngineMetricSetDefinition eng_def) {
        // Replacement is refused during a test or for a non-configurable service, and in that case
        // the listener is not notified.
        if (isTesting() || (!(service instanceof ConfigurableLiveService))) {
            return false;
        }
        final ConfigurableLiveService cservice = (ConfigurableLiveService) service;
        boolean replaced = false;
        synchronized (MetricStorageService.getModificationLock()) {
            replaced = monitor.replaceDefinitions(cservice, old_eng_def, eng_def);
            if (replaced) {
                cservice.getLiveSetMap().prepareSets(eng_def);
            }
        }
        // The listener is notified even when replaceDefinitions returned false, for example
        // because the monitor is inactive or old_eng_def no longer matches.
        getListener().engineActivationStateChanged(monitor.getConfiguration());
        return replaced;
    }

    void deactivate(final EngineConfiguration configuration) {
        synchronized (this) {
            // Throws IllegalStateException during a test, before anything is removed or destroyed.
            verifyNotTesting();
            _engine_monitors.remove(configuration._monitor);
            configuration.destroyProvider();
            getListener().engineActivationStateChanged(configuration);
        }
    }

    /**
     * Monitors whose live collector has stopped, such as killed ones, are dropped so they do not
     * receive new definitions in setActiveTest.
     */
    private synchronized void removeInactiveMonitors() {
        for (final Iterator<EngineMonitor> it = _engine_monitors.iterator(); it.hasNext();) {
            if (!it.next().isActive()) {
                it.remove();
            }
        }
    }

    /**
     * Engines are prepared outside any lock; the test manager is stored last, so isTesting turns
     * true only after test definitions, sets and the collection service are in place.
     */
    public EngineTestManager prepareForTest(final LoadtestResult result) throws Exception {
        if (result == null) {
            throw new IllegalArgumentException();
        }
        final EngineTestManager manager = new EngineTestManager(this, result.getName());
        manager.prepareEngines();
        synchronized (this) {
            synchronized (MetricStorageService.getModificationLock()) {
                setActiveTest(result, false);
                new TestCollectionLiveService(result).activate();
            }
            _test_manager.set(manager);
        }
        noticeTestingStateChanged();
        return manager;
    }

    public void switchToConfigurableData() {
        setActiveTest(ConfigurableLiveService.activateInstance().getTest(), true);
    }

    /**
     * Any earlier merge listeners are deactivated first; new mergers are registered only for test
     * data, never for configurable data.
     */
    private synchronized void setActiveTest(final LoadtestResult result, final boolean configurable) {
        synchronized (MetricStorageService.getModificationLock()) {
            if (_mergers != null) {
                _mergers.deactivateListeners();
                _mergers = null;
            }
            removeInactiveMonitors();
            for (final EngineMonitor monitor : _engine_monitors) {
                monitor.createDefinitions(result.getDefinition(),
                        configurable);
            }
            // Sets are prepared from the full result definition after each monitor has added its
            // own engine definition to it.
            result.getMetricSetMap().prepareSets(result.getDefinition());
            if (!configurable) {
                _mergers = MergeListener.registerListeners(SaveSchedulingPriority.DEEP_MERGE,
                        MetricSetMerger.createMergers(result.getDefinition(), result.getMetricSetMap()));
            }
        }
    }

    public List<EngineMonitor> getEngineList() {
        return Collections.unmodifiableList(_engine_monitors);
    }

    /**
     * Every mutation of the list happens while holding this lock, so the size used for the array
     * cannot change while it is filled; nextIndex supplies the array slot before next advances.
     */
    public synchronized EngineConfiguration[] getActiveConfigurations() {
        final EngineConfiguration[] configs = new EngineConfiguration[_engine_monitors.size()];
        for (final ListIterator<EngineMonitor> it = _engine_monitors.listIterator(); it.hasNext();) {
            configs[it.nextIndex()] = it.next().getConfiguration();
        }
        return configs;
    }

    EngineActivationListener getListener() {
        return _config_manager._activation_listener;
    }

    /**
     * Only the manager currently installed can clear the state; a call with a stale manager
     * changes nothing and sends no notification.
     */
    void deactivateTestManager(final EngineTestManager manager) {
        if (_test_manager.compareAndSet(manager, null)) {
            noticeTestingStateChanged();
        }
    }

    /**
     * Called whenever a test starts or stops.
     */
    private void noticeTestingStateChanged() {
        _config_manager._cloud_engine_manager.resetUpdaterTasks();
    }

    public EngineTestManager getTestManager() {
        return _test_manager.get();
    }

    public synchronized boolean hasMonitors() {
        return !_engine_monitors.isEmpty();
    }

    public synchronized int getNumberOfMonitors() {
        return _engine_monitors.size();
    }

    /**
     * During a test the failed monitor stays in the list but is killed and scheduled for a runaway
     * stop; outside a test it is just removed. The error is stored in the test after the lock is
     * released.
     */
    public void kill(final EngineMonitor monitor, final Exception x, final String test_name, final String stop_reason, final long maxlatency) {
        Debug.log.out("EngineIterator.kill()", x);
        synchronized (this) {
            monitor.reportError(x);
            final EngineConfiguration configuration = monitor.getConfiguration();
            // Captured before monitor.kill, because kill calls destroy, which sets the monitor's
            // definitions to null.
            final EngineMetricSetDefinition killed_definitions = monitor.getActiveEngineDefinitions();
            if (isTesting()) {
                if (!_engine_monitors.contains(monitor)) {
                    Debug.log.out("EnginePlaybackManager.kill - asked to kill unmanaged or previously killed engine: "
                            + configuration.getEngineName());
                }
                monitor.kill();
                RunawayEngineStopper.scheduleStop(configuration, stop_reason, this);
            } else {
                _engine_monitors.remove(monitor);
            }
            configuration.destroyProvider();
            final EngineActivationListener listener = getListener();
            listener.engineActivationStateChanged(configuration);
            listener.engineForcablyDisabled(configuration, killed_definitions, x);
        }
        EngineError.storeErrorInTest(test_name,
                monitor.getConfiguration().getEngineName(), x, null, maxlatency,
                SaveSchedulingPriority.DEEP_SAVE);
    }

    /**
     * The dead-engine group is a child of this group; the constructor caps its threads at minimum
     * priority.
     */
    final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Engine Playback Threads");
    final ThreadGroup _dead_engines = new ThreadGroup(_threads, "Terminated Engine Stoppers");
    final SimpleThreadFactory _thread_factory;

    /**
     * Individual calls such as size are guarded by the list's own lock; compound updates rely on
     * this manager's lock instead.
     */
    private final List<EngineMonitor> _engine_monitors = Collections.synchronizedList(new ArrayList<EngineMonitor>());
    private final AtomicReference<EngineTestManager> _test_manager = new AtomicReference<EngineTestManager>();
    private MergerHandler _mergers = null;
}
