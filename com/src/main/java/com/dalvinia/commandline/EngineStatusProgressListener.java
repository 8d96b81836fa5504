/*
 * Counts completed and failed steps, and uses checkForCancellation, which never cancels anything,
 * as a throttled progress reporter that logs completed-of-total to the debug log.
 */
package com.dalvinia.commandline;

import com.aldelix.util.Debug;
import com.dalvinia.util.progress.ConcurrentStepProgressListener;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

class EngineStatusProgressListener implements ConcurrentStepProgressListener {

    public EngineStatusProgressListener(MessageFormat status_message, MessageFormat failure_message, int total_tasks) {
        _status_message = status_message;
        _failure_message = failure_message;
        _tasks_total = total_tasks;
    }

    public void stepCompleted() {
        ++_completed_tasks;

    }

    public void checkForCancellation() {
        long now = System.nanoTime();
        // Logs only when more than two whole seconds have passed (toSeconds truncates, so at least
        // three) and the completed count has changed since the last message.
        if (TimeUnit.NANOSECONDS.toSeconds(now - _timestamp_last_message) > 2 && _completed_at_last_message != _completed_tasks) {
            Debug.log.out(_status_message.format(new Object[] { _completed_tasks, _tasks_total }));
            _completed_at_last_message = _completed_tasks;
            _timestamp_last_message = now;
        }
    }

    public void stepFailed(Exception e_) {
        ++_failed_tasks;
        if (e_ instanceof RuntimeException) {
            Debug.log.out("Critical error", e_);
        }
        Debug.log.out(_failure_message.format(new String[] { e_.getLocalizedMessage() }));
    }

    private int _completed_tasks = 0;
    private int _failed_tasks = 0;
    private final int _tasks_total;
    /**
     * Starting at -1 and 20 seconds in the past lets the first check log at once, even with zero
     * steps completed.
     */
    private int _completed_at_last_message = -1;
    private long _timestamp_last_message = System.nanoTime() - TimeUnit.SECONDS.toNanos(20);
    private final MessageFormat _status_message;
    private final MessageFormat _failure_message;

}
