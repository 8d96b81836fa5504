package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.AllEnginesMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.TestCollectionLiveService;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.GroupParkPoint;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;

/**
 * Maintains connection to the single engine during idle testing and during active testing. Supports real-time metric
 * collection implemented by {@link LiveDataCollector} class.
 */
public final class EngineMonitor implements EngineAccessor {

    private EngineMetricSetDefinition _definitions;

    /**
     * The configuration must be non-null; the playback manager and live collector are taken from
     * it once, so a monitor stays bound to one configuration.
     */
    EngineMonitor(final EngineConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException();
        }
        _configuration = configuration;
        _manager = _configuration.getConfigurationManager().getPlaybackManager();
        _live_collector = new LiveDataCollector(this, _manager._thread_factory);
    }

    /**
     * Returns the engine stub, connecting to the engine when no reference is currently held. The error count is reset
     * on each new connection.
     * 
     * @return the engine stub, or a {@link DeadEngine} stub if this monitor was killed.
     * @throws RemoteException if engine connection fails
     * @throws NotBoundException if engine connection fails
     */
    public synchronized iPlaybackEngine getEngine() throws RemoteException, NotBoundException {
        if (_engine == null) {
            _engine = _configuration.connectToEngine();
            // Error count restarts with each fresh connection, so the logging limit applies per
            // connection rather than per monitor lifetime.
            this._errors = 0;
        }
        return _engine;
    }

    /**
     * Resets reference to playback engine stub if engine exists and its class is different from {@link DeadEngine}.
     * This enables re-establishing connection to the engine agent when engine is restarted.
     */
    synchronized void resetLiveEngineReference() {
        // A DeadEngine reference is kept so a killed monitor never reconnects; only a live stub is
        // dropped to force reconnection on the next getEngine().
        if (!(_engine instanceof DeadEngine)) {
            _engine = null;
        }
    }

    void awaitServiceChange(final GroupParkPoint live_data_sink) {
        _live_collector.prepareForServiceChange(live_data_sink);
    }

    /**
     * Drops the live stub so the next call reconnects. Returns true while the error count is at
     * most 4, telling the caller whether the error may still be logged.
     */
    synchronized boolean reportError(final Throwable error) {
        resetLiveEngineReference();
        return _errors <= ERROR_LOGGING_LIMIT;
    }

    /**
     * Validates engine for ability to accept initial commands.
     */
    public void validateForCommand() throws Exception {
        final iPlaybackEngine engine = getEngine();
        try {
            validateForCommand(engine);
        } catch (RemoteException e) {
            reportError(e);
            // The error is recorded and the stub dropped before rethrowing, so a retry starts with
            // a fresh connection.
            throw e;
        }
    }

    /**
     * Validates engine for ability to accept initial commands (at stage when the direct monitor may not exist yet).
     */
    public static void validateForCommand(final iPlaybackEngine engine)
            throws Exception {
        final EngineStatus status = engine.getStatus();
        if (status != EngineStatus.IDLE) {
            EngineValidationException.fail("notready", new Object[] {status});
        }
    }
    
    /**
     * Validates engine for correct version and necessary idle state. Retrieves and checks iPlaybackEngine
     * version.
     * 
     * @throws Exception if version is incorrect
     */
    public void validateForPlayback() throws Exception {
        try {
            final Version engine_version = SystemProperties.getInstance().getEngineVersion();
            final Version actual_version = loadVersion();
            // The actual version is stored on the configuration before the comparison, so it is
            // recorded even when validation fails.
            _configuration.setVersion(actual_version);
            // A mismatch fails only when the bypass setting is off.
            if (!engine_version.equals(actual_version) && !SystemProperties.getInstance().mayBypassEngineVersionCheck()) {
                EngineValidationException.fail("wrongversion", new String[] {actual_version.toString(), engine_version.toString()});
            }

        } catch (RemoteException e) {
            reportError(e);
            throw e;
        }
        // Version check runs first; the idle-state check follows and reconnects if the version
        // step dropped the stub.
        validateForCommand();
    }

    private Version loadVersion() throws RemoteException, NotBoundException {
        try {
            return new Version(AgentApplication.getVersion(_configuration.getApplicationControl()));
        } catch (NotBoundException x) {
            // An unbound agent yields version 0, which then fails the version comparison unless
            // bypass is allowed.
            return new Version(0);
        }
    }

    EnginePlaybackManager getManager() {
        return _manager;
    }

    /**
     * Returns metric set definition associated with this engine to be used for the purpose of collecting information
     * from this engine.
     */
    public EngineMetricSetDefinition getActiveEngineDefinitions() {
        // Reads under the metric storage modification lock so a caller never sees a definition
        // mid-replacement.
        synchronized (MetricStorageService.getModificationLock()) {
            return _definitions;
        }
    }

    private EngineMetricSetDefinition getEngineDefinition(final LoadtestResultDefinition result_def) {
        final AllEnginesMetricDefinition all_defs = result_def.getEngineDefinition();
        // Each call allocates a new set ID from the result definition and registers the new
        // definition in the all-engines list, so repeated calls add further entries.
        final EngineMetricSetDefinition eng_def = new EngineMetricSetDefinition(result_def.getNextSetID(),
                _configuration.getEngineName());
        EngineMetricAccumulator.initializePreferredDefinitions(eng_def);
        all_defs.addEngineDefinition(eng_def);
        return eng_def;
    }

    /**
     * Creates {@link #getActiveEngineDefinitions()} from the given result definition. Called when engine is activated or
     * when switching to test data.
     * 
     * @param result_def result definition to which engine definition will be added
     * @param configurable flag indicating whether new definition will be used for the configurable live monitor
     */
    void createDefinitions(final LoadtestResultDefinition result_def, final boolean configurable) {
        synchronized (MetricStorageService.getModificationLock()) {
            _definitions = getEngineDefinition(result_def);
            if (!configurable) {
                // Only test (non-configurable) collection copies the summary definitions into the
                // engine definition.
                _definitions.cloneSummaryDefinition(result_def);
            }
            // Collector starts inside the lock, after definitions exist, so it never runs without
            // them.
            _live_collector.start();
        }
    }

    public final EngineConfiguration getConfiguration() {
        return _configuration;
    }

    protected void destroy() {
        synchronized (MetricStorageService.getModificationLock()) {
            final LiveMetricService service = LiveMetricService.getActiveInstance();
            // With no definitions there is nothing to unregister; the collector is still stopped
            // below.
            if (_definitions != null) {
                if (service instanceof ConfigurableLiveService) {
                    destroyDefinitions((ConfigurableLiveService) service);
                } else if (service instanceof TestCollectionLiveService) {
                    ((TestCollectionLiveService) service).applySampleLimitRecursive(_definitions, 0);
                }
            }
            _definitions = null;
            _live_collector.stop();
        }
    }

    private void destroyDefinitions(final ConfigurableLiveService service) {
        service.getTest().getDefinition()
                .getEngineDefinition().removeEngineDefinition(_definitions);
        service.getLiveSetMap().removeSets(_definitions);
    }

    boolean replaceDefinitions(final ConfigurableLiveService service, final EngineMetricSetDefinition old_eng_def,
            final EngineMetricSetDefinition eng_def) {
        synchronized (MetricStorageService
                .getModificationLock()) {
            // Replacing with the current definition is a no-op and reports false.
            if (eng_def == _definitions) {
                return false;
            }
            // Replacement only proceeds when the caller's expected old definition is still current
            // and the collector runs, acting as a compare-and-set under the lock.
            if (old_eng_def != _definitions || !isActive()) {
                return false;
            }
            destroyDefinitions(service);
            _definitions = eng_def;
            final AllEnginesMetricDefinition all_defs =
                    service.getTest().getDefinition().getEngineDefinition();
            // Avoids a duplicate entry when the new definition is already registered.
            if (!all_defs.getEngineList().contains(_definitions)) {
                all_defs.addEngineDefinition(_definitions);
            }
            return true;
        }
    }

    void kill() {
        this.destroy();
        // Destroy runs first so definitions are released and the collector stopped before the stub
        // is replaced by a DeadEngine.
        _engine = new DeadEngine();
    }

    /**
     * Returns true while the live data collector of this engine is running.
     */
    public boolean isActive() {
        return _live_collector.isRunning();
    }
    
    public long getPingNanos() {
        return _actual_ping;
    }

    public long ping() {
        // The first getStatus call warms the connection, so only the second call is timed; e.g.
        // start 1000 and end 1800 give a ping of 800 ns.
        System.nanoTime();
        try {
            final iPlaybackEngine engine = getEngine();
            engine.getStatus();
            final long measure_start = System.nanoTime();
            engine.getStatus();
            final long measure_end = System.nanoTime();
            _actual_ping = measure_end - measure_start;
        } catch (Exception x) {
            // -1 marks a failed ping; it is also the value before any ping.
            _actual_ping = -1;
            reportError(x);
        }
        return _actual_ping;
    }

    private iPlaybackEngine _engine = null;

    private final LiveDataCollector _live_collector;
    private final EngineConfiguration _configuration;
    final EnginePlaybackManager _manager;
    private int _errors = 0;
    private static final int ERROR_LOGGING_LIMIT = 4;
    private volatile long _actual_ping = -1;

}
