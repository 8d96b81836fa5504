/*
 * Buffers task results that worker threads report through reportCompletion and reportFailure, and
 * delivers them to a listener on the thread that waits. Subclasses add work with
 * registerOutstandingTasks, which should come before those tasks report. Every counter update and
 * every wait happens under one monitor, which is either this object or a CompoundJobQueue, so a
 * report wakes whichever thread is waiting. Delivery happens in awaitCompletion or
 * drainCompletedEvents, never on the reporting thread.
 */
package com.dalvinia.util.progress;

import java.util.LinkedList;
import java.util.Queue;

public abstract class EventDrivenJobQueue implements DrainableJobQueue
{
    public EventDrivenJobQueue()
    {
        _notification_monitor = this;
    }

    public EventDrivenJobQueue(CompoundJobQueue compound)
    {
        // Sharing the compound's monitor makes reportCompletion and reportFailure notify the
        // object CompoundJobQueue waits on.
        _notification_monitor = compound;
        compound.addQueue(this);
    }

    protected void registerOutstandingTasks(int count)
    {
        synchronized (_notification_monitor) {
            _outstanding_tasks += count;
        }
    }

    @Override
    public int getPendingTaskCount()
    {
        synchronized (_notification_monitor) {
            // Undelivered events count as pending, so awaitCompletion delivers them before
            // returning: 3 registered tasks that all reported (2 done, 1 failed) still give 0 + 2
            // + 1 = 3 until sendNotifications runs.
            return _unreported_completions + _unreported_failures.size() + _outstanding_tasks;
        }
    }

    @Override
    public void awaitCompletion(ConcurrentStepProgressListener listener) throws InterruptedException, CancelledOperationException
    {
        synchronized (_notification_monitor) {
            while (getPendingTaskCount() > 0) {
                sendNotifications(listener);
                listener.checkForCancellation();
                // Woken early by a report's notify; otherwise the 750 ms timeout lets cancellation
                // be checked anyway.
                _notification_monitor.wait(750);
            }
        }
    }

    @Override
    public boolean drainCompletedEvents(ConcurrentStepProgressListener listener)
    {
        synchronized (_notification_monitor) {
            sendNotifications(listener);
            // sendNotifications has just emptied both buffers, so only unfinished tasks decide the
            // result.
            return (_outstanding_tasks == 0);
        }
    }

    private void sendNotifications(ConcurrentStepProgressListener listener)
    {
        synchronized (_notification_monitor) {
            while (_unreported_completions >= 1) {
                _unreported_completions--;
                listener.stepCompleted();
            }

            for (Exception ex; (ex = _unreported_failures.poll()) != null; )
                listener.stepFailed(ex);
        }
    }


    public void reportCompletion()
    {
        synchronized (_notification_monitor) {
            _unreported_completions++;
            _outstanding_tasks--;
            _notification_monitor.notify();
        }
    }

    public void reportFailure(Exception ex)
    {
        if (ex == null)
            throw new NullPointerException("exception");

        synchronized (_notification_monitor) {
            _unreported_failures.add(ex);
            _outstanding_tasks--;
            _notification_monitor.notify();
        }
    }


    private int _outstanding_tasks = 0, _unreported_completions = 0;
    private final Queue<Exception> _unreported_failures = new LinkedList<>();
    protected final Object _notification_monitor;
}
