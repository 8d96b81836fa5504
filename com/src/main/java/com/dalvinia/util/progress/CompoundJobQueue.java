/*
 * Waits on several DrainableJobQueues at once, reporting their events to one listener. While two
 * or more queues remain, it drains each without blocking, drops those with nothing outstanding and
 * sleeps on its own monitor. The last remaining queue is then handed its own blocking
 * awaitCompletion.
 */
package com.dalvinia.util.progress;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CompoundJobQueue implements ConcurrentJobQueue
{
    @Override
    public synchronized int getPendingTaskCount()
    {
        int count = 0;

        for (DrainableJobQueue queue : _queues)
            count += queue.getPendingTaskCount();

        return count;
    }

    public synchronized void addQueue(DrainableJobQueue queue)
    {
        if (queue == null)
            throw new NullPointerException("queue");

        _queues.add(queue);
    }


    @Override
    public synchronized void awaitCompletion(ConcurrentStepProgressListener dest) throws InterruptedException, CancelledOperationException
    {
        while (_queues.size() >= 2) {
            Iterator<DrainableJobQueue> queue_it = _queues.iterator();

            while (queue_it.hasNext()) {
                DrainableJobQueue queue = queue_it.next();

                if (queue.drainCompletedEvents(dest))
                    queue_it.remove();
            }

            dest.checkForCancellation();
            // wait releases this monitor; EventDrivenJobQueues built with this compound notify it,
            // which cuts the 750 ms pause short.
            wait(750);
        }

        // Zero queues means nothing to wait for; one queue is left to block on its own.
        if (!_queues.isEmpty()) {
            _queues.get(0).awaitCompletion(dest);
            _queues.clear();
        }
    }

    private final List<DrainableJobQueue> _queues = new LinkedList<>();
}
