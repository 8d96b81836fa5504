package com.dalvinia.util.progress;

/**
 * A set of concurrent jobs whose completion can be awaited while reporting progress.
 */
public interface ConcurrentJobQueue
{
    /**
     * Tells how many jobs are outstanding in the queue.
     * @return the number
     */
    int getPendingTaskCount();

    /**
     * Wait until the queue has emptied.
     *
     * @param dest  the progress listener to send progress/failure events to
     * @throws InterruptedException  if an InterruptedException occurs while waiting
     */
    void awaitCompletion(ConcurrentStepProgressListener dest) throws InterruptedException, CancelledOperationException;
}
