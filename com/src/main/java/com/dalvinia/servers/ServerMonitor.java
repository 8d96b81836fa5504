package com.dalvinia.servers;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.loadtest.ServerMetricDefinition;
import com.dalvinia.datamodel.metrics.operation.LiveMetricService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.datamodel.metrics.operation.SampleSaveEvent;
import com.dalvinia.datamodel.metrics.operation.SaveSchedulingPriority;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.windows.PdhException;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for individual server monitors created by a given server
 * configuration
 */

public abstract class ServerMonitor
{
    private ServerMetricDefinition _metric_definitions;

    /**
     * The monitor manager is captured once; later changes to the configuration's manager do not
     * affect this monitor.
     */
    protected ServerMonitor(ServerMonitorConfiguration config)
    {
        if (config == null)
            throw (new IllegalArgumentException());

        _configuration = config;
        _manager = config.getManager().getMonitorManager();
    }

    /**
     * @return Host name, if any, that should be identified with measurement
     *         sets created by this monitor
     */

    protected String getHostName()
    {
        return (_configuration.getHost());
    }

    /**
     * Creates an empty sample definition object and corresponding set for
     * holding monitor data. Invoke only while holding the model modification
     * lock.
     */

    private void createMetricDefinitions(int set_id, LiveMetricService service)
    {
        assert Thread.holdsLock(getModelModificationLock());

        // A fresh empty definition restarts sample numbering at 0, so samples from an earlier
        // definition are rejected.
        _expected_sample_id.set(0);

        createMetricDefinitions(service, Collections.<MetricDefinition> emptyList(), set_id, getHostName());
    }

    /**
     * @return Current sample definition, if any, for this monitor. Use only
     *         while holding model lock.
     */

    public ServerMetricDefinition getCurrentDefinitions()
    {
        return (_metric_definitions);
    }

    /**
     * @return Lock that synchronizes modification of public model data
     * 
     */

    public final Object getModelModificationLock()
    {
        return (_manager.getModelModificationLock());
    }

    /**
     * Updates the metric definitions so that we can start collecting samples
     * based on what the user wants
     */
    protected abstract void updateMetricDefinitions(LiveMetricService service);

    /**
     * Disables this monitor, removing its metric definitions and sets from the
     * active service.
     * 
     * @return Always -1
     */

    protected int disable()
    {
        int result;
        
        result = -1;

        synchronized (getModelModificationLock())
        {
            // Already disabled monitors return without touching the service.
            if (_metric_definitions == null)
                return (result);

            LiveMetricService service;

            service = _manager.getActiveService();

            // Sets are cleared before the definition is removed from the server list, while
            // _metric_definitions is still available for its set id.
            configureMetricSets(service, false);

            service.getTest().getDefinition().getServerDefinition().
                getServerMetricDefinitions().remove(_metric_definitions);

            _metric_definitions = null;
            
            return (result);
        }
    }

    /**
     * Method called by manager used while starting a test to inform the monitor
     * that it should prepare for a test run
     */

    protected void prepareForTest(ServerTestManager test_manager)
    {
        _errors_encountered = 0;
    }

    /**
     * Pause the sample collection for the monitor. Pause may take effect
     * asynchronously at some point, eventually invoking the sample latch method
     * on the controller object.
     * 
     * @param controller
     *            Latch controller to be invoked at time sample collection is
     *            actually paused
     */

    protected abstract void pauseSampleCollection(
            MonitorPauseController controller);

    /**
     * Resume the sample collection for the monitor
     */

    protected abstract void resumeSampleCollection();

    /**
     * Start the actual test
     */

    protected abstract void startTest();

    /**
     * Stop execution of monitor
     */

    protected abstract void stopTest();

    /**
     * Save a final sample after test execution completes
     */

    protected abstract void saveLastSample(Long timestamp);

    /**
     * Method called by manager to initialize data for sample collection when a
     * test is initialized or the monitor is enabled for live operation. Must be
     * invoked while holding the model modification lock.
     */

    protected final void initializeTestCollection(int set_id, LiveMetricService service,
            ServerTestManager test_manager)
    {
        assert (Thread.holdsLock(getModelModificationLock()));

        MonitorPauseController pause_controller;

        pause_controller = null;

        // The empty definition must exist before updateMetricDefinitions, which returns false
        // while _metric_definitions is null.
        createMetricDefinitions(set_id, service);

        if (test_manager != null)
        {
            prepareForTest(test_manager);

            pause_controller = test_manager.getPauseController();
        }

        updateMetricDefinitions(service);

        // During a test, collection starts paused and the test manager's controller resumes it;
        // otherwise collection starts at once.
        if (pause_controller != null)
            pauseSampleCollection(pause_controller);
        else
            resumeSampleCollection();

    }

    /**
     * @return true iff the last loaded metric definition list is the current
     *         one
     */

    public boolean isReadyToStartTest()
    {
        boolean result;

        synchronized (getModelModificationLock())
        {
            // Not ready until the remote list has been loaded into the current definition object;
            // a newly created empty definition resets readiness.
            result = ((_last_loaded_definitions != null) && (_last_loaded_definitions == _metric_definitions));
        }

        return (result);
    }

    /**
     * Base support for receiving an incoming data sample
     * 
     * @return true iff the sample was accepted
     */

    protected boolean receivedSample(ISample sample, int sample_id)
    {
        // Cleared outside the lock; _last_error is volatile so readers outside the lock see it.
        _last_error = null;

        boolean accepted;

        synchronized (getModelModificationLock())
        {
            // Samples whose id does not match the expected id, or that arrive after disable, are
            // dropped.
            accepted = ((sample_id == getExpectedSampleId()) && (sample != null)
                        && (_metric_definitions != null));

            if (accepted == true)
            {
                SampleSaveEvent save_event;

                save_event = new SampleSaveEvent(SaveSchedulingPriority.LIVE_SAVE,
                                sample, _manager.getActiveService().getLiveSetMap().getSet(
                                _metric_definitions.getSetId()));

                MetricStorageService.schedule(save_event);

                // Any accepted sample restarts error logging for this monitor.
                _errors_encountered = 0;
            }
        }

        if (DEBUG_COLLECT_SAMPLE)
        {
            String string;

            string = (accepted == true) ? "added" : "rejected";

            Debug.log.out("ServerMonitor(" + getHostName() + "): " + string
                    + " sample " + sample);
        }

        return (accepted);
    }

    /**
     * Method called when a new list of desired definitions is loaded
     * 
     * @return true iff list appears to have been updated based on the actual
     *         parameter
     * 
     * @param service -
     *            Service currently being monitored
     * @param list -
     *            list of collected metric definitions from the remote host
     * @param sample_id -
     *            sample id expected from now on
     */

    protected boolean updateMetricDefinitions(LiveMetricService service, List<MetricDefinition> list, int sample_id)
    {
        synchronized (getModelModificationLock())
        {
            if (_metric_definitions == null)
                return (false);

            // The expected id is updated even when the list is unchanged, so the caller's
            // numbering always wins.
            _expected_sample_id.set(sample_id);

            if (_metric_definitions.getDefinitionList().equals(list))
            {
                // An identical list keeps the existing definition and sets, so no definition
                // change event is fired.
                _last_loaded_definitions = _metric_definitions;

                return (false);
            }

            createMetricDefinitions(service, list, _metric_definitions.getSetId(),
                                    _metric_definitions.getName());

            _last_loaded_definitions = _metric_definitions;
        }

        if (DEBUG_UPDATE_LIST)
            Debug.log.out("ServerMonitor(" + getHostName()
                    + "): updated definition list - " + list);

        return (true);
    }

    /**
     * Creates the metric definitions, replacing this object's definitions in
     * the service's server definition list
     * 
     */

    private void createMetricDefinitions(LiveMetricService service, List<MetricDefinition> list,
                int set_id, String name)
    {
        List<ServerMetricDefinition> saved_list;
        int set_index;

        saved_list = service.getTest().getDefinition().getServerDefinition().getServerMetricDefinitions();

        // The old definition's position is kept so the replacement takes its slot in the saved
        // list; -1 means it was never added.
        set_index = saved_list.indexOf(_metric_definitions);

        _metric_definitions = new ServerMetricDefinition(set_id, name, _configuration.getServerMonitorType());

        for (MetricDefinition definition : list)
        {
            _metric_definitions.addDefinition(definition);
        }

        if (set_index >= 0)
        {
            saved_list.set(set_index, _metric_definitions);
        }
        else
        {
            saved_list.add(_metric_definitions);
        }

        configureMetricSets(service, true);

        // Listeners are called while the model modification lock is held.
        _manager._event_listener.sampleDefinitionChangeReceived(this);
    }

    /**
     * Atomically sets the expected sample id, so it can be invoked without
     * interlock
     * 
     * @return true iff current id when method was invoked was as expected
     */

    protected final boolean elapsedTimeBaseReset(int expected_sample_id,
            int new_sample_id)
    {
        // Compare-and-set lets a time base reset happen without the lock and fail if a definition
        // update changed the id first.
        return (_expected_sample_id.compareAndSet(expected_sample_id,
                new_sample_id));
    }

    /**
     * Adds the definition map of this monitor to the service's sample sets
     * 
     * @param apply
     *            If true a new set is added; if false, the set is cleared.
     */

    private void configureMetricSets(LiveMetricService service, boolean apply)
    {
        MetricSetMap metric_map;
        MetricSetMap live_map;

        metric_map = service.getTest().getMetricSetMap();

        applyMetricSet(metric_map, apply);

        live_map = service.getLiveSetMap();

        // When the test map and the live map are the same object the set is applied once.
        if (live_map != metric_map)
            applyMetricSet(live_map, apply);
    }

    private void applyMetricSet(MetricSetMap map, boolean apply)
    {
        MetricSet set;

        set = null;

        if (apply == true)
        {
            set = new MetricSet(_metric_definitions);
        }

        // A null set under the set id clears that set in the map.
        map.putSet(_metric_definitions.getSetId(), set);
    }

    /**
     * @return The sample id that is expected for succesful metric collection
     */

    protected final int getExpectedSampleId()
    {
        return (_expected_sample_id.get());
    }

    /**
     * Internal method called to set the last error string
     */

    protected void setLastError(String error)
    {
        _last_error = error;

        if (DEBUG_COLLECT_SAMPLE)
        {
            Debug.log.out("ServerMonitor(" + getHostName()
                    + "): sample collection failed- " + error);
        }
    }

    /** Exception overload */

    protected void setLastError(Throwable exception)
    {
        String message;

        // A remote wrapper around a PerformanceMonitorException is unwrapped so the monitor's own
        // message is shown.
        if ((exception instanceof RemoteException)
                && (exception.getCause() instanceof PerformanceMonitorException))
            exception = exception.getCause();

        message = (exception instanceof PdhException) ? ((PdhException) exception)
                .getDisplayMessage()
                : exception.getLocalizedMessage();

        setLastError(ERROR_PREFIX + ": " + message);
    }

    /**
     * This method is normally called to handle an exception while collecting
     * counters
     * 
     * @param exception -
     *            The exception caught, if any, either from the remote call or
     *            processing its returned results
     * @return true iff the error was logged
     */

    protected boolean handleError(Exception exception)
    {
        boolean result;

        setLastError(exception);

        synchronized (getModelModificationLock())
        {

            // Only the first MAX_CONSECUTIVE_ERRORS_LOGGED (2) errors in a row are logged; the
            // count keeps rising so the suppression notice prints once, on the second.
            result = (_errors_encountered < MAX_CONSECUTIVE_ERRORS_LOGGED);

            if (result == true)
            {
                if (DEBUG_EXCEPTIONS_VERBOSE == true)
                    Debug.log.out("ServerMonitor: unable to monitor sample for " + getHostName(),
                                    exception);
                else
                    Debug.log.out("ServerMonitor: unable to monitor sample for "
                                + getHostName() + " - "
                                + exception.getLocalizedMessage());
            }

            _errors_encountered++;

            if (_errors_encountered == MAX_CONSECUTIVE_ERRORS_LOGGED)
                Debug.log.out("ServerMonitor: supressing further errors for " + getHostName());
        }

        return (result);
    }

    /**
     * @return Last error filed, if any, for this monitor
     * 
     * Note that this can be called outside the lock
     */

    public String getLastError()
    {
        return (_last_error);
    }

    /**
     * @return This monitor's configuration object
     */

    public ServerMonitorConfiguration getConfiguration()
    {
        return (_configuration);
    }
    
    public final ServerMonitorType getServerMonitorType()
    {
        return(_configuration.getServerMonitorType());
    }

    /**
     * Metric definitions current at the last update call, if any
     */

    private ServerMetricDefinition _last_loaded_definitions = null;

    private volatile String _last_error = null;

    /**
     * Monitor configuration used to create this object
     */

    final ServerMonitorConfiguration _configuration;

    /**
     * Monitor manager object for the service this monitor collects data for
     */

    protected final ServerMonitorManager _manager;

    /**
     * SampleID expected from next call
     */

    private final AtomicInteger _expected_sample_id = new AtomicInteger();

    /**
     * Incremented by handleError; cleared when a sample is accepted or a test
     * is prepared. Protected by the model modification lock.
     */

    private int _errors_encountered = 0;

    /**
     * Text identifying an error that was trapped by handleError
     */

    protected static final String ERROR_PREFIX = TextFactory.getText("ServerMonitor.error_prefix");

    /**
     * Specifies how many consecutive errors on a particular monitor (without at
     * least a single successful collection) we should log.
     */

    static final int MAX_CONSECUTIVE_ERRORS_LOGGED = 2;

    /**
     * Special set id used to indicate that no set id was specified
     */

    static final int SET_ID_UNSPECIFIED = -1;

    /**
     * Logs each received sample and sample collection errors
     */

    public static boolean DEBUG_COLLECT_SAMPLE =
        DebugProperties.getDebugState("ServerMonitor.collectSample");

    /**
     * Logs updates of metric definitions
     */

    public static boolean DEBUG_UPDATE_LIST =
        DebugProperties.getDebugState("ServerMonitor.updateDefinitionList");

    /**
     * Logs the full exception of collection errors instead of only the message
     */

    public static boolean DEBUG_EXCEPTIONS_VERBOSE =
        DebugProperties.getDebugState("ServerMonitor.verboseExceptions");
}
