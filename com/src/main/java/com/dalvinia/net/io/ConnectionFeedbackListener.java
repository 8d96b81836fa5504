package com.dalvinia.net.io;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Callback interface notified by various channel handlers when an attempt to {@linkplain BaseChannelHandler
 * establish a network connection} fails.
 */
public interface ConnectionFeedbackListener {
   /**
    * Callback method invoked when an attempt to establish a connection fails.
    *
    * @param channel the channel that was trying to establish a connection.
    * @param address the address that was the target of the connection attempt.
    * @param destination the destination address of the connection.
    * @param ex the exception that was thrown indicating that the connection was not successfully established.
    */
   void connectionToAddressFailed (BaseChannelHandler channel, InetAddress address, InetAddress destination,
                                   SocketException ex);
}
