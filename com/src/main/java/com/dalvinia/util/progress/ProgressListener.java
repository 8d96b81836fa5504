/*
 * Callback for stepwise work: stepCompleted reports each finished step and checkForCancellation
 * throws to abort the work.
 */
package com.dalvinia.util.progress;

public interface ProgressListener
{
    void stepCompleted();

    void checkForCancellation() throws CancelledOperationException;
}
