package com.dalvinia.net.io;

import com.aldelix.util.BaseLogger;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.DirectConnectionEndPoint;
import com.dalvinia.net.hostname.HostnameRecord;
import com.dalvinia.net.hostname.RecordType;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base implementation of the IOChannelHandler interface.
 */
public class BaseChannelHandler
        implements IOChannelHandler
{
    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Construction & initialization
    //
    //////////////////////////////////////////////////////////////////////////////////////


    /**
     * Creates a new instance for an incoming connection whose channel is already open.
     *
     * @param runner
     *            the NIO runner that will manage this channel
     * @param channel
     *            the channel that this object handles I/O for
     * @param owner
     *            the object that owns this handler and receives IO data
     */
    public BaseChannelHandler(IOChannelRunner runner,
                              SocketChannel channel,
                              BaseChannelHandlerOwner owner)
    {
        _runner = runner;
        _channel = channel;
        _remote_address = channel.socket().getInetAddress();
        _port = channel.socket().getPort();
        _owner = owner;
        _context = null;

        // The incoming channel is already open, so it is registered at once. Outgoing handlers
        // register only when prepareConnection opens their channel.
        _runner.addChannel(this);
        reset();
    }


    /**
     * Creates a new instance for an outgoing connection whose channel will not
     * be opened until some data actually needs to be sent.
     *
     * @param runner
     *            the NIO runner that will manage this channel
     * @param host
     *            the remote server this channel will connect to
     * @param port
     *            the remote server port this channel will connect to
     * @param owner
     *            the object that owns this handler and receives IO data
     * @param context
     *            the NetworkContext that describes various environment info
     */
    public BaseChannelHandler(IOChannelRunner runner,
                              String host,
                              int port,
                              NetworkContext context,
                              BaseChannelHandlerOwner owner)
    {
        _runner = runner;
        _host = host;
        _port = port;
        _context = context;
        _owner = owner;

        reset();
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Resets the channel, preparing it for new usage.
    //
    //////////////////////////////////////////////////////////////////////////////////////


    /**
     * Tracks the channel currently in use, or null if not using a channel.
     */
    protected SocketChannel _channel = null;


    /**
     * Lazy-allocated object for dispatching ChannelIOListener callbacks
     * to all registered target.
     */
    private MethodDispatcher _channel_io_listener_manger = null;


    /**
     * The ChannelIOListener implementation used for dispatching this handler's events.
     * If there are no targets, this will just return.
     */
    private ChannelIOListener _channel_io_listener = null;


    /**
     * Closes the channel immediately and removes it from the runner.
     *
     * @param reason
     *            why the channel is being closed
     */
    private void performClose(Throwable reason)
    {
        // Close the connection and fire the closed event if necessary.
        if ((_debug_progress ) ||
            ( _debug_summary  ))
        {
            Debug.log.out("BaseChannelHandler.performClose() " + toString());
            if (reason != null)
                Debug.log.out("  ERROR: " + reason.toString());
        }

        // The field is copied to a local variable because the finally block below sets _channel to
        // null before the runner is told to drop this handler.
        SocketChannel channel = _channel;
        if (channel == null)
            return;

        try
        {
            channel.close();
        }
        catch (Exception e)
        {
            Debug.log.out("Couldn't close channel", e);
        }
        finally
        {
            // The field is set to null even if close() throws, so a failed close never leaves a
            // stale channel behind to be reused.
            _channel = null;
        }

        _runner.removeChannel(this);
    }


    /**
     * Closes the channel and, if it was connected or connecting and was not
     * interrupted, notifies the owner.
     *
     * @param reason
     *            why the channel is being closed
     */
    public void close(Throwable reason)
    {
        if (_channel == null)
            return;

        // The connection state must be read before closeWithoutNotification, because that call
        // sets _channel to null. Channels that never started connecting, and closes caused by an
        // interrupt, are closed without telling the owner.
        boolean connected_or_better = _channel.isConnected() ||
                                      _channel.isConnectionPending();
        boolean fire_closed =
                   connected_or_better && !( reason instanceof ClosedByInterruptException );

        closeWithoutNotification(reason);

        if (fire_closed)
            _owner.channelClosed(reason);
    }


    /**
     * Closes the channel without notifying the owner.
     *
     * @param reason
     *            why the channel is being closed
     */
    public void closeWithoutNotification(Throwable reason)
    {
        performClose(reason);
        reset();
    }


    /**
     * Resets the channel state.
     */
    protected void reset()
    {
        if (_debug_progress)
            Debug.log.out("BaseChannelHandler.reset() " + toString());

        // Clearing and then flipping leaves position and limit both at zero, so the buffer reads
        // as empty; fillOutputBuffer only refills an empty buffer, and getInterestOps asks for
        // OP_WRITE only while bytes remain.
        _output_buffer.clear();
        _output_buffer.flip();
        _rebind_attempt = 0;

        _hostname_record = null;
        _hostname_record_type = null;
        _ip_connection_attempt = 0;
    }


    /**
     * Tries to get the channel ready for an I/O operation.
     */
    private synchronized void prepareConnection()
    {
        if (_debug_progress)
            Debug.log.out("BaseChannelHandler.prepareConnection() " + toString());

        // Nothing is done while a channel is connected or its connect is still pending, so
        // repeated calls to initateOutput open at most one channel.
        if ((_channel != null) &&
            (_channel.isConnected() ||
             _channel.isConnectionPending()))
        {
            // Already set.
            return;
        }

        // Incoming connections have no context and so cannot be re-opened; once closed they stay
        // closed.
        if ( _context == null )
        {
            if ( _debug_progress )
                Debug.log.out("BaseChannelHandler.prepareConnection() " +
                              toString() +
                              " - channel closed - cannot re-initate an " +
                              "incoming conection.");
            return;
        }

        // Create a new channel
        try
        {
            _channel = _runner.getProvider().openSocketChannel();

            Socket socket = _channel.socket();
            socket.setReuseAddress(true);

            int rcv_buffer = _context.getSocketReceiveBufferSize();
            if (rcv_buffer > 0)
                socket.setReceiveBufferSize(rcv_buffer);

            _channel.configureBlocking(false);
        }
        catch (IOException ioe)
        {
            Debug.log.out("BaseChannelHandler.prepareConnection() " +
                          toString() +
                          " - Unable to create the channel.",
                          ioe);
            // A failure to create the channel is rethrown as an unchecked exception to the caller
            // of initateOutput, rather than being reported through channelConnectionFailed.
            throw new RuntimeException("BaseChannelHandler." +
                                       "prepareConnection() - Unable to " +
                                       "create the channel.",
                                       ioe);
        }

        if (_debug_progress)
            Debug.log.out("BaseChannelHandler.prepareConnection() " +
                          toString() + " - new channel opened.");

        // Every newly opened channel is registered again, because performClose removed the
        // previous one from the runner.
        _runner.addChannel(this);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  I/O support
    //
    //////////////////////////////////////////////////////////////////////////////////////


    /**
     * Returns the I/O channel used by this handler, if any.
     */
    @Override
    public SelectableChannel getChannel()
    {
        return _channel;
    }


    @Override
    public final void cancel()
    {
        try
        {
            close(new IOException("Channel cancelled."));
        }
        finally
        {
            // The activity time is updated even if close throws, so the timeout logic does not see
            // a stale idle period.
            _last_event_NT = System.nanoTime();
        }
    }


    /**
     * Prints a stack trace and dumps current state when a method assumption fails.
     * This is used to detect problems at a point closer to where the problem is
     * detected, rather than where it is finally discovered.
     *
     * @param title
     *            title describing the problem to print
     */
    protected void assumptionFailed(String title)
    {
        StringWriter buf = new StringWriter(512);
        PrintWriter out = new PrintWriter(buf);

        out.println(title);
        dumpState(out, 1);
        ThreadUtils.printStackTrace(Thread.currentThread().getStackTrace(),
                                    1, out);
        out.close();
        Debug.log.out(buf.toString());
    }


    /**
     * Returns the operations currently of interest to the IO-State machine of this channel.
     */
    @Override
    public int getInterestOps()
    {
        int ops = 0;

        if ( _channel != null ) 
        {
            // A pending connect asks only for OP_CONNECT. When the channel is null the result is
            // 0, so a closed handler registers no interest.
            if (_channel.isConnectionPending())
                ops = SelectionKey.OP_CONNECT;
            else if ( _channel.isConnected() )
            {
               // A connected channel asks for either write or read, never both. While output is
               // pending, reading waits until the owner's data and the buffer are fully drained.
               if (_owner_has_more_data_to_write ||
                   _output_buffer.hasRemaining() )
                   ops |= SelectionKey.OP_WRITE;
               else
                   ops |= SelectionKey.OP_READ;
            }
        }

        if ( _debug_progress )
            Debug.log.out("BaseChannelHandler.getInterestOps() " +
                          toString() + " - ops=" +
                          ops + ":" +
                          IOChannelRunner.OP_DESCRIPTOR[ops]);

        return ops;
    }


    /**
     * Returns true if the channel is connected; false otherwise
     */
    public boolean isConnected()
    {
        return (_channel != null) && _channel.isConnected();
    }


    /**
     * Called when a server socket accepts a connection.
     */
    @Override
    public void accept()
    {
        // NOP
    }


    /**
     * Determines whether the channel is connected or not and calls <CODE>write</CODE>
     * or <CODE>initiateConnection</CODE>.
     */
    @Override
    public final void service()
    {
        if (_debug_progress)
            Debug.log.out("BaseChannelHandler.service() " + toString());

        try
        {
            // The owner gets its chance to do work before the channel state is checked, and this
            // happens even when there is no channel.
            _owner.service(); //Let the owner do work if needed

            if (_channel == null)
                return;
            else if (_channel.isConnected())
                write();
            else if (!_channel.isConnectionPending())
                initiateConnection();
        }
        finally
        {
            _last_event_NT = System.nanoTime();
        }
    }


    /**
     * Handles a socket bind exception.  Attempts to re-bind.
     *
     * @param bex
     *            the exception
     */
    private void handleBindException(BindException bex)
    {
        // Up to 10 rebinds are tried. Each one closes the channel and opens a fresh one, and the
        // new connect starts on the next service() call, which sees a channel that is neither
        // connected nor pending. The 11th failure is fatal.
        if (_rebind_attempt < 10)
        {
            // Try again.
            _rebind_attempt++;
            if ((_debug_progress ) ||
                ( _debug_summary  ))
                Debug.log.out("BaseChannelHandler.initiateConnection() - " + 
                              "failed to bind after " + _rebind_attempt +
                              " attempts...will retry.");
            performClose(bex);
            prepareConnection();
        }
        else
        {
            // Give up.
            handleFatalConnectionFailure(bex);
        }
    }


    /**
     * Starts connecting the channel to the remote host.
     */
    private void initiateConnection()
    {
        try
        {
            // The owner hears channelInitiated only once per connection effort, not again on each
            // rebind retry or on each failover to another address.
            if ((_rebind_attempt == 0) && (_ip_connection_attempt == 0) )
                _owner.channelInitiated(_channel, _host, _port);

            // Bind to a local address, if any
            InetAddress bind_addr = _context.getNetworkInterface();
            InetSocketAddress bind_saddr = null;

            if ( bind_addr != null )
                bind_saddr = new InetSocketAddress(bind_addr, 0 );	

            if ( _debug_progress ) 
                Debug.log.out("BaseChannelHandler.initiateConnection() " + 
                              this.toString() + 
                              " - attempting to connect" + " to " +
                              _host + ":" + _port + " from " + bind_saddr);

            // Determine the default record type for selecting a proper IP address
            if (bind_addr instanceof Inet4Address)
            {
                _hostname_record_type = RecordType.IPv4;
            }
            else if (bind_addr instanceof Inet6Address)
            {
                _hostname_record_type = RecordType.IPv6;
            }
            else
            {
                _hostname_record_type = _context.getDefaultDnsRecordType();
            }

            // The record is kept across retries so that advanceToAlternateOf can step through its
            // addresses. reset() clears it to null so the next connection resolves the name again.
            if ( _hostname_record == null )
            {
                _hostname_record = _context.getHostnameResolver().getRecord(_host,_hostname_record_type, _context.getDefaultDnsRefreshMode());
            }

            // Now get the address.
            InetAddress server_addr = _hostname_record.getAddress(_hostname_record_type);

            // -------------------------------------------------------------------------------------------------------
            // Now connect to the server
            // -------------------------------------------------------------------------------------------------------

            // Only connect one at a time.
            synchronized (BIND_LOCK)
            {
                if (bind_saddr != null)
                    _channel.socket().bind(bind_saddr);

                _channel_initiation_time = System.nanoTime();
                _channel.connect(new InetSocketAddress(server_addr,_port));
            }
        }
        catch (BindException bex)
        {
            handleBindException(bex);
        }
        catch (SocketException sex)
        {
            handleRemoteConnectionFailure(sex);
        }
        catch (IOException ioe)
        {
            handleFatalConnectionFailure(ioe);
        }
        catch (UnresolvedAddressException e)
        {
            // Will never attempt to connect again.
            handleFatalConnectionFailure(e);
        }
    }


    /**
     * Called when the hostname cannot be resolved or if another fatal
     * (non-IP failover) error occurs during a connection attempt.
     *
     * @param error
     *            the cause of the failure
     */
    private void handleFatalConnectionFailure(Exception error)
    {
        if (_debug_progress || _debug_summary)
            Debug.log.out("BaseChannelHandler " + toString() + " - connection failed.", error);

        closeWithoutNotification(error);
        _owner.channelConnectionFailed(error);
    }


    /**
     * Handles a connection failure by automatically failing over to the next available address.
     *
     * @param error
     *            the cause of the failure
     */
    private void handleRemoteConnectionFailure(SocketException error)
    {
        // The limit is the smaller of the number of addresses and the configured maximum. For
        // example, with 3 addresses and a maximum of 2, the second failure is fatal. If there are
        // no addresses, the limit is 0 and the first failure is fatal.
        int max_attempts = Math.min(_hostname_record.countAddresses(_hostname_record_type),
                                    _context.getMaxIPConnectionAttemptsPerHostname());

        _ip_connection_attempt++;

        if (_ip_connection_attempt >= max_attempts)
        {
            // The attempt limit was reached, fail the connection.
            handleFatalConnectionFailure(error);
            return;
        }

        // Try again with another ip
        InetAddress prev_addr = _hostname_record.getAddress(_hostname_record_type);
        // Advancing changes which address getAddress returns next, so prev_addr must be read
        // before this call and next_addr after it.
        _hostname_record.advanceToAlternateOf(prev_addr);
        InetAddress next_addr = _hostname_record.getAddress(_hostname_record_type);

        if (_debug_progress || _debug_summary)
        {
            Debug.log.out("BaseChannelHandler.connect() - failed connection attempt " +
                          _ip_connection_attempt + " at " + prev_addr + 
                          ", will retry at " + next_addr,
                          error);
        }

        try
        {
            _connection_feedback_listener.connectionToAddressFailed(this, prev_addr, next_addr, error);
        }
        catch ( RuntimeException rtex )
        {
            Debug.log.out("BaseChannelHandler.handleRemoteConnectionFailure() - unable to dispatch feedback listener:", rtex);
        }

        // Only the channel is closed, not reset, so the attempt counter and the hostname record
        // both survive into the retry.
        performClose(error);
        prepareConnection();
    }


    /**
     * Completes a pending connection and notifies the owner.
     */
    @Override
    public void connect()
    {
        try
        {
            // false means the connect is still in progress. Once the idle timeout has passed, this
            // becomes a SocketTimeoutException and the effort fails fatally. Otherwise it is only
            // logged, and the code falls through to report the channel as connected.
            if (!_channel.finishConnect())
            {
                if ( requiresForcedWakeupNow() )
                    throw new SocketTimeoutException(getElapsedTimeSinceLastEventMs() + "ms" );
                else
                    Debug.log.out("BaseChannelHandler.connect() " + toString() +
                                  " - connection failed but no exeption was thrown??? " + this, new Exception());
            }

            if ( _debug_progress || _debug_summary )
                Debug.log.out("BaseChannelHandler.connect() " + toString() + " - connection opened to " + _host + ":" + _port);

            // Connection is complete
            _owner.channelConnected(_channel);
            // Only the rebind counter is cleared on success. The address-attempt counter and the
            // hostname record are cleared only by reset().
            _rebind_attempt = 0;
        }
        catch ( BindException bex )
        {
            handleBindException(bex);
        }
        catch ( ConnectException cex )
        {
            handleRemoteConnectionFailure(cex);
        }
        catch ( NoRouteToHostException nrhe )
        {
            handleRemoteConnectionFailure(nrhe);
        }
        catch (IOException ioe)
        {
            if (_debug_connect_error)
                Debug.log.out("BaseChannelHandler.connect() " + toString(), ioe);

            handleFatalConnectionFailure(ioe);
        }
        finally
        {
            _last_event_NT = System.nanoTime();
        }
    }


    /**
     * Reads data from the channel.  If it is closed, close the channel.
     */
    @Override
    public final void read()
    {
        try
        {
            readImpl();
        }
        finally
        {
            _last_event_NT = System.nanoTime();
        }
    }


    /**
     * Reads data from the channel.  If it is closed, close the channel.
     */
    private void readImpl()
    {
        if ( _debug_progress )
            Debug.log.out("BaseChannelHandler.read() " + toString() + " - will try to read something.");

        IOException ioe = null;
        int bytes_read = _total_bytes_read;

        // Process the data that was incoming
        boolean channel_might_have_more = false;

        try
        {
            channel_might_have_more = readAndDeliver();

            // Make sure that data was actually read before assuming the socket is
            // still healthy.
            if ( channel_might_have_more && (bytes_read == _total_bytes_read) &&
                 requiresForcedWakeupNow() )
                ioe = new SocketTimeoutException();
        }
        catch (IOException e)
        {
            if (_debug_progress)
                Debug.log.out("BaseChannelHandler.read() " + toString() +
                              "\n  exception reading input - closing.", e);
            ioe = e;
        }

        // Close the connection on an error.
        if ((!channel_might_have_more) || (ioe != null))
        {
            close(ioe);
        }
    }


    /**
     * Delivers bytes read from the server to our owner.
     *
     * @param buf
     *            a buffer containing the bytes to deliver.
     */
    protected void deliverBytesRead(ByteBuffer buf)
    {
        // The listener hears the buffer first and the owner after it, so the listener must leave
        // the buffer's position as it found it, or the owner will see fewer bytes.
        if ( _channel_io_listener != null )            
            _channel_io_listener.channelBytesRead(this, buf);

        _owner.processInputBytes(buf);
    }


    /**
     * Reads as much as data as possible from the connection and delivers it
     * to our owner.
     *
     * @return false if the channel is not connected or was closed by the server.
     * @throws IOException
     *                 if there was a problem
     */
    protected boolean readAndDeliver() throws IOException
    {
        // Repeat while we have more data to read
        boolean more_data;
        do
        {
            // Read some data
            ByteBuffer buf = _runner._buffers.getInputBuffer();
            if (!this.fillInputBuffer(buf))
                return false;

            // Do we have more data to read?
            // i.e. If we filled the whole buffer capacity
            //      then assume there is more to read and try again.
            if (buf.hasRemaining())
                more_data = false;
            else
                more_data = true;

            // Prepare to deliver the contents of the buffer
            buf.flip();

            // Only deliver if there is data.
            if (buf.hasRemaining())
                this.deliverBytesRead(buf);

        } while (more_data);

        return true;
    }


    /**
     * Fills the argument buffer with data from the channel.
     *
     * @param buf
     *            the buffer to read into.
     * @return false if the channel is closed
     * @throws IOException
     *             if there was an error reading.
     */
    protected final boolean fillInputBuffer(ByteBuffer buf)
        throws IOException
    {
        if ((_channel == null) || (!_channel.isOpen()) || (!_channel.isConnected()))
            return false;

        // Read some data into the buffer
        int bytes_read = _channel.read(buf);
        // A negative count means end of stream. Returning false makes readImpl close the channel
        // without an error cause.
        if (bytes_read < 0)
            return false;

        try
        {
            _raw_data_listener.bytesReceived(this, bytes_read);
        }
        catch ( RuntimeException rtex )
        {
            Debug.log.out("BaseChannelHandler.fillInputBuffer() - exception notifying raw data transfer listener", rtex);
        }

        // Track the total bytes read
        _total_bytes_read += bytes_read;
        if ( _debug_progress ) 
            Debug.log.out("BaseChannelHandler.fillInputBuffer() " + toString() +
                          " - # bytes read into buffer = " + bytes_read);
        
        return true;
    }


    /**
     * Sends the data queued for output to the server.
     */
    public void initateOutput()
    {
        if ( _debug_progress )
            Debug.log.out("BaseChannelHandler.initateOutput() " + toString());

        // Start the connection if it hasn't been started yet.
        prepareConnection();

        // Assume there is more data available, without asking
        _owner_has_more_data_to_write = true;

        // Ask that this channel be serviced as soon as possible
        _runner.requestService(this);
    }


    /**
     * Asks that this channel be serviced as soon as possible.
     */
    public void requestService()
    {
        // Ask that this channel be serviced as soon as possible
        _runner.requestService(this);
    }


    /**
     * Write the data queued for output to the server.
     *
     * If data is to be sent:
     * 1) fill the buffer using the owner;
     * 2) send the buffer;
     * 3) keep trying for more data;
     * 4) keep track of the bytes sent;
     * 5) keep the channel open until the request is completely sent.
     *
     * @see com.dalvinia.net.io.IOChannelHandler#write()
     */
    @Override
    public void write()
    {
        if ( _debug_progress )
            Debug.log.out("BaseChannelHandler.write() " + toString() +
                          " - will try to write something.");

        try
        {
            writeImpl();
        }
        finally
        {
            _last_event_NT = System.nanoTime();
        }
    }


    /**
     * Write the data queued for output to the server.
     *
     * If data is to be sent:
     * 1) fill the buffer using the owner;
     * 2) send the buffer;
     * 3) keep trying for more data;
     * 4) keep track of the bytes sent;
     * 5) keep the channel open until the request is completely sent.
     *
     * @see com.dalvinia.net.io.IOChannelHandler#write()
     */
    private void writeImpl()
    {
        // Repeat as long as we have data to write.
        int bytes_written = 0;
        while (this.haveMoreDataToWrite(_output_buffer))
        {
            // This call refills only when the buffer is empty, so bytes left over from a short
            // write are always sent before new data is taken from the owner.
            fillOutputBuffer(_output_buffer);
            int bytes_remaining = _output_buffer.remaining();
            if ( _debug_progress )
                Debug.log.out("BaseChannelHandler.write() " + toString() +
                              " - have " + bytes_remaining + " bytes to write.");

            if (( _channel == null) || (!_channel.isConnected()) )
            {
                // Can't write - the channel is closed.
                close(null);
                return;
            }

            int current_bytes_written;
            try
            {
                current_bytes_written = _channel.write(_output_buffer);
                _total_bytes_written += current_bytes_written;
                bytes_written += current_bytes_written;
            }
            catch (IOException ioe)
            {
                if ( _debug_progress )
                    Debug.log.out("BaseChannelHandler.write() " +
                                  toString() + 
                                  " - unable to write to server.");
                close(ioe);
                return;
            }

            try
            {
                _raw_data_listener.bytesWritten(this, current_bytes_written);
            }
            catch ( RuntimeException rtex )
            {
                Debug.log.out("BaseChannelHandler.writeImpl() - exception from data listener", rtex);
            }

            if ( _debug_progress ) 
                Debug.log.out("BaseChannelHandler.write() " +
                              toString() + " wrote " + current_bytes_written +
                              " bytes (of " + bytes_remaining + " available)");

            // Did we finish writing the buffer?  Stop here if we didn't
            // since we must have blocked on the write attempt.
            if (current_bytes_written < bytes_remaining)
            {
                if ( _debug_progress )
                    Debug.log.out("BaseConnectionHandler.write() - must wait to complete");
                return;
            }
        }

        // If something was actually written, then check if the output is complete
        if ((bytes_written > 0) && (!_owner_has_more_data_to_write))
            checkOutputCompletion();

        if ( _debug_progress )
            Debug.log.out("BaseChannelHandler.write() " +
                          toString() + " - done.");
    }


    /**
     * Checks if the output is complete and takes an action if so.
     */
    protected void checkOutputCompletion()
    {
        _owner.outputComplete();
    }


    /**
     * Returns true if there is more data queued for output.
     *
     * @param buf
     *            a buffer containing data to be written.
     * @return true if there is still more data to write.
     */
    protected boolean haveMoreDataToWrite(ByteBuffer buf)
    {
        return (_owner_has_more_data_to_write ||
                buf.hasRemaining());
    }


    /**
     * Queues the next bytes of data for output.  Will do nothing if
     * incoming buffer is not empty.
     *
     * @param buf
     *            a buffer to hold the bytes to be written.
     */
    protected void fillOutputBuffer(ByteBuffer buf)
    {
        // If there is already data in the buffer, don't put
        // any more data in the buffer.
        if (buf.remaining() > 0)
            return;

        // Read the next chunk of data to output
        buf.clear();
        _owner_has_more_data_to_write = _owner.getOutputBytes(buf);
        // After the owner writes into the buffer, the flip turns it from fill mode into drain
        // mode: the limit becomes the number of bytes written and the position returns to zero.
        buf.flip();

        // Notify the channel listening to the bytes that are about to be sent
        if ( ( _channel_io_listener != null ) && ( buf.remaining() > 0 ) )
            _channel_io_listener.channelBytesWritten(this, buf, buf.remaining());
    }


    /**
     * Reallocates the output buffer to a different size.
     *
     * @param size
     *            the new size of the buffer
     * @return the reallocated buffer.
     */
    protected ByteBuffer reallocateOutputBuffer(int size)
    {
        _output_buffer = ByteBuffer.allocate(size);

        _output_buffer.clear();
        // The clear-then-flip pair makes the new buffer empty (limit zero) rather than full of
        // zeros, so none of its initial contents are ever written to the channel.
        _output_buffer.flip();

        return _output_buffer;
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Simple statistics
    //
    //////////////////////////////////////////////////////////////////////////////////////


    /**
     * Returns the total number of bytes written by this channel.
     */
    public int getBytesWritten()
    {
        return _total_bytes_written;
    }


    /**
     * Resets the total bytes written counter to zero.
     */
    public void resetBytesWritten()
    {
        _total_bytes_written = 0;
    }


    /**
     * Returns the total number of bytes read by this channel.
     */
    public int getBytesRead()
    {
        return _total_bytes_read;
    }


    /**
     * Resets the total bytes read counter to zero.
     */
    public void resetBytesRead()
    {
        _total_bytes_read = 0;
    }


    /**
     * Returns the amount of time that has elapsed since the channel for this
     * transfer was initiated.
     *
     * @param units
     *            The units in which the time should be returned.
     * @return the amount of time elapsed since the channel was initialized
     */
    @Override
    public long getTimeSinceChannelInitiation(TimeUnit units)
    {
        // This is only meaningful once a connect has started. Before that, the initiation time is
        // 0 and the result is measured from an arbitrary nanoTime origin.
        return units.convert(System.nanoTime() - _channel_initiation_time, TimeUnit.NANOSECONDS);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Object overrides
    //
    //////////////////////////////////////////////////////////////////////////////////////


    @Override
    public String toString()
    {
        if ( _host != null )
            return "#" + _channel_num +"-" + _host + ":" + _port;
        else
            return "#" + _channel_num + "-" + _remote_address + ":" + _port;
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Direct I/O Logging Support
    //
    //////////////////////////////////////////////////////////////////////////////////////


    /**
     * Adds a target to receive ChannelIOListener callbacks.
     *
     * @param target
     *        The target of the callback
     */
    public void addChannelIOListener(ChannelIOListener target)
    {
        // The dispatcher and its proxy are created on the first add and never removed, so the
        // listener field stays non-null after all targets are gone. With no targets, calls to it
        // just return.
        if ( _channel_io_listener_manger == null )
        {
            _channel_io_listener_manger = new MethodDispatcher(ChannelIOListener.class);
            _channel_io_listener = (ChannelIOListener) MethodDispatcher.getImplementation(_channel_io_listener_manger);
        }

        _channel_io_listener_manger.addTarget(target);
    }


    /**
     * Removes a target from receiving ChannelIOListener callbacks.
     *
     * @param target
     *        The target to remove
     */
    public void removeChannelIOListener(ChannelIOListener target)
    {
        if ( _channel_io_listener_manger != null )
            _channel_io_listener_manger.removeTarget(target);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Socket normal/abnormal termination and timeout support
    //
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Timestamp of the last event communicated by this channel, used by the
     * timeout mechanism.
     */
    private long _last_event_NT = System.nanoTime();


    /**
     * Returns the amount of time that elapsed since the last event was processed
     * by this channel.
     *
     * @return the amount of time elapsed since the last event in milliseconds.
     */
    public final long getElapsedTimeSinceLastEventMs()
    {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - _last_event_NT);
    }


    /**
     * Returns the time until a forced socket wakeup is required to prevent
     * a socket timeout.
     *
     * @return the number of milliseconds before timeout will occur
     */
    @Override
    public final long getMillisecondsUntilForcedWakeup()
    {
        // The result goes negative once the idle time passes the timeout. With a 5000 ms timeout
        // and 6000 ms idle, it returns -1000.
        return _timeout_ms - getElapsedTimeSinceLastEventMs();
    }


    /**
     * Returns true if this channel requires that a wake-up be performed or
     * there should not be a problem.
     */
    @Override
    public final boolean mayRequireForceWakeup()
    {
        // Only a positive timeout is active. Both NO_TIMEOUT (0) and any negative value turn
        // timeout checks off.
        return (_timeout_ms > 0);
    }


    /**
     * Returns true if this channel has timed out due to inactivity.
     */
    @Override
    public final boolean requiresForcedWakeupNow()
    {
        return mayRequireForceWakeup() &&
               ( getMillisecondsUntilForcedWakeup() <= 0L ) ;
    }


    /**
     * Specifies how long this channel can be idle before it will be woken up
     * by the I/O thread to determine if it has been closed.
     */
    private long _timeout_ms = NO_TIMEOUT;


    /**
     * Value that inidcates the user has not requested any maximum value to be
     * used when no data is sent.
     */
    public static final long NO_TIMEOUT = 0;


    /**
     * @see #setTimeoutMilliseconds
     */
    public final long getTimeoutMilliseconds()
    {
        return _timeout_ms;
    }

    
    /**
     * Specifies how long this channel can be idle before it will be woken up
     * by the I/O thread to determine if it has been closed.
     *
     * @param ms
     *           the number of milliseconds to wait before a channel times out.
     *           Any negative value indicates that no timeout will occur and can
     *           be used to clear a prevous timeout.
     * @see #NO_TIMEOUT
     */
    public final void setTimeoutMilliseconds(long ms)
    {
        _timeout_ms = ms;
    }


    /**
     * Resets the timeout counter.  No timeout will occur for another <code>_timeout_ms</code> milliseconds.
     */
    public final void resetTimeoutCounter()
    {
        _last_event_NT = System.nanoTime();
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Debugging Support
    //
    //////////////////////////////////////////////////////////////////////////////////////


    /**
     * Prints the current state of this object to the given writer.  This is intended
     * for use when debugging.  Derived classes may override {@link #dumpFields}
     * to add information that is specific to their operation.
     *
     * @param writer
     *            PrintWriter instance used to put the text
     * @param indent_level
     *            number of tabs per indent (typically, 0)
     */
    public void dumpState(PrintWriter writer, int indent_level)
    {
        String class_name = this.getClass().getSimpleName();

        BaseLogger.tabOut(indent_level, writer);    writer.print("--- ");     writer.print(class_name);     writer.println(" ---");
        dumpFields(writer, indent_level);
        BaseLogger.tabOut(indent_level, writer);    writer.print("--- ");
        // The closing rule is as wide as the header, with one dash per character of the class
        // name.
        for (int i = 0, len = class_name.length(); i < len; i++)
            writer.print('-');
        writer.println(" ---");
    }


    /**
     * Prints the current state of this object's fields to the given print writer.  This is intended
     * for use by derived classes so they can reuse the format we choose here.
     *
     * @param writer
     *            the PrintWriter to be used for output.
     * @param indent_level
     *            number of tabs per indent (typically, 0)
     */
    protected void dumpFields(PrintWriter writer, int indent_level)
    {
        // Record the host/port
        BaseLogger.tabOut(indent_level, writer);    writer.print("Destination: ");
        if ( _host != null )
            writer.print(_host);
        else
            writer.print(_remote_address);
        writer.print(':');                          writer.print(_port);            writer.print(" rebind attempt=");     writer.println(_rebind_attempt);

        // Current interest ops
        BaseLogger.tabOut(indent_level, writer);    writer.print("Connection OPs [");
        int ops = this.getInterestOps();
        writer.print((ops & SelectionKey.OP_ACCEPT) == SelectionKey.OP_ACCEPT    ?   'A'   :   'a');
        writer.print((ops & SelectionKey.OP_CONNECT)== SelectionKey.OP_CONNECT   ?   'C'   :   'c');
        writer.print((ops & SelectionKey.OP_READ)   == SelectionKey.OP_READ      ?   'R'   :   'r');
        writer.print((ops & SelectionKey.OP_WRITE)  == SelectionKey.OP_WRITE     ?   'W'   :   'w');
        writer.println(']');

        // Timeout information
        BaseLogger.tabOut(indent_level, writer);    writer.print("timeout=");       writer.print(_timeout_ms);      writer.print("ms, elapsed since event=");
        DateUtil.writeMeasuredNanoTime(System.nanoTime() - _last_event_NT, writer);
                                                                                    writer.println();

        // Transfer information
        BaseLogger.tabOut(indent_level, writer);    writer.print("channel=");       writer.println(_channel);
        BaseLogger.tabOut(indent_level, writer);    writer.print("total bytes out=");   writer.print(_total_bytes_written);     writer.print(", more to write=");  writer.print(_owner_has_more_data_to_write);    writer.print(", buffer=");     writer.println(_output_buffer);
        BaseLogger.tabOut(indent_level, writer);    writer.print("total bytes in=");    writer.print(_total_bytes_read);         writer.print(", buffer=");  writer.println(_output_buffer);
    }


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Instance data
    //
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Lock used so that only one channel at a time binds to a local
     * interface/port and starts connecting.
     */
    private static final Object BIND_LOCK = new Object();


    /**
     * The time when this channel started setting up it's connection.
     */
    private long _channel_initiation_time = 0;


    /**
     * The IO hander that owns this channel handler
     */
    protected final IOChannelRunner _runner;


    /**
     * The object that owns this handler
     */
    protected final BaseChannelHandlerOwner _owner;


    /**
     * The NetworkContext that was used when this handler was created, or null
     * if this is an incoming connection that started at the remote endpoint.
     */
    protected final NetworkContext _context;


    /** 
     * Counter we use for assigning unique IDs to channels.
     */
    private static final AtomicInteger NEXT_CHANNEL_NUM = new AtomicInteger();


    /**
     * The assigned number of this channel.
     */
    private final int _channel_num = NEXT_CHANNEL_NUM.incrementAndGet();


    /**
     * The number of times we had to rebind this channel.
     */
    private int _rebind_attempt = 0;


    /**
     * The hostname record for the remote we are trying to connect to (if any)
     * or null if no hostname was requested yet.
     */
    private HostnameRecord _hostname_record;


    /**
     * The type of record inside the hostname record that should be choosen.
     * It depends on the bind interface (see
     * {@link NetworkContext#getNetworkInterface()}).
     */
    private RecordType _hostname_record_type;


    /**
     * The number of times we've tried to connect to an IP address associated with
     * the current hostname.  This is used by the connection code to ensure the number
     * of connection attempts is limited by the
     * {@link NetworkContext#getMaxIPConnectionAttemptsPerHostname()} method.
     */
    private int _ip_connection_attempt = 0;


    /**
     * Notified when a connection attempt to an address fails and another address is tried.
     */
    private ConnectionFeedbackListener _connection_feedback_listener = DefaultConnectionFeedbackListener.DEFAULT_INSTANCE;


    /**
     * The remote address of an incoming connection, or null for an outgoing one.
     */
    protected InetAddress _remote_address;


    /**
     * The host that we're getting data from.
     */
    protected String _host;


    /**
     * The port that we're talking to.
     */
    protected final int _port;


    /**
     * The buffer used to queue data for output.
     */
    protected ByteBuffer _output_buffer = ByteBuffer.allocate(16665);


    /**
     * True if there is un-written data to be written.
     */
    private boolean _owner_has_more_data_to_write = false;


    /**
     * Tracks the total number of bytes written to the server.
     */
    private int _total_bytes_written = 0;


    /**
     * Tracks the total number of bytes read from the server.
     */
    private int _total_bytes_read = 0;


    /**
     * Listeners interested in receieving notifications of data transfers
     * going over this connection.  The default is a NO-OP
     */
    private RawDataTransferListener _raw_data_listener = RawDataTransferAdapter.NO_OP_ADAPTER;


    //////////////////////////////////////////////////////////////////////////////////////
    //
    //  Debugging support
    //
    //////////////////////////////////////////////////////////////////////////////////////

    public static boolean _debug_progress = DebugProperties.getDebugState("BaseChannelHandler.progress");

    public static boolean _debug_summary = DebugProperties.getDebugState("BaseChannelHandler.summary");

    public static boolean _debug_connect_error = DebugProperties.getDebugState("BaseChannelHandler.connect_error");


    /**
     * Sets the RawDataTransferListener that will be notified when
     * data is transferred on this connection.
     *
     * @param listener
     *          the listener to set, never null
     * @see RawDataTransferListener
     */
    public void setRawDataTransferListener(RawDataTransferListener listener)
    {
        if ( listener == null )
            throw new NullPointerException("listener");

        _raw_data_listener = listener;
    }


    /**
     * Sets a new ConnectionFeedbackListener for this channel.
     *
     * @param listener
     *   the ConnectionFeedbackListener to set
     */
    public void setConnectionFeedbackListener(ConnectionFeedbackListener listener)
    {
        if ( listener == null )
            throw new NullPointerException("listener");

        _connection_feedback_listener = listener;
    }


    /**
     * Returns the cached hostname or null if the host was not specified.
     */
    public String getHostname()
    {
        // The hostname lookup for an incoming connection is done at most once and stored in _host.
        // After that, toString and dumpFields print the name instead of the address.
        if ( ( _host == null ) && ( _remote_address != null ) )
            _host = _remote_address.getHostName();
        return _host;
    }


    /**
     * Returns a description of the connection of interest to this handler
     * or null if not known.
     *
     * @return an instanceo describing the connection
     */
    public DirectConnectionEndPoint getEndPoint()
    {
        SocketChannel channel = _channel;
        // This returns null both when there is no channel and when the socket is not yet
        // connected.
        if ( channel == null )
            return null;

        SocketAddress addr = channel.socket().getRemoteSocketAddress();
        if ( addr == null )
            return null;
        return new DirectConnectionEndPoint(_host, addr);
    }


}
