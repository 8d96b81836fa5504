package com.dalvinia.util;

/**
 * This is the observer interface for {@link LengthyOperationException}.
 */
public interface LengthyOperationListener
{
    /**
     *
     * @param operation An opaque description of the operation that was done.
     * @param result The return value, if any, of the original method.
     */
    void operationCompleted(Object operation, Object result);
}
