/*
 * Tracks one virtual user's replay of an HTTP testcase and turns listener callbacks into metrics
 * for a VUMetricsAccumulator: page, loop and per-transaction times, byte counts, success flags and
 * errors. Callers move through pages with nextPage or gotoPage. Before a transaction's events
 * arrive, they call assignHandler, which tags the connection handler with a HandlerId; every later
 * per-transaction callback reads that id back to find its UrlState slot and metric set.
 * Transaction bytes roll up into the page total, and page bytes roll up into the loop total.
 * Errors not flagged warning-only mark both the page and the loop as failed.
 */
package com.dalvinia.trainer.playback;

import com.aldelix.model.CompositeTools;
import com.aldelix.net.WebPage;
import com.aldelix.param.OutOfDataError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.VUOutOfDataError;
import com.aldelix.trainer.model.tcloops.LoopExitCondition;
import com.aldelix.trainer.model.tcloops.LoopForTestDurationCondition;
import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.NumberUtil;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.ClientConnectionAbandonedError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.io.IOChannelHandler;
import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.SoftwareError;
import com.dalvinia.util.Utils;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.util.concurrent.TimeUnit;

public final class BCState implements VUEventListener {
    /**
     * Derives the loop window from the testcase's restart and run-to overrides, each passed
     * through Utils.bind with 0 and the last page index. With neither override, the loop runs
     * under LoopForTestDurationCondition.
     */
    public BCState(ProfileEntryMetricSetDefinition set_def, ReplayContext replay_context, VUMetricsAccumulator accumulator) {
        _set_def = set_def;
        _replay_context = replay_context;
        _testcase = (HTTPTestCase)set_def.getProfileEntry().getITestcase();
        _accumulator = accumulator;

        // One UrlState per slot counted by CompositeTools.getMaximumChildCount; the same slots are
        // reset and reused for every page rather than reallocated.
        _url_status = new UrlState[CompositeTools.getMaximumChildCount(_testcase, 1, false)];
        for(int i = 0 ; i < _url_status.length ; i++) {
            _url_status[i] = new UrlState();
        }
        // reset() walks the slots through resetUrls, so it has to come after the array is filled.
        reset();
        _looping_configured = _testcase.isOverrideRestartPage() || _testcase.isOverrideRuntoPage();
        int first_loop_page_index = 0;
        // For an empty testcase size-1 is -1, so max keeps the last index at 0; a size of 5 gives
        // 4.
        int last_loop_page_index = Math.max(0, _testcase.getCompositeSize() - 1);
        if (_testcase.isOverrideRestartPage()) {
            first_loop_page_index = Utils.bind(0, _testcase.getRestartPageIndex(), last_loop_page_index);
        }
        if (_testcase.isOverrideRuntoPage()) {
            last_loop_page_index = Utils.bind(0, _testcase.getRuntoPageIndex(), last_loop_page_index);
        }
        _first_loop_page_index = first_loop_page_index;
        _last_loop_page_index = last_loop_page_index;
        // Even with overrides, the testcase's own condition could be the duration singleton, and
        // hasSelfTerminatingLoopConfigured would then still report false.
        if (_looping_configured) {
            _loop_exit_condition = _testcase.getLoopExitCondition();
        } else {
            _loop_exit_condition = LoopForTestDurationCondition.INSTANCE;
        }
    }

    /**
     * Goes back to page 0 with no BC running; the ended-iteration count is left alone here and is
     * cleared by bcStarted instead.
     */
    public void reset() {
        _bc_in_progress = false;
        resetLoopFromPage(0);
    }

    /**
     * Prepares a fresh loop pass from the given page: loop timing and bytes cleared, BC success
     * back to true, and no page counted as ended (-1). loopStarted does not clear _loop_bytes or
     * _bc_success, so without this call they carry over from the previous pass.
     */
    public void resetLoopFromPage(int index) {
        _loop_in_progress = false;
        _loop_start_time = UNRECORDED;
        _loop_bytes = 0;

        _bc_success = true;
        _current_page = index;
        _last_ended_page = -1;
        resetPage();

    }

    /**
     * Clears only the current page's timing, bytes and success flag plus every URL slot;
     * _current_page and _last_ended_page keep their values.
     */
    public void resetPage() { // no notification for other participants
        _current_page_start_time = UNRECORDED;
        _current_page_bytes = 0;
        _page_success = true;
        resetUrls();
    }

    /**
     * Setting _last_ended_page to the page before makes isPageEnded false again for this page; on
     * page 0 it becomes -1.
     */
    public void restartPage() {
        resetPage();
        _last_ended_page = _current_page - 1;
    }

    public void resetUrls() {
        for (int i = 0, len = _url_status.length; i < len; i++) {
            _url_status[i].reset();
        }
    }

    // return null if at the end of the testcase
    public WebPage nextPage() {
        // Advances through gotoPage, which also resets page state, only when a following page
        // exists; at the end _current_page stays where it was.
        if (_current_page + 1 < _testcase.getCompositeSize()) {
            gotoPage(_current_page + 1);
            return (WebPage)_testcase.childAt(_current_page);
        }
        return null;
    }

    /**
     * Ignores its argument and uses _current_page, so gotoPage or nextPage must already have set
     * the index. resetPage runs first so slot state and bytes from an earlier attempt are not
     * counted.
     */
    @Override
    public void pageStarted(Object page) {
        resetPage();
        _current_page_start_time = System.nanoTime();
        int set_id = _set_def.getPageToMetricSetIdMap()[_current_page];
        _accumulator.startPage(set_id, _current_page_start_time);
    }

    /**
     * Reports the page under both the testcase set id and the page's own set id. Page bytes join
     * _loop_bytes only while a loop is in progress, so a page ended outside loopStarted/loopEnded
     * is left out of the loop total.
     */
    @Override
    public void pageEnded(Object page, boolean completed) {
        _last_ended_page = _current_page;
        long page_end_time = System.nanoTime();
        // Dividing nanoseconds by 1,000,000 logs milliseconds, e.g. 2,500,000,000 ns logs as 2500.
        if (_debug_progress) { Debug.log.out("BCState.pageEnded() - completed page# " + _current_page + ", duration = " + ((page_end_time - _current_page_start_time)/1000000L));    }
        int metric_set_id = _set_def.getSetId();
        int page_metric_set_id = _set_def.getPageToMetricSetIdMap()[_current_page];
        _accumulator.finishPage(metric_set_id, page_metric_set_id, _current_page_start_time, page_end_time, _current_page_bytes, _page_success, completed);
        if (isBcLoopInProgress()) {
            _loop_bytes += _current_page_bytes;
        }
    }

    /**
     * UNRECORDED here means neither pageStarted nor requestStarted's fallback has run since the
     * last resetPage.
     */
    public boolean isPageStarted() {
        return _current_page_start_time != UNRECORDED;
    }

    /**
     * Checks only the slots for the current page's children, last to first; a page with no
     * children counts as complete. A slot cleared by markCompleted(i, false) reads as incomplete.
     */
    public boolean isPageComplete() {
        for(int i = _testcase.childAt(_current_page).getCompositeSize() - 1 ; i >= 0 ; i--) {
            if (! isUrlComplete(i)) { return false; }
        }
        return true;
    }

    public int lastEndedPage() {
        return _last_ended_page;
    }

    /**
     * Turns false once the index moves on, or once restartPage or resetLoopFromPage rewrites
     * _last_ended_page.
     */
    public boolean isPageEnded() {
        return _last_ended_page == _current_page;
    }

    /**
     * Uses >= so that in an empty testcase, where size-1 is -1, page 0 counts as the last.
     */
    public boolean isLastPage() {
        return _current_page >= _testcase.getCompositeSize() - 1;
    }

    /**
     * The iteration count that canEnterBcLoop passes to the exit condition starts over at zero for
     * each BC run.
     */
    @Override
    public void bcStarted() {
        _loop_iterations_ended = 0;
        _bc_in_progress = true;
    }

    @Override
    public void bcEnded(boolean completed) {
        _bc_in_progress = false;
    }

    /**
     * The stamped start time is used later by loopEnded and dumpState, and it opens the testcase
     * metric under the set id.
     */
    @Override
    public void loopStarted() {
        _loop_start_time = System.nanoTime();
        _loop_in_progress = true;
        _accumulator.startTestcase(_set_def.getSetId(), _loop_start_time);
    }

    /**
     * Reports the pass with the bytes and success accumulated since the last resetLoopFromPage,
     * and counts the iteration for the exit condition.
     */
    @Override
    public void loopEnded(boolean completed) {
        long loop_end_time = System.nanoTime();
        _loop_in_progress = false;
        _loop_iterations_ended++;
        _accumulator.finishTestcase(_set_def.getSetId(), _loop_start_time, loop_end_time, _loop_bytes, _bc_success, completed);
        if (completed && _debug_progress) {
            Debug.log.out("BCState.finishBC() - completed BC, duration = " + ((loop_end_time - _loop_start_time) / 1000000L));
        }
    }

    public boolean isBcInProgress() { return _bc_in_progress; }
    public boolean isBcLoopInProgress() { return _loop_in_progress; }

    /**
     * When the exit condition runs out of data, the OutOfDataError is recorded as a
     * VUOutOfDataError tagged with the current page's metric set, and the answer is no rather than
     * an exception.
     */
    public boolean canEnterBcLoop(UserState user_state) {
        try {
            return _loop_exit_condition.shouldEnterLoop(user_state, _loop_iterations_ended);
        } catch (OutOfDataError e) {
            int set_id = _set_def.getPageToMetricSetIdMap()[getCurrentPageIndex()];
            long time = _accumulator.getElapsedTime();
            VUOutOfDataError error = new VUOutOfDataError(
                    time,
                    TextFactory.getText("BCState.err_loop", new Object[]{ExceptionUtils.getMessageForUser(e)}),
                    e,
                    set_id
                    );
            _accumulator.recordError(error);
            return false;
        }
    }

    /**
     * Inclusive at both ends: with a window of 1..3, pages 1, 2 and 3 are inside and pages 0 and 4
     * are not.
     */
    public boolean isPageWithinBcLoop() {
        return
            _first_loop_page_index <= _current_page &&
            _current_page <= _last_loop_page_index;
    }

    public int getCurrentPageIndex() {
        return _current_page;
    }

    public boolean isLoopingConfigured() { return _looping_configured; }
    /**
     * Compared by identity with the singleton, so any other condition instance counts as
     * self-terminating.
     */
    public boolean hasSelfTerminatingLoopConfigured() {
        return _loop_exit_condition != LoopForTestDurationCondition.INSTANCE;
    }

    public int getFirstPageInLoopIndex() { return _first_loop_page_index; }
    public int getLastPageInLoopIndex() { return _last_loop_page_index; }

    /**
     * Sets the index without a bounds check and clears page state; _last_ended_page is untouched,
     * so isPageEnded becomes false when the index changes.
     */
    public void gotoPage(int page_num) {
        _current_page = page_num;
        resetPage();
        if (_debug_progress) { Debug.log.out("BCState.gotoPage() - advanced to page " + _current_page);   }
    }

    @Override
    public void started() {}

    @Override
    public void paused() {}

    @Override
    public void stop() {}

    @Override
    public void thinking(boolean thinking) {}


    /**
     * A slot reads as started once it has a handler, once UrlState says so, or once it is
     * complete, so a finished slot whose handler was cleared still counts.
     */
    public boolean isUrlStarted(int index) {
        UrlState url_status = _url_status[index];
        return url_status._handler != null || url_status.isStarted() || url_status._completed;
    }

    public boolean isUrlComplete(int index) {
        return _url_status[index]._completed;
    }

    public int getCompletedUrlCount() {
        int result = 0;
        for (int i = 0; i < _url_status.length; i++) {
            if (isUrlComplete(i)) { result++; }
        }
        return result;
    }

    /**
     * Writes success straight into _completed, so passing false un-completes the slot; an
     * out-of-range index is logged instead of thrown.
     */
    public void markCompleted(int index, boolean success) {
        try {
            _url_status[index]._completed = success;
        } catch (ArrayIndexOutOfBoundsException e) {
            Debug.log.out("BCState.markCompleted() - trying to complete an illegal index: " + index);
        }
    }

    /**
     * Relies on the HandlerId that assignHandler put on the handler; the handler must be a
     * ServerConnectionHandler.
     */
    public UrlState getUrlState(ChannelConnectionHandler handler) {
        HandlerId id = (HandlerId)((ServerConnectionHandler)handler).getId();
        int txn_index = id._url_id;
        return _url_status[txn_index];
    }

    public HTTPTestCase getTestCase() { return _testcase; }
    
    @Override
    public void errorRecorded(Error error) {}

    /**
     * Builds a report only when some slot still holds a handler or is incomplete, and returns null
     * otherwise. The message and the current thread's stack trace are written once, at the first
     * such slot. With detailed diagnostics off, one notice line is written and the scan stops at
     * that first match.
     */
    public String diagnoseActiveUrls(String message, int indent_level) {
        StringWriter accumulator = null;
        PrintWriter out = null;
        for (int i = 0; i < _url_status.length; i++) {
            UrlState url_status = _url_status[i];
            if (url_status._handler != null || url_status.isIncomplete()) {
                if (accumulator == null) {
                    accumulator = new StringWriter(512);
                    out = new PrintWriter(accumulator);
                    out.println(message);
                    StackTraceElement[] stack_trace = Thread.currentThread().getStackTrace();
                    ThreadUtils.printStackTrace(stack_trace, indent_level, out);
                }
                if (VirtualUser._debug_detail_diagnostics) {
                    url_status.dumpState(out, indent_level);
                } else {
                    BaseLogger.tabOut(indent_level + 1, out);
                    out.println("Detailed diagnostics disabled");
                    break;
                }
            }
        }
        String result = null;
        if (accumulator != null) {
            // Closing the PrintWriter flushes its text into the StringWriter before it is read.
            out.close();
            result = accumulator.toString();
        }
        return result;
    }

    /**
     * Binds slot i to a transaction and handler and tags the handler with a HandlerId for the
     * current page and slot i; later per-transaction callbacks read that id, so this must come
     * before the handler's events. The assertion rejects putting a different transaction into an
     * occupied slot, while reassigning the same one passes.
     */
    public void assignHandler(int i, HttpTransaction txn, ServerConnectionHandler handler) {
        UrlState url_status = _url_status[i];
        assert url_status._txn == null || url_status._txn == txn : "Attempted to assign "+ debugForm(txn) + " over " + debugForm(url_status._txn) + ":\n" + url_status.dumpState(2);
        url_status._handler = handler;
        url_status._txn = txn;
        handler.setId(new HandlerId(_current_page, i));
    }

    /**
     * Renders a transaction for the assertion message: its request line plus identity hash in hex,
     * the transaction itself when it has no request, and null for null.
     */
    private static Object debugForm(HttpTransaction txn) {
        if (txn == null ) { return null; }
        HttpRequest request = txn.getRequest();
        if (request == null) {
            return txn;
        } else {
            return request.getRequestLine() + " [0x" + Integer.toHexString(System.identityHashCode(txn)) + ']';
        }
    }

    @Override
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
        HandlerId id = (HandlerId)((ServerConnectionHandler)handler).getId();
        int txn_index = id._url_id;
        if (_debug_progress) { Debug.log.out("BCState.requestStarted() - starting txn# " + txn_index + " with handler " + handler.toString());    }
        // A request arriving before pageStarted stamps the page start itself, so the page duration
        // still has a base.
        if (_current_page_start_time == UNRECORDED) {
            Debug.log.out("BCState.requestStarted before pageStarted - bad?");
            _current_page_start_time = System.nanoTime();
        }
        notifyUrlStarted((ServerConnectionHandler)handler);
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler handler) {}

    @Override
    public void connectionClosed(ChannelConnectionHandler handler, Error error) {}

    /**
     * Connection setup counts as the transaction start, so whichever of this and requestStarted
     * comes first stamps the time.
     */
    @Override
    public void connectionInitiated(ChannelConnectionHandler handler) {
        notifyUrlStarted((ServerConnectionHandler)handler);
    }

    /**
     * Only the first call per slot records the start and opens the transaction metric; later calls
     * return early until the slot is reset.
     */
    private void notifyUrlStarted(ServerConnectionHandler handler) {
        HandlerId id = (HandlerId)handler.getId();
        UrlState url_status = _url_status[id._url_id];
        if (url_status._start_time != UNRECORDED) {
            return;
        }
        url_status._start_time = System.nanoTime();
        _accumulator.startTransaction(getMetricSetId(id), url_status._start_time);
    }

    /**
     * Indexes the map by the page saved in the HandlerId, not _current_page, so the metric set
     * stays correct after the index moves on.
     */
    private int getMetricSetId(HandlerId id) {
        return _set_def.getPageTransactionToMetricSetIdMap()[id._page_id][id._url_id];
    }

    @Override
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
        HandlerId id = (HandlerId)((ServerConnectionHandler)handler).getId();
        int txn_index = id._url_id;
        if (_debug_progress) { Debug.log.out("BCState.requestCompleted() - finished request for txn# " + txn_index + " with handler " + handler.toString()); }
        // Keeps the first request completion time, except that once _can_last_update_time has been
        // set each completion overwrites it.
        if (_url_status[txn_index]._req_completion_time == UNRECORDED || _url_status[txn_index]._can_last_update_time != UNRECORDED) {
            _url_status[txn_index]._req_completion_time = System.nanoTime();
        }
    }

    @Override
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
        int txn_index = ((HandlerId)((ServerConnectionHandler)handler).getId())._url_id;
        // Each call overwrites the first-byte time; the debug line's time to first byte is this
        // minus the slot start, in nanoseconds.
        _url_status[txn_index]._first_byte_time = System.nanoTime();
        if (_debug_progress) { Debug.log.out("BCState.responseStarted() - got first byte for txn# " + txn_index + ", handler=" + handler.toString() + ", ttfb = " + (_url_status[txn_index]._first_byte_time - _url_status[txn_index]._start_time));     }
    }

    /**
     * Only fills the slot's completion time, completed flag and bytes; the metric itself is
     * reported by completeTransaction.
     */
    @Override
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
        recordTransactionDuration((ServerConnectionHandler)handler, true);
    }

    @Override
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
        HandlerId id = (HandlerId)((ServerConnectionHandler)handler).getId();
        int txn_index = id._url_id;
        _url_status[txn_index].transactionRestartedForCAN();
    }

    /**
     * Reports the transaction from its slot and status, adds its bytes to the page total and frees
     * the handler. The bytes are filled by recordTransactionDuration, so responseCompleted should
     * have run first.
     */
    public void completeTransaction(HttpTransaction txn, ServerConnectionHandler handler, TransactionTerminationState status) {
        HandlerId id = (HandlerId)handler.getId();
        UrlState url_status = _url_status[id._url_id];
        _accumulator.finishTransaction(getMetricSetId(id), url_status, status);
        _current_page_bytes += url_status._bytes;
        url_status._handler = null;
        if (_debug_progress) {
            int txn_index = id._url_id;
            Debug.log.out("BCState.responseCompleted() - completed txn# " + txn_index + ", handler=" + handler.toString() + ", duration = " + _url_status[txn_index].getResponseDurationMs()); 
        }
    }

    // Returns the transaction index for the handler, regardless of its state.
    public int lookupTransactionIndex(ServerConnectionHandler handler) {
        return ((HandlerId)handler.getId())._url_id;
    }

    /**
     * Bytes are read plus written, e.g. 1,200 read and 300 written give 1,500.
     */
    private void recordTransactionDuration(ServerConnectionHandler handler, boolean completed) {
        HandlerId id = (HandlerId)handler.getId();
        int txn_index = id._url_id;
        UrlState url_status = _url_status[txn_index];
        url_status._completion_time = System.nanoTime();
        url_status._completed = completed;
        url_status._bytes = handler.getBytesRead() + handler.getBytesWritten();
    }

    /**
     * Each failure counts an attempt and, if the slot had started, closes its metric with a status
     * classified from the error. With MAX_URL_RETRY_ATTEMPTS at 2, an ordinary error's first
     * failure resets the slot for a retry and the second gives up; software, out-of-data and
     * abandoned-connection errors give up at once.
     */
    @Override
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
        ServerConnectionHandler server_handler = (ServerConnectionHandler)handler;
        HandlerId id = (HandlerId)server_handler.getId();
        UrlState url_status = _url_status[id._url_id];
        url_status._attempts++;
        if (url_status.isStarted()) {
            recordTransactionDuration(server_handler, false);
            _accumulator.finishTransaction(getMetricSetId(id), url_status, TransactionTerminationState.classify(error));
        }
        boolean could_retry =
            url_status._attempts < MAX_URL_RETRY_ATTEMPTS &&
            !((error instanceof SoftwareError) ||
              (error instanceof VUOutOfDataError) ||
              (error instanceof ClientConnectionAbandonedError));
        if (could_retry) {
            url_status.resetForNextAttempt();
            if (_debug_progress) {
                Debug.log.out("BCState.transactionFailure() - txn# " + (id._url_id) + " failed, handler=" + server_handler.toString() + ".  Will retry.");
                Debug.log.out("  " + error.toString());
            }
        } else {
            // Giving up marks the slot complete so isPageComplete can still become true, frees the
            // handler and records the error against the page.
            url_status._completed = true;
            url_status._handler = null;
            _current_page_bytes += url_status._bytes;
            recordError(server_handler, id._url_id, error);
            if (_debug_progress) {
                Debug.log.out("BCState.transactionFailure() - txn# " + (id._url_id) + " failed, handler=" + server_handler.toString());
                Debug.log.out("  " + error.toString());
            }
        }
    }

    /**
     * Clears the slot fully through UrlState.reset, unlike the resetForNextAttempt used by
     * transactionFailure.
     */
    public void retryTransaction(int index) {
        _url_status[index].reset();
    }

    /**
     * Finds the first slot whose handler wraps this channel handler, compared by identity; if none
     * matches, IllegalArgumentException is thrown.
     */
    public void recordError(IOChannelHandler channel_handler, Error error) {
        for (int i = 0, len = _url_status.length; i < len; i++) {
            ServerConnectionHandler server_handler = _url_status[i]._handler;
            if (server_handler != null && server_handler.getUnderlyingChannelHandler() == (channel_handler)) {
                recordError(_url_status[i]._handler, i, error);
                return;
            }
        }
        throw new IllegalArgumentException();
    }

    public void recordError(ServerConnectionHandler handler, Error error) {
        int txn_index = ((HandlerId)handler.getId())._url_id;
        recordError(handler, txn_index, error);
    }

    /**
     * Abandoned-connection errors are dropped without touching success flags. A PlaybackError is
     * recorded as is and gets the slot's metric set only while its id is -1; any other error is
     * wrapped in a new PlaybackError.
     */
    private void recordError(ServerConnectionHandler handler, int txn_index, Error error) {
        PlaybackError playback_error;
        if (error instanceof ClientConnectionAbandonedError) {
            return;
        }
        Throwable underlying_error = error.getException();
        if (underlying_error != null) {
            if (underlying_error instanceof BindException) {
                error.setLongDescription(TextFactory.getText("BCState.conn_port"));
            } else if (underlying_error instanceof ConnectException) {
                // Connection failures report the milliseconds since the channel was initiated in
                // their long description.
                long delay = handler.getUnderlyingChannelHandler().getTimeSinceChannelInitiation(TimeUnit.MILLISECONDS);
                error.setLongDescription(TextFactory.getText("BCState.conn_timeout", new Object[]{error.getDescription(), delay}));
            }
        }
        if (error instanceof PlaybackError) {
            playback_error = (PlaybackError)error;
            if (playback_error.getMetricSetId() == -1) {
                int page_id = ((HandlerId)handler.getId())._page_id;
                playback_error.setMetricSetId(_set_def.getPageTransactionToMetricSetIdMap()[page_id][txn_index]);
            }
        } else {
            if (_url_status[txn_index]._txn == null) {
                Debug.log.out("BCState.recordError() - no transaction for error, at index " + txn_index);
            }
            int page_id = ((HandlerId)handler.getId())._page_id;
            int pb_set_id = _set_def.getPageTransactionToMetricSetIdMap()[page_id][txn_index];
            playback_error = new PlaybackError(
                    error.getTime(),
                    error.getDescription(),
                    pb_set_id
            );
            playback_error.setLongDescription(error.toString());
            playback_error.setWarningOnly(error.isWarningOnly());
            // With error page saving on, the handler captures content into the error and the
            // original exception is attached.
            if (_replay_context.isErrorPageSavingEnabled()) {
                handler.captureContent(playback_error);
                playback_error.setException(error.getException());
            }
        }
        _accumulator.recordError(playback_error);
        if (!error.isWarningOnly()) {
            _bc_success = false;
            _page_success = false;
        }
    }

    /**
     * Identity search over every slot; -1 when the transaction is in none of them.
     */
    public int findTransactionIndex(HttpTransaction txn) {
        for (int i = 0; i < _url_status.length; i++) {
            if (_url_status[i]._txn == txn) { return i; }
        }
        return -1;
    }

    /**
     * Writes four nested levels: the BC line at indent_level, the loop at +1, the page at +2 and
     * each slot at +3; the footer subtracts 3 to line up with the header.
     */
    public void dumpState(PrintWriter out, int indent_level) {
        int indent = indent_level;
        BaseLogger.tabOut(indent, out);
        out.println("---- BCState ----");
        BaseLogger.tabOut(indent, out);
        out.print("Testcase: ");
        out.print(_testcase.getName());
        out.print(", active[");
        out.print(_bc_in_progress ? 'X' : ' ');
        out.print("], last ended page=");
        out.println(_last_ended_page);
        indent_level++;
        BaseLogger.tabOut(indent_level, out);
        out.print("Loop - active[");
        if (_loop_in_progress) {
            long now = System.nanoTime();
            long duration_ns = now - _loop_start_time;
            DateUtil.writeMeasuredNanoTime(duration_ns, out);
        } else {
            out.print("------");
        }
        out.print("] loop iterations=");
        out.print(_loop_iterations_ended);
        out.print(", size=");
        out.println(NumberUtil.formatBytes(_loop_bytes));
        indent_level++;
        BaseLogger.tabOut(indent_level, out);
        out.print("Page ");
        out.print(_current_page);
        out.print(" (");
        // A failing title lookup prints the exception instead, so the rest of the dump is still
        // written.
        try {
            out.print(_testcase.getTitle(_testcase.getPage(_current_page)));
        } catch (RuntimeException e) {
            out.print(e);
        }
        out.print(") started=");
        if (_current_page_start_time != UNRECORDED) {
            long now = System.nanoTime();
            long duration_ns = now - _current_page_start_time;
            DateUtil.writeMeasuredNanoTime(duration_ns, out);
        } else {
            out.print("------");
        }
        out.print(" ago, size=");
        out.print(NumberUtil.formatBytes(_current_page_bytes));
        out.print(", success=[");
        out.print(_page_success  ? 'X' : ' ');
        out.println(']');
        indent_level++;
        for (int i = 0; i < _url_status.length; i++) {
            _url_status[i].dumpState(out, indent_level);
        }
        indent = indent_level - 3;
        BaseLogger.tabOut(indent, out);
        out.println("---- ------- ----");
    }

    private final ProfileEntryMetricSetDefinition _set_def;
    private final ReplayContext _replay_context;
    private final HTTPTestCase _testcase;
    private final VUMetricsAccumulator _accumulator;
    /**
     * Both start-time fields use UNRECORDED to mean not yet set.
     */
    private long _current_page_start_time = UNRECORDED;
    private long _current_page_bytes = 0;
    private int _last_ended_page;
    private boolean _page_success;
    private long _loop_start_time = UNRECORDED;
    private long _loop_bytes = 0;
    private boolean _loop_in_progress;
    private boolean _bc_in_progress;
    private boolean _bc_success;
    /**
     * Passes ended since bcStarted, handed to the exit condition.
     */
    private int _loop_iterations_ended;

    private final boolean _looping_configured; // true if restart or run-to page overrides are defined
    private final LoopExitCondition _loop_exit_condition;
    private final int _first_loop_page_index; // first page that BC loop shall start from
    private final int _last_loop_page_index; // last page of the loop

    private int _current_page; // used by pageStarted to pick the page metric set
    /**
     * Indexed by HandlerId._url_id and reused across pages.
     */
    private final UrlState[] _url_status;

    /**
     * Failures allowed per slot, counting the first attempt, before the error is recorded and the
     * slot closed.
     */
    private static final int MAX_URL_RETRY_ATTEMPTS = 2;

    /**
     * Read once at class initialisation from the BCState.progress debug property; it gates every
     * progress log line here.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("BCState.progress");
    /**
     * 20,000,000 ns (20 ms) before class initialisation; System.nanoTime readings taken later are
     * larger, so they never match it.
     */
    public static final long UNRECORDED = System.nanoTime() - 20000000L;
}
