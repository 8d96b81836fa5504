/*
 * Adds stepFailed, through which job queues report a task that ended with an exception.
 */
package com.dalvinia.util.progress;

public interface ConcurrentStepProgressListener extends ProgressListener
{
    void stepFailed(Exception ex);
}
