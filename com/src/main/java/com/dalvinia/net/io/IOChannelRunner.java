package com.dalvinia.net.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.WorkerThread;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class implements a single thread that manages multiple asynchronous I/O operations.  This class doesn't have a
 * fixed read rate for each connection or thread.  It will process data as fast as the networking infrastructure can
 * handle.
 */
public class IOChannelRunner extends WorkerThread {
    public IOChannelRunner () {
        this(null);
        // The name is set only by this no-argument constructor, so each instance gets a unique
        // number, for example "IOChannelRunner #1", then "#2".
        setName("IOChannelRunner #" + INSTANCE_NUM.incrementAndGet());
    }

    /**
     * Creates a new instace that will manage asynchronous I/O operations for the given thread group.
     *
     * @param stream_group group of streams that will be processed by this instance.
     * @see WorkerThread#WorkerThread(ThreadGroup)
     */
    public IOChannelRunner (ThreadGroup stream_group) {
        super(stream_group);
        // The selector must be open before any channel can be registered; a failure to open it is
        // rethrown unchecked, so construction fails.
        init();
        _channels_to_add         = new ArrayDeque<>(DEFAULT_CHANNEL_QUEUE_SIZE);
        _channels_to_delete      = new ArrayDeque<>(DEFAULT_CHANNEL_QUEUE_SIZE);
        _channels_to_service     = new ArrayDeque<>(DEFAULT_CHANNEL_QUEUE_SIZE);
    }

    /**
     * Creates the selector.
     */
    private void init () {
        try {
            long start_time = System.currentTimeMillis();
            _selector = Selector.open();
            long end_time = System.currentTimeMillis();
            // Opening a selector normally returns quickly, so anything over 100 ms is logged as a
            // sign of a system problem.
            if ((end_time - start_time) > 100) {
                Debug.log.out("IOChannelRunner: Needed " + (end_time - start_time) + " milliseconds to open a selector.  Something is wrong.");
            }
        } catch (IOException ex) {
            Debug.log.out("IOChannelRunner.IOChannelRunner()", ex);
            throw new RuntimeException("Unexpected exception thrown in IOChannelRunner()", ex);
        }
    }

    public void addChannel (IOChannelHandler channel) {
        //
        // first, enqueue the channel to be registered
        //
        synchronized (_queued_channel_lock) {
            // A handler already waiting to be added is not queued twice.
            if (_channels_to_add.contains(channel)) {
                return;
            }
            _channels_to_add.add(channel);
            // Adding cancels a pending removal of the same handler, so the latest request wins.
            _channels_to_delete.remove(channel);
        }
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.addChannel() scheduled addition of " + channel);
        }

        //
        // and then, wake-up the thread
        //
        wakeup();
    }

    public void removeChannel (IOChannelHandler channel) {
        //
        // first, enqueue the channel to be removed
        //
        synchronized (_queued_channel_lock) {
            // A handler still waiting to be added is not queued for removal; the pending add takes
            // effect instead.
            if ((_channels_to_add.contains(channel)) || (_channels_to_delete.contains(channel))) {
                return;
            }
            _channels_to_delete.add(channel);
        }
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.removeChannel() scheduled removal of " + channel);
        }

        //
        // and then, wake-up the thread
        //
        wakeup();
    }

    public void requestService (IOChannelHandler channel) {
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.requestService(): handler=" + channel);
        }
        synchronized (_queued_channel_lock) {
            // A handler is queued for service at most once until the run loop takes it off the
            // queue.
            if (!_channels_to_service.contains(channel)) {
                _channels_to_service.add(channel);
            }
        }
        wakeup();
    }

    public void setErrorHandler (IOChannelRunnerErrorHandler handler) {
        _error_handler = handler;
    }

    private IOChannelHandler next (Queue<IOChannelHandler> queue) {
        IOChannelHandler channel;
        synchronized (_queued_channel_lock) {
            channel = queue.poll();
        }
        return channel;
    }

    private boolean cancelChannelHandler (SelectionKey selection_key) {
        IOChannelHandler channel_handler = null;
        try {
            //
            // if the key has no attachments, then it's a surprise
            //
            channel_handler = (IOChannelHandler)selection_key.attachment();
            SelectableChannel channel = channel_handler.getChannel();
            if (channel == null) {
                return false;
            }

            // make sure the selection key is for the channel we're trying to cancel!
            else if (channel != selection_key.channel()) {
                return false;
            }
            channel_handler.cancel();
            return true;
        } catch (Exception ex) {
            Debug.log.out("IOChannelRunner.cancelChannel() - caught exception!", ex);
            if (_error_handler != null) {
                _error_handler.handleError(ex, channel_handler);
            }
        }
        return false;
    }

    private int registerNewChannels () {
        int new_registrations = 0;

        IOChannelHandler to_register;
        // Each handler is taken off the queue under the lock, but registration runs outside the
        // lock so other threads can keep queueing.
        while ((to_register = next(_channels_to_add)) != null) {
            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.registerNewChannels() - registering " + to_register.toString());
            }

            SelectableChannel socket_channel = to_register.getChannel();
            if (socket_channel == null) {
                continue;
            }

            //
            // register the new channel!
            //
            try {
                SelectionKey selection_key = socket_channel.register(_selector, to_register.getInterestOps(), to_register);
                // Registering the handler again replaces its old key; the old key is cancelled,
                // and a selection is forced so the selector drops it.
                SelectionKey old_selection_key = _channels.put(to_register, selection_key);
                if ((old_selection_key != null) && (old_selection_key != selection_key)) {
                    old_selection_key.cancel();
                    _force_selection = true;
                }

                // service the requester immediately to ensure that we have consistent behavior when the selector is
                // triggered
                to_register.service();

                // don't let a key get an invalid interest op
                if (selection_key.isValid()) {
                    selection_key.interestOps(to_register.getInterestOps());
                    ++new_registrations;
                }

                // the key became invalid while servicing the requester
                else {
                    cancelChannelHandler(selection_key);
                }
            }

            // it seems that the channel was closed between the "are we finished" and the registration steps above...so
            // we'll just cancel the channel
            catch (ClosedChannelException ex) {
                // This only queues a removal, and it is skipped if the handler was queued to be
                // added again in the meantime.
                removeChannel(to_register);
            }
        }
        return new_registrations;
    }

    private int purgeRemovedChannels () {
        int removed_channels = 0;

        synchronized (_queued_channel_lock) {
            IOChannelHandler to_remove;
            while ((to_remove = _channels_to_delete.poll()) != null) {
                if (_debug_progress) {
                    Debug.log.out("IOChannelRunner.purgeRemovedChannels() - " + to_remove.toString());
                }

                //
                // simply cancel and remove the selection key!
                //
                SelectionKey selection_key = _channels.remove(to_remove);
                // A handler with no key was never registered, or was already purged; nothing is
                // cancelled for it, but a selection is still forced.
                if (selection_key != null) {
                    // cancel the channel handler
                    cancelChannelHandler(selection_key);
                    // The handler is told to cancel before the key itself is cancelled.
                    selection_key.cancel();
                    ++removed_channels;
                }
                // cancelation isn't necessary for this to know we need fresh multiplex
                _force_selection = true;
            }
        }
        return removed_channels;
    }

    @Override
    public boolean haveWorkToDo () {
        try {
            //
            // cancellations always have priority
            //
            if (_force_selection) {
                return true;
            }

            synchronized (_queued_channel_lock) {
                if (!_channels_to_add.isEmpty() || !_channels_to_delete.isEmpty() || !_channels_to_service.isEmpty()) {
                    return true;
                }
            }

            //
            // check to see if there's anything left to do!
            //
            for (SelectionKey selection_key : _channels.values()) {
                // remove any channels that went away unexpectedly!
                if (!selection_key.isValid()) {
                    // An invalid key stays in _channels after this; only an explicit removal takes
                    // it out of the map.
                    cancelChannelHandler(selection_key);
                    continue;
                }

                // there's still IO to do
                if (selection_key.interestOps() != 0) {
                    if (_debug_progress) {
                        // OP_DESCRIPTOR is indexed by the raw interest mask, so a combination
                        // above 16 would throw; that exception is caught below and reported as no
                        // work.
                        Debug.log.out("IOChannelRunner.haveWorkToDo() " + _thread + " - waiting for an I/O operation: " + selection_key
                                .attachment() + " - " + OP_DESCRIPTOR[selection_key.interestOps()]);
                    }
                    return true;
                }
            }

            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.haveWorkToDo() - no more work");
            }
            return false;
        } catch (Exception ex) {
            Debug.log.out("IOChannelRunner.haveWorkToDo() - caught exception!", ex);
            if (_error_handler != null) {
                _error_handler.handleError(ex, null);
            }
            // Any error while checking for work stops the loop by reporting that there is nothing
            // left to do.
            return false;
        }
    }

    /**
     * Wakeup this thread and cause it to shutdown.
     */
    @Override
    public void dispose () {
        super.dispose();
        // The stop flag is checked at the start of each loop pass in doWork, which then closes the
        // selector there.
        _stop = true;
        wakeup();
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.dispose()");
        }
    }

    /**
     * Wakes up this thread and causes it to process its queue of tasks immediately.
     */
    public void wakeup () {
        // The selector is woken only while the thread is working, and receivedWork() then signals
        // the worker thread to resume.
        if (isWorking()) {
            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.wakeup() - attempting to awaken the selector...");
            }
            _selector.wakeup();
        }
        receivedWork();
    }

    @Override
    public void doWork () {
        // The loop runs until there is no work or a shutdown is ready; each pass selects, applies
        // queued removals and additions, handles ready keys, and finally serves explicit service
        // requests.
        while (!shutdownReady() && haveWorkToDo()) {
            //
            // if we've been told to stop, do so!
            //
            try {
                if (_stop) {
                    stop();

                    // at this point, this method is basically useless, so we can simply break or return
                    return;
                }

                //
                // wait for I/O to be available
                //
                waitForIO();
            } catch (NullPointerException ex) {
                // these have been seen on some systems, possibly because a key was still null when the selection
                // started. we'll ignore this for now since it ends up being benign
                Debug.log.out("IOChannelRunner.doWork() - unexpected error while waiting for operations to process", ex);
                // The pass is skipped without touching the queues, so the next pass selects again.
                continue;
            } catch (ClosedSelectorException ex) {
                // it is possible for the _selector instance to be closed by another thread
                // in this case, the service will already be flagged as shutdown, so we can safely stop the IO thread
                Debug.log.out("IOChannelRunner.doWork() - selector was closed.");
                stop();
                break;
            } catch (IOException io_ex) {
                Debug.log.out("IOChannelRunner.doWork() - unexpected IOException", io_ex);
            }

            //
            // if a shutdown is ready, we're going to close all channels and set the threads HaveWork()
            // condition to false
            //
            if (shutdownReady()) {
                closeAll();
            } else {
                //
                // make sure all of the channels have been "processed" before moving on
                //
                purgeRemovedChannels();
                registerNewChannels();
            }

            //
            // process any pending I/O operations...note that we could have a pending operation before the sockets are
            // closed.  however, it's also possible that the java.nio implementation doesn't like bytes being added
            // when a socket is being closed.
            //
            processPendingOperations();

            //
            // process any service requests
            //
            serviceRequestors();
        }
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.doWork() - nothing left to do...resting.");
        }
    }

    private void closeAll () {
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.closeAll()");
        }

        // close all open selection keys
        for (SelectionKey key : _selector.keys()) {
            key.cancel();
        }

        //
        // cancel any pending registrations
        //
        synchronized (_queued_channel_lock) {
            _channels_to_add.clear();
            _channels_to_delete.clear();
        }
        _channels.clear();
    }

    /**
     * Make sure that the selector is in a valid state, and then trigger the {@link #waitForIOImpl()} start.
     *
     * @see #waitForIOImpl()
     */
    private void waitForIO () throws IOException {
        //
        // grab a lock on the selector here in case a wake up occurs while we are trying to sleep
        //
        synchronized (_selector) {
            //
            // check that we weren't asked to shutdown after we obtained the lock
            //
            if (!shutdownReady()) {
                waitForIOImpl();
            }
        }
    }


    /**
     * @return <code>true</code> if clients have asked for their channels to be serviced.
     */
    private boolean hasChannelsToService () {
        synchronized (_queued_channel_lock) {
            return !_channels_to_service.isEmpty();
        }
    }

    /**
     * Actually triggers the selection operation.
     */
    protected void waitForIOImpl () throws IOException {
        int selected_keys;

        // don't wait if there are clients that need servicing
        if (!hasChannelsToService() && !_selector.keys().isEmpty()) {
            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.waitForIOImpl() - selection started");
            }

            // find the shortest amount of time to wait until a channel must be serviced.
            long milliseconds_until_forced_wakeup = Long.MAX_VALUE;
            // The shortest wait among handlers that may need waking is used; for example, waits of
            // 250 and 40 give select(40).
            for (IOChannelHandler handler : _channels.keySet()) {
                if (!handler.mayRequireForceWakeup()) {
                    continue;
                }
                long this_time = handler.getMillisecondsUntilForcedWakeup();
                if (this_time < milliseconds_until_forced_wakeup) {
                    milliseconds_until_forced_wakeup = this_time;
                }
            }

            // select() handles Long.MAX_VALUE, just not negative numbers and 0
            if (milliseconds_until_forced_wakeup <= 0) {
                selected_keys = _selector.selectNow();
            } else if (milliseconds_until_forced_wakeup == Long.MAX_VALUE) {
                selected_keys = _selector.select();
            } else {
                selected_keys = _selector.select(milliseconds_until_forced_wakeup);
            }

            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.waitForIOImpl() - selection completed, " + selected_keys + " keys selected");
            }
        } else if (_force_selection) {
            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.waitForIOImpl() - starting forced selection");
            }
            // A forced selectNow lets the selector drop cancelled keys even when no blocking
            // select is wanted.
            _selector.selectNow();
            if (_debug_progress) {
                Debug.log.out("IOChannelRunner.waitForIOImpl() - forced selection completed");
            }
        }

        // we just triggered a selection...no need to do it again
        _force_selection = false;
    }

    protected void stop () {
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.stop()");
        }
        try {
            // make sure all selection keys are cancelled
            closeAll();

            // cancel the select and wake up the thread
            _selector.close();
        } catch (IOException ex) {
            Debug.log.out("IOChannelRunner.stop()", ex);
        } finally {
            // The selector is set to null even if closing it failed, so any later use of it on
            // this runner throws.
            _selector = null;
        }
    }

    private int processPendingOperations () {
        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.processPendingOperations()");
        }
        //
        // process any pending operations.  once finished, we will requery the selector for the operational
        // state
        //
        int operations_processed = 0;
        final Set selectedKeys = _selector.selectedKeys();

        // An empty selected set can still mean a handler is due on its timer, so handlers are
        // checked and serviced with their current interest ops.
        if (selectedKeys.isEmpty()) {
            //
            // if there are no keys, then we're two scenarios scenarios
            // - we have a receiving datagram socket (UDP based) that is implemented through a worker thread so its not
            // implemented with the selector
            // - we were awoke because there was forcibly selected because we need to service one channel
            //
            for (IOChannelHandler handler : _channels.keySet()) {
                if (handler.requiresForcedWakeupNow()) {
                    serviceHandler(handler, handler.getInterestOps()); // XXX without a selection key, we're not sure what to pass here
                    ++operations_processed;
                }
            }
        } else {
            Iterator it = selectedKeys.iterator();
            // The loop body runs at least once; this is safe only because the branch above already
            // handled an empty set.
            do {
                SelectionKey ready_key = (SelectionKey)it.next();
                // The key is removed from the selected set right away; otherwise the selector
                // would report it again in the next pass.
                it.remove();

                //
                // only process the key if it is still valid (we may have been cancelled)
                //
                if (ready_key.isValid()) {
                    IOChannelHandler handler = (IOChannelHandler)ready_key.attachment();
                    // The key's interest ops are passed, not its ready ops, so the handler is
                    // called for every operation it asked for.
                    serviceHandler(handler, ready_key.interestOps());
                    ++operations_processed;

                    //
                    // update the interest ops, but ONLY if the channel is still valid!
                    //
                    if (ready_key.isValid()) {
                        ready_key.interestOps(handler.getInterestOps());
                        continue;
                    }
                }
                // Control reaches this line only when the key was invalid before or after the
                // handler ran.
                assert !ready_key.isValid();
                cancelChannelHandler(ready_key);
            } while (it.hasNext());
        }

        return operations_processed;
    }

    private void serviceHandler (IOChannelHandler handler, int ops) {
        try {
            // performing an accept MUST be done before the connect processing!
            if ((ops & OP_ACCEPT) != 0) {
                handler.accept();
            }

            // performing a connect MUST happen before the read or write
            if ((ops & OP_CONNECT) != 0) {
                handler.connect();
            }

            // we may want to write the request immediately after connecting
            if ((ops & OP_READ) != 0) {
                handler.read();
            }

            if ((ops & OP_WRITE) != 0) {
                handler.write();
            }
        } catch (RuntimeException ex) {
            Debug.log.out("IOChannelRunner.processPendingOperations() - caught exception on handler " + handler.toString(), ex);
            if (_error_handler != null) {
                _error_handler.handleError(ex, handler);
            }
            removeChannel(handler);
        }
    }

    private int serviceRequestors () {
        int operations_processed = 0;

        if (_debug_progress) {
            Debug.log.out("IOChannelRunner.serviceRequestors()");
        }
        IOChannelHandler handler;
        while ((handler = next(_channels_to_service)) != null) {
            try {
                if (_debug_progress) {
                    Debug.log.out("IOChannelRunner.serviceRequestors() - servicing " + handler.toString());
                }
                handler.service();
                ++operations_processed;

                SelectionKey selection_key = _channels.get(handler);
                if (selection_key == null) {
                    // A service request for a handler that is not registered still runs, but has
                    // no key whose interest ops could be updated.
                    continue;
                }
                if (selection_key.isValid()) {
                    selection_key.interestOps(handler.getInterestOps());
                } else {
                    cancelChannelHandler(selection_key);
                }
            } catch (Exception ex) {
                Debug.log.out("IOChannelRunner.serviceRequestors() - caught exception!", ex);
                if (_error_handler != null) {
                    _error_handler.handleError(ex, handler);
                }
                removeChannel(handler);
            }
        }
        return operations_processed;
    }

    public SelectorProvider getProvider () {
        return _selector.provider();
    }

    //
    // member data
    //

    /**
     * Defines the number of channels that can be queued, by default.
     */
    private static final int DEFAULT_CHANNEL_QUEUE_SIZE = 8;

    /**
     * Protects <code>_channels_to_add</code>, <code>_channels_to_delete</code> and <code>_channels_to_service</code>.
     */
    private final Object _queued_channel_lock = new Object();
    private final Queue<IOChannelHandler> _channels_to_add;
    private final Queue<IOChannelHandler> _channels_to_delete;
    private final Queue<IOChannelHandler> _channels_to_service;

    /**
     * This map is read and changed only on the runner thread, so it is not synchronized.
     */
    private final HashMap<IOChannelHandler, SelectionKey> _channels = new HashMap<>(10);
    // initialized in init(); set back to null when the runner stops
    protected Selector _selector = null;
    private IOChannelRunnerErrorHandler _error_handler = null;

    /**
     * <code>true</code> if a SelectionKey changed and we need to ensure the event queue gets flushed.
     */
    private boolean _force_selection = false;

    final BufferCache _buffers = new BufferCache();

    private static final AtomicInteger INSTANCE_NUM = new AtomicInteger();

    public static final int OP_NONE                   = 0;
    public static final int OP_ACCEPT                 = SelectionKey.OP_ACCEPT;
    public static final int OP_CONNECT                = SelectionKey.OP_CONNECT;
    public static final int OP_READ                   = SelectionKey.OP_READ;
    public static final int OP_WRITE                  = SelectionKey.OP_WRITE;
    /**
     * Set by dispose(), possibly from another thread, and read in doWork without synchronization.
     */
    private boolean _stop               = false;


    /**
     * Indexed by the SelectionKey bit value: 1 read, 4 write, 8 connect, 16 accept. Combinations
     * map to "?".
     */
    public static final String[] OP_DESCRIPTOR = {"NONE", "READ", "?", "?", "WRITE", "?", "?", "?", "CONNECT", "?", "?", "?", "?", "?", "?", "?",
                                                  "ACCEPT"
    };

    //
    // debugging
    //

    /**
     * Set this to <code>true</code> if you would like the runner to report progress.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState("IOChannelRunner.reportProgress");
}
