package com.dalvinia.net.io;

/**
 * Interface the caller of {@link IOChannelRunner} must implement if they wish to receive errors.
 */
public interface IOChannelRunnerErrorHandler {
    /**
     * This method is called when an exception occurs in {@link IOChannelRunner}.  If this is due to an exception thrown
     * by one of the methods in {@link IOChannelHandler}, then the initiator class is passed in so the error handler
     * could choose to take a separate action.
     *
     * @param t             is the exception, could be an asynchronous error from multiple threads!
     * @param initiator     is the {@link IOChannelHandler} that caused the exception, will be null for errors that came
     *                      up while checking for pending work
     */
    void handleError (Throwable t, IOChannelHandler initiator);
}
