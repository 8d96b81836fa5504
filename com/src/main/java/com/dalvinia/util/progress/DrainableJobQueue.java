/*
 * Adds a non-blocking drain: deliver events already finished, then return whether no work remains
 * outstanding.
 */
package com.dalvinia.util.progress;

public interface DrainableJobQueue extends ConcurrentJobQueue
{
    boolean drainCompletedEvents(ConcurrentStepProgressListener dest);
}
