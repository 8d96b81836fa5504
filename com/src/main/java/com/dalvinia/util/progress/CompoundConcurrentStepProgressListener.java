/*
 * Forwards each progress event to every registered child listener, in registration order, so one
 * ConcurrentStepProgressListener can drive several. checkForCancellation stops at the first child
 * that throws, and the remaining children are not asked. Null listeners are rejected when added.
 */
package com.dalvinia.util.progress;

import com.aldelix.util.ArrayUtils;
import com.dalvinia.util.ListenerManager;

public class CompoundConcurrentStepProgressListener implements ConcurrentStepProgressListener,
                                                               ListenerManager<ConcurrentStepProgressListener>
{
    @Override
    public void addListener(ConcurrentStepProgressListener listener)
    {
        if (listener == null)
            throw new NullPointerException("listener");

        // The field is replaced by the array ArrayUtils returns; a for-each loop already under way
        // keeps iterating the array it started with.
        _children = ArrayUtils.addTo(_children, listener);
    }

    @Override
    public void removeListener(ConcurrentStepProgressListener listener)
    {
        _children = ArrayUtils.removeFrom(_children, listener);
    }

    @Override
    public void stepCompleted()
    {
        for (ConcurrentStepProgressListener listener : _children)
            listener.stepCompleted();
    }

    @Override
    public void checkForCancellation() throws CancelledOperationException
    {
        for (ConcurrentStepProgressListener listener : _children)
            listener.checkForCancellation();
    }

    @Override
    public void stepFailed(Exception ex)
    {
        for (ConcurrentStepProgressListener listener : _children)
            listener.stepFailed(ex);
    }

    private ConcurrentStepProgressListener[] _children = NO_CHILDREN;

    private static final ConcurrentStepProgressListener[] NO_CHILDREN = new ConcurrentStepProgressListener[0];
}
