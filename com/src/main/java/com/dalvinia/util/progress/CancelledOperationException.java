/*
 * Unchecked exception a ProgressListener's checkForCancellation may throw to abort work; as a
 * RuntimeException it passes through callers without throws clauses.
 */
package com.dalvinia.util.progress;

public class CancelledOperationException extends RuntimeException
{
    public CancelledOperationException() { super(); }
    public CancelledOperationException(String message) { super(message); }
    public CancelledOperationException(Throwable ex)   { super(ex);      }
    public CancelledOperationException(String message, Throwable ex) { super(message, ex);    }

    private static final long serialVersionUID = 2078015123950047920L;
}
