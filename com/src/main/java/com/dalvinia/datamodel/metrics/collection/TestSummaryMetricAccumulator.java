package com.dalvinia.datamodel.metrics.collection;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.TransactionTerminationState;
import com.dalvinia.trainer.playback.UrlState;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Responsible for Tracking Test Summary Metrics coming from VU engines
 */
public class TestSummaryMetricAccumulator implements MetricAccumulator {

    /**
     *
     * @param config_data config
     * @param context playback context
     */
    public TestSummaryMetricAccumulator(VUConfigurationData config_data, ReplayContext context) {
        _config_data = config_data;
        _set_def = config_data.getTestDescription().getTestDefinitions();

        LoadProfile profile = config_data.getLoadProfile();
        _max_errors_to_record = profile.getMaxRecordedErrors();
        _max_error_pages_to_record = profile.getMaxRecordedErrorPages();
        _context = context;

        // Every slot starts at -1 so that metrics not found in the set definition, and slots never
        // assigned, read as absent; setOptionalMetric is given these indices as they stand.
        for (int ii = 0; ii < _metric_index.length; ++ii) {
            _metric_index[ii] = -1;
        }

        // index all of the summary metrics now for speed
        _metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        _metric_index[PredefinedMetricDefinition.TYPE_HITS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.HITS);
        _metric_index[PredefinedMetricDefinition.TYPE_HITS_SEC] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        _metric_index[PredefinedMetricDefinition.TYPE_TOTAL_USERS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        _metric_index[PredefinedMetricDefinition.TYPE_INCOMING_BANDWIDTH] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_OUT);
        _metric_index[PredefinedMetricDefinition.TYPE_OUTGOING_BANDWIDTH] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.BANDWIDTH_IN);
        _metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_RX_PERSEC);
        _metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.BROWSER_ENGINE_BYTES_TX_PERSEC);
        _metric_index[PredefinedMetricDefinition.TYPE_CASES_PER_MIN] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CASES_PER_MIN);
        _metric_index[PredefinedMetricDefinition.TYPE_PAGES_PER_SEC] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGES_PER_SEC);
        _metric_index[PredefinedMetricDefinition.TYPE_TOTAL_PAGES_FAILED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);
        _metric_index[PredefinedMetricDefinition.TYPE_ERROR_LIST] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.ERROR_LIST);
        _metric_index[PredefinedMetricDefinition.TYPE_PAGE_DURATION_DETAIL] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.PAGE_DURATION_DETAIL);

        _metric_index[PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.TRANSACTIONS_ABANDONED);

        _metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.CAN_ATTEMPTS);
        _metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] = _set_def.findDefinitionIndex(PredefinedMetricDefinition.AVG_CAN_DUR);

        // instantiate calculators
        _average_page_wait_calc = new AverageWaitTimeCalculator(_set_def,
                PredefinedMetricDefinition.PAGE_AVERAGE_WAIT_TIME,
                PredefinedMetricDefinition.BUSY_PAGE_USERS);
        _page_duration_calc = LongSampleCalculator.createCalculator(_set_def,
                PredefinedMetricDefinition.MIN_PAGE_DUR,
                PredefinedMetricDefinition.AVG_PAGE_DUR,
                PredefinedMetricDefinition.MAX_PAGE_DUR,
                PredefinedMetricDefinition.PAGE_DURATION_STANDARD_DEVIATION);
        _page_success_fail_calc = new SuccessFailCompletionCalculator(_set_def,
                PredefinedMetricDefinition.PAGES_COMPLETED,
                null,
                PredefinedMetricDefinition.PAGES_SUCCEEDED,
                PredefinedMetricDefinition.PAGES_FAILED,
                PredefinedMetricDefinition.TOTAL_PAGES_FAILED,
                PredefinedMetricDefinition.PAGE_FAILURE_RATE);

        // The CAN duration calculator exists only when the set defines AVG_CAN_DUR, so every later
        // use of _can_duration_calc has to check for null.
        if (_metric_index[PredefinedMetricDefinition.TYPE_AVG_CAN_DUR] >= 0) {
            _can_duration_calc = new MinAveMaxCalculator(_set_def, null, null, PredefinedMetricDefinition.AVG_CAN_DUR,
                    null, null);
        } else {
            _can_duration_calc = null;
        }
    }

    /**
     * Set The Optional System Monitor
     * @param monitor system monitor
     */
    public void setPerformanceMonitor(SystemPerformanceMonitor monitor) {
        _monitor = monitor;
    }

    /**
     * Increment _users and pass to child
     */
    public synchronized void userStarted() {
        ++_users;
        if (_child != null) {
            _child.userStarted();
        }
    }

    /**
     * Decrement user count
     */
    public synchronized void userStopped() {
        // Clamped at zero so a stop without a matching start cannot drive the live user count
        // negative.
        if (_users > 0) {
            --_users;
        }
        if (_child != null) {
            _child.userStopped();
        }
    }

    /**
     * Increment hits and CAN stats
     * @param url_state url state holder
     * @param state termination state
     */
    public synchronized void finishTransaction(UrlState url_state, TransactionTerminationState state) {
        ++_hits;
        ++_total_hits; // Lifetime total hits

        // Abandoned transactions still count as hits, but they never count as CAN attempts or
        // durations.
        if (state != TransactionTerminationState.ABANDONED) {
            if (url_state.isCANTransactionExecuted()) {
                ++_can_attempts;
                // A CAN duration is recorded only for complete hits, so an attempt can be counted
                // without adding a duration.
                if (url_state.isCompleteHit() && _can_duration_calc != null) {
                    _can_duration_calc.record(url_state.getCANDuration());
                }
            }
        }

        if (_child != null) {
            _child.finishTransaction(url_state, state);
        }
    }

    /**
     * Increment Abandoned Transactions
     */
    public synchronized void abandonedTransaction() {
        ++_abandoned_transactions;
        if (_child != null) {
            _child.abandonedTransaction();
        }
    }

    /**
     * Update page calculations
     * @param start_time start of operation
     * @param end_time end of operation
     * @param success true if successful
     * @param complete completed
     */
    public synchronized void finishPage(long start_time, long end_time, boolean success, boolean complete) {
        _average_page_wait_calc.resourceFinishedAt(start_time, end_time);

        _page_success_fail_calc.record(complete, success);
        // Incomplete pages still feed the wait-time and success/fail counts, but only completed
        // pages reach the duration statistics.
        if (complete) {
            _page_duration_calc.recordDurationMs(start_time, end_time);
        }

        if (_child != null) {
            _child.finishPage(start_time, end_time, success, complete);
        }
    }

    /**
     * Start Page operation
     * @param start_time start time
     */
    public synchronized void startPage(long start_time) {
        _average_page_wait_calc.resourceStartedAt(start_time);

        if (_child != null) {
            _child.startPage(start_time);
        }
    }

    /**
     * Finish Test Case
     */
    public synchronized void finishTestcase () {

        ++_testcases;
        if (_child != null) {
            _child.finishTestcase();
        }
    }

    /**
     * Increment Error Count, then pass down to child.
     * @param error error object
     */
    public synchronized void recordError(Error error) {
        ++_error_count;
        // Only a PlaybackError that carries detailed page information counts toward the error-page
        // limit.
        if (error instanceof PlaybackError && ((PlaybackError)error).hasDetailedPageInformation())
        {
            ++_error_page_count;
        }

        if (_child != null) {
            _child.recordError(error);
        }

        // Without a replay context the limits are never enforced, but the counts above and the
        // child still see the error.
        if (_context == null)
        {
            return;
        }

        // The error is kept for the next sample only while the context allows saving, so once the
        // cap is reached later errors are counted but not attached.
        if (_context.isErrorSavingEnabled()) {
            addErrorObject(error);
        }

        // The page count is compared with '>' but the error count with '>=', so one extra error
        // page gets past the page check. For example, with a page limit of 2, the third error page
        // turns page saving off and clears that error's page details.
        if (_error_page_count > _max_error_pages_to_record)
        {
            _context.setErrorPageSavingEnabled(false);
            if(error instanceof PlaybackError)
            {
                ((PlaybackError) error).clearDetailedPageInformation();
            }
        }

        // Checked after the error has been added, so a limit of 50 keeps 50 errors and then turns
        // saving off for later ones.
        if (_error_count >= _max_errors_to_record)
        {
            _context.setErrorSavingEnabled(false);
        }
    }//recordError

    /**
     * Add error object to stack
     * @param error error object
     */
    private void addErrorObject(Error error) {
        // The child is given the same error object, so both lists refer to one instance.
        _errors.add(error);
        if (_child != null) {
            _child.addErrorObject(error);
        }
    }



    /**
     * Record step completion
     * @param error optional error object
     */
    public synchronized void recordStepCompletion(Error error) {
        if (error != null) {
            recordError(error);
        }
        // Each step completion counts as a completed page and succeeds only when no error is
        // passed in.
        recordStepOutcome(error == null);
    }

    /**
     * Record a completed step in this accumulator and its children
     * @param success true if the step had no error
     */
    private synchronized void recordStepOutcome(boolean success) {
        _page_success_fail_calc.record(true, success);
        if (_child != null) {
            _child.recordStepOutcome(success);
        }
    }

    /**
     * Create Sample with summary data
     * @return sample
     */
    @Override
    public synchronized SampleIdWrapper extractSample(long end_time) {
        // The interval is floored at 1 ms so the rate divisions below never divide by zero. The
        // first call measures from time 0, because _last_sample_time starts at 0.
        double seconds = Math.max((end_time - _last_sample_time) / 1000.0, .001);

        ISample sample = new Sample(_set_def.getNumberDefinitions());
        sample.setMetric(_metric_index[PredefinedMetricDefinition.TYPE_ELAPSED_TIME], end_time); //Timestamp

        // The total is lifetime and is never reset here, unlike _hits, which is cleared just
        // below.
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_HITS], _total_hits); //Total hits

        // NOTE: The format of this metric looks confusing but it is actually correct
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_HITS_SEC], (float)(_hits / seconds)); //Hits/sec
        _hits=0;

        // Current user count, not an accumulation
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_TOTAL_USERS], _users); //Total users

        // The list is handed to the sample and a new one started, so the sample owns the old list
        // and later errors cannot change it.
        if (_errors.size() > 0) {
            sample.setMetric (_metric_index[PredefinedMetricDefinition.TYPE_ERROR_LIST], _errors); // Attach error information
            _errors = new ArrayList<Error>(50);
        }

        // getAndSet(0) reads and clears the byte counters in one step, since the bandwidth
        // listener updates them outside this lock. For example, 5,000 bytes over 2.0 s is stored
        // as 2500.
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_INCOMING_BANDWIDTH], Math.round(_bytes_received.getAndSet(0) / seconds)); //Bandwidth Out (bytes)
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_OUTGOING_BANDWIDTH], Math.round(_bytes_written.getAndSet(0) / seconds)); //Bandwidth In (bytes)
        if (_monitor != null) {
            try {
                // lookupLastValue returns -1 when no counter value is available, so this can store
                // a negative rate. A monitor failure skips both bandwidth metrics but does not
                // fail the sample.
                sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC], Math.round(lookupLastValue(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC) / seconds));
                sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC], Math.round(lookupLastValue(PredefinedCounterDescriptor.NET_BYTES_TX_PERSEC) / seconds));
            }
            catch (PerformanceMonitorException exc) {
                Debug.log.out ("TestSummaryMetricAccumulator.extractSample() - unable to monitor bandwidth", exc);
            }
        }

        // For example, 3 test cases over 30 s give 60 * 3 / 30 = 6.0 cases per minute.
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CASES_PER_MIN], (float)(60.0 * _testcases / seconds)); //Cases/min
        _testcases = 0;

        // This has to be read before the success/fail calculator is reset further down, or it
        // would always be zero.
        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_PAGES_PER_SEC], (float)(_page_success_fail_calc.getCompletions() / seconds)); //Pages/sec

        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_TRANSACTIONS_ABANDONED], _abandoned_transactions);  // Aborted Transactions
        _abandoned_transactions = 0;

        // Examine recent page request/response information
        _page_duration_calc.extractAndReset(sample);
        _page_success_fail_calc.extractAndReset(sample);
        // The wait-time calculator is only extracted, not reset, because pages in progress must
        // carry over into the next interval.
        _average_page_wait_calc.extract(sample);

        sample.setOptionalMetric(_metric_index[PredefinedMetricDefinition.TYPE_CAN_ATTEMPTS], _can_attempts);
        _can_attempts = 0;

        if (_can_duration_calc != null) {
            _can_duration_calc.extractAndReset(sample);
        }

        // Updated last so the next sample's rates use the interval that ends here.
        _last_sample_time = end_time;
        return new SampleIdWrapper(sample, _set_def.getSetId());
    }//End extractSample

    /**
     * Retrieve the Last Value From Counter
     * @param counter counter descriptor
     * @return value of counter
     * @throws PerformanceMonitorException
     */
    protected int lookupLastValue(CounterDescriptor counter) throws PerformanceMonitorException {

        // The result is -1 when there is no monitor or the counter has no value yet. Larger values
        // are cut by intValue().
        Number monitor_value = null;
        if (_monitor != null) {
           // monitor failures are propagated to the registrants of a counter
            // but this data is polled at an indeterrminate time so no one is around to be notified of poll failures.
            monitor_value = _monitor.getLastValueFromCounter(counter);

            // tell the system monitor to re-acquire any counters in a failed state
            // so that counters that may have transient failures ( i.e. not installed until some time int he future)
            // will be detected when the become ready.
            // this is a suggestion -- it will only be invoked if a counter is in a failed state, otherwise
            // this call is harmless
            _monitor.requestCounterUpdateIn(ISystemPerformanceMonitor.SUGGESTED_POST_READ_REFRESH_LATENCY);
        }

        int monitor_value_int = -1;
        if (monitor_value != null) {
            monitor_value_int = monitor_value.intValue();
        }

        return monitor_value_int;
    }

    /**
     * Retrieve VU configuration data
     * @return VU configuration data
     */
    public VUConfigurationData getConfiguration() {
        return _config_data;
    }

    /**
     * Return number of users value
     * @return value
     */
    public int getUsers() {
        return _users;
    }


    /**
     * {@inheritDoc}
     */
    public MetricAccumulator getChild()
    {
        return _child;
    }

    /**
     * Assign child to this object
     * @param  child child implementation of this class
     */
    public synchronized void setChild(MetricAccumulator child)
    {
        // Clearing the child also detaches the bandwidth listener's forwarding.
        if (child == null)
        {
            _child = null;
            _bandwidth.setChild (null);
        }
        else
        {
            if (!(child instanceof TestSummaryMetricAccumulator))
            {
                throw new IllegalArgumentException ("child must be instanceof TestSummaryMetricAccumulator, not a " + child.getClass().getName());
            }

            // Lifetime totals, the live user count, the error count and in-progress calculator
            // state are copied so the new child starts where this one is. Per-interval counters
            // are not copied, so the child's first sample covers only events after it was
            // attached.
            _child = (TestSummaryMetricAccumulator)child;
            // these values persist so map them to the new child
            _child._total_hits = _total_hits;
            _child._users = _users;
            _child._error_count = _error_count;
            _child._average_page_wait_calc.copyStateFrom(_average_page_wait_calc);
            _child._page_success_fail_calc.copyStateFrom(_page_success_fail_calc);

            _bandwidth.setChild(_child.getBandwidthListener());
            _child._test_start_time = _test_start_time; // set the test start time for the child
        }
    }//setChild

    public void setTestStartTime (long test_start_time)
    {
        _test_start_time = test_start_time;
    }

    /**
     * Create an empty sample
     * @param result loadtest result
     * @return empty sample
     */
    public static ISample createEmptySample(LoadtestResult result)
    {
        // Builds a throwaway accumulator with a fresh context and samples it at the test start
        // time. Nothing has been recorded, so the sample holds only the timestamp and zero or
        // default values.
        VUConfigurationData config_data = new VUConfigurationData(result);
        ReplayContext context = new ReplayContext();
        TestSummaryMetricAccumulator metric_accum = new TestSummaryMetricAccumulator(config_data, context);
        return metric_accum.extractSample(result.getStartTime()).getSample();
    }

    /**
     * retrieve the bandwidth listener
     * @return bandwidth listener
     */
    public BandwidthListener getBandwidthListener()
    {
        return _bandwidth;
    }

    /**
     * Both counters restart at zero, but this does not turn saving back on in the replay context.
     */
    public void resetErrorLimiter(int max_error_pages, int max_errors)
    {
        _max_errors_to_record = max_errors;
        _max_error_pages_to_record = max_error_pages;

        _error_count = 0;
        _error_page_count = 0;

        if (_child != null) {
            _child.resetErrorLimiter(max_error_pages, max_errors);
        }
    }


    private int _hits = 0;
    private int _total_hits = 0;
    private int _abandoned_transactions = 0;
    private int _users = 0;
    private final AtomicLong _bytes_received = new AtomicLong(0);
    private final AtomicLong _bytes_written = new AtomicLong(0);
    private int _testcases = 0;
    private ArrayList<Error> _errors = new ArrayList<Error>(50);
    private int _error_count = 0;
    private int _error_page_count = 0;

    private int _can_attempts = 0;

    private long _test_start_time = 0;
    private TestSummaryMetricAccumulator _child = null;

    private final AverageWaitTimeCalculator _average_page_wait_calc;
    private final LongSampleCalculator _page_duration_calc;
    private final SuccessFailCompletionCalculator _page_success_fail_calc;
    private final MinAveMaxCalculator  _can_duration_calc;

    private final VUConfigurationData _config_data;
    private final MetricSetDefinition _set_def;
    /**
     * Indexed by metric id: a slot holds the position of that metric in _set_def, or -1 when the
     * metric is absent. There are 156 slots, so ids used here must stay below 156.
     */
    private int[] _metric_index = new int[156]; // collapses dimension by metric id
    private int _max_errors_to_record;
    private int _max_error_pages_to_record;
    private ReplayContext _context;

    /**
     * Built in a field initializer after the counters it shares, so the listener and extractSample
     * work on the same two AtomicLongs.
     */
    private final BandwidthListener _bandwidth = new BandwidthListener(_bytes_received, _bytes_written);
    private long _last_sample_time = 0;
    private SystemPerformanceMonitor _monitor = null;
}//TestSummaryMetricAccumulator
