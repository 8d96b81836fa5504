package com.dalvinia.net.io;

import java.nio.channels.SelectableChannel;
import java.util.concurrent.TimeUnit;

/**
 * Interface implemented by classes that manage I/O for individual network connections through a
 * {@link SelectableChannel}.
 *
 * TODO add JavaDoc
 * TODO implement better mechanism for an event on one channel to wake up the thread so that the service call will
 * TODO be processed immediately!!
 */
public interface IOChannelHandler {
    /**
     * Returns the channel that will be used for all I/O operations.
     */
    SelectableChannel getChannel ();

    /**
     * Accept and handle a new incoming connection.
     */
    void accept ();

    /**
     * Invoked when a {@linkplain SelectionKey#OP_CONNECT connection is extablished} to a remote system.
     */
    void connect ();

    /**
     * Invoked when the selection key reports this channel as readable.
     */
    void read ();

    /**
     * Invoked when this channel is {@linkplain SelectionKey#OP_WRITE writeable}.
     */
    void write ();

    /**
     * Performs the next queued operation, if requested and it can be serviced.  This method is invoked by
     * {@link IOChannelRunner} before {@linkplain #getInterestOps()} is employed to update the {@link
     * SelectionKey}.  This is necessary because the interestOps must indicate that the channel is
     * {@linkplain SelectionKey#OP_WRITE} before it can be serviced.
     */
    void service ();

    /**
     * Returns the opcode (a bit mask) that represents the operations that the channel is ready to perform.
     */
    int getInterestOps ();

    /**
     * Called by the runner when the channel's selection key is dropped or found invalid; it may be
     * called more than once for the same handler.
     */
    void cancel ();

    /**
     * Returns the number of milliseconds remaining before this channel handler must be serviced by a call to {@link
     * #service()}.
     *
     * @return a value in milliseconds greater than or equal to <code>0</code> if a forced wakeup must eventually be
     * performed, or <code>-1</code> if {@link #service()} should only be called when an I/O operation is pending.
     * @see #mayRequireForceWakeup()
     */
    long getMillisecondsUntilForcedWakeup ();

    /**
     * @return <code>true</code> if {@link #getMillisecondsUntilForcedWakeup()} can return a value >= <code>0</code>.
     */
    boolean mayRequireForceWakeup ();

    /**
     * @return <code>true</code> if {@link #getMillisecondsUntilForcedWakeup()} would return zero, but {@link
     * #mayRequireForceWakeup()} would not.
     */
    boolean requiresForcedWakeupNow();

    /**
     * Returns the time that has elapsed since this channel began initiating read/write/connect/accept requests with the
     * OS.
     */
    long getTimeSinceChannelInitiation (TimeUnit timeUnit);

}
