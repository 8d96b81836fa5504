package com.dalvinia.net.io;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Interface implemented by the owners of BaseChannelHandler objects.
 *
 * @see com.dalvinia.net.io.BaseChannelHandler
 */
public interface BaseChannelHandlerOwner
{
    /**
     * Gets bytes that should be delivered to the remote endpoint.
     *
     * @param buf
     *   the incoming buffer to fill up
     * @returns true if there are more bytes to deliver
     */
    public boolean getOutputBytes(ByteBuffer buf);


    /**
     * Processes a chunk of bytes from the network.
     *
     * @param buf
     *   the buffer containing the bytes to process
     */
    public void processInputBytes(ByteBuffer buf);


    /**
     * Informs the owner that output is complete and nothing more will be sent later.
     */
    public void outputComplete();


    /**
     * Called when the channel is closed.
     *
     * @param cause
     *   an optional exception describing the fault that caused the channel to close
     */
    public void channelClosed(Throwable cause);


    /**
     * Called after a channel is initiated.
     *
     * @param channel
     *   the opened network channel, never null.
     * @param hostname
     *   the hostname this channel is being connected to
     * @param port
     *   the port being open on the given host for connections
     */
    public void channelInitiated(SocketChannel channel,
                                 String hostname,
                                 int port);


    /**
     * Called after a connection has been established and is ready to use.
     *
     * @param channel
     *   the channel that was connected
     */
    public void channelConnected(SocketChannel channel);


    /**
     * Called if a channel could not connect to its endpoint.
     *
     * @param cause
     *   an optional exception describing the failure
     */
    public void channelConnectionFailed(Throwable cause);


    /**
     * Requests the owner perform some regular update or task.
     */
    public void service();
}
