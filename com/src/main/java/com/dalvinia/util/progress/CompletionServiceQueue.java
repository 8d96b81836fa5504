/*
 * Counts tasks handed to an ExecutorCompletionService and relays each finished one to a
 * ConcurrentStepProgressListener as stepCompleted or stepFailed. submit raises the pending count
 * and reportCompletion lowers it once a finished future has been reported, so the count covers
 * tasks still running plus finished ones not yet reported. awaitCompletion polls until that count
 * reaches zero, while drainCompletedEvents reports only what has already finished and returns at
 * once, which lets CompoundJobQueue service several queues in turn.
 */
package com.dalvinia.util.progress;

import com.aldelix.util.Debug;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CompletionServiceQueue<V> implements DrainableJobQueue
{
    public CompletionServiceQueue(Executor executor)
    {
        _completion_service = new ExecutorCompletionService<V>(executor);
    }

    @Override
    public int getPendingTaskCount()
    {
        return _pending_task_count.get();
    }

    public void submit(Runnable task)
    {
        // Counting before submitting means awaitCompletion can never see zero while this task is
        // still on its way into the service.
        _pending_task_count.incrementAndGet();
        _completion_service.submit(task, null);
    }

    public void submit(Callable<V> task)
    {
        _pending_task_count.incrementAndGet();
        _completion_service.submit(task);
    }

    @Override
    public void awaitCompletion(ConcurrentStepProgressListener dest) throws InterruptedException, CancelledOperationException
    {
        while (_pending_task_count.get() > 0) {
            // The 750 ms poll timeout makes the loop reach dest.checkForCancellation regularly
            // even when no task finishes.
            Future<V> result = _completion_service.poll(750, TimeUnit.MILLISECONDS);

            if (result != null)
                reportCompletion(result, dest);

            dest.checkForCancellation();
        }
    }

    @Override
    public boolean drainCompletedEvents(ConcurrentStepProgressListener dest)
    {
        Future<V> result;

        while ((result = _completion_service.poll()) != null)
            reportCompletion(result, dest);

        return (_pending_task_count.get() == 0);
    }

    /**
     * An interrupt while reading the result is logged and the get retried, so each dequeued future
     * is reported once and lowers the count once.
     */
    private void reportCompletion(Future<V> result, ConcurrentStepProgressListener dest)
    {
        boolean done = false;

        do {
            try {
                try {
                    result.get();
                    dest.stepCompleted();
                } catch (ExecutionException ee) {
                    dest.stepFailed(ee);
                }

                done = true;
            } catch (InterruptedException ie) {
                Debug.log.out("CompletionServiceQueue.reportCompletion - interrupted while retrieving completed task, will retry", ie);
            }
        } while (!done);

        _pending_task_count.decrementAndGet();
    }

    private final AtomicInteger _pending_task_count = new AtomicInteger();
    private final CompletionService<V> _completion_service;
}
