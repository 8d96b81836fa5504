/*
 * Listener that ignores completed steps and never signals cancellation, for callers that must pass
 * a listener but track nothing.
 */
package com.dalvinia.util.progress;

public class NullProgressListener implements ProgressListener
{
    @Override
    public void stepCompleted()
    {
    }

    @Override
    public void checkForCancellation() throws CancelledOperationException
    {
    }
}
