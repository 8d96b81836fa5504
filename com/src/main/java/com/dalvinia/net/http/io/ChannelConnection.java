/*
 * Wraps a non-blocking SocketChannel with the remote host, port and address it talks to. A
 * connection either opens its own channel and then calls connect, or adopts an existing one, with
 * or without a host name. The adopting constructors and connect call incrementOpenCount, while
 * connect and close call notifyOwner.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.SocketChannel;

public class ChannelConnection extends HttpConnection
{
  /**
   * Failure to open the channel or make it non-blocking is logged and rethrown unchecked, so no
   * object without a channel is returned.
   */
  public ChannelConnection()
  {
    try
    {
      _channel = SocketChannel.open();
      _channel.configureBlocking(false);
    }
    catch (IOException e)
    {
      Debug.log.out("ChannelConnection.ChannelConnection() - Unable to create the channel.", e);
      throw new RuntimeException("ChannelConnection.ChannelConnection() - Unable to create the channel.", e);
    }

  }

  /**
   * If the channel cannot be made non-blocking, close runs while the channel field is still null,
   * so only the owner is notified; the object keeps no channel and the open count is not
   * incremented.
   */
  public ChannelConnection(SocketChannel channel, String host, int port)
  {
    try
    {
      channel.configureBlocking(false);
    }
    catch (ClosedChannelException e)
    {
      Debug.log.out("ChannelConnection() - Why would we be working with a closed channel here?", e);
      close();
      return;
    }
    catch (IllegalBlockingModeException e)
    {
      Debug.log.out("ChannelConnection() - Why are we configuring the wrong blocking mode here?", e);
      close();
      return;
    }
    catch (IOException e)
    {
      Debug.log.out("ChannelConnection() - What other possible exceptions can be thrown here?", e);
      close();
      return;
    }

    _channel = channel;
    _host = host;
    _port = port;
    incrementOpenCount();
  }

  /**
   * The host stays null, so matches returns false for any host and toString shows the address
   * instead.
   */
  public ChannelConnection(SocketChannel channel)
  {
    try
    {
      channel.configureBlocking(false);
    }
    catch (ClosedChannelException e)
    {
      Debug.log.out("ChannelConnection() - Why would we be working with a closed channel here?", e);
      close();
      return;
    }
    catch (IllegalBlockingModeException e)
    {
      Debug.log.out("ChannelConnection() - Why are we configuring the wrong blocking mode here?", e);
      close();
      return;
    }
    catch (IOException e)
    {
      Debug.log.out("ChannelConnection() - What other possible exceptions can be thrown here?", e);
      close();
      return;
    }

    _channel = channel;
    _remote_address = _channel.socket().getInetAddress();
    _port = _channel.socket().getPort();
    incrementOpenCount();
  }

  public String getHost()
  {
    return _host;
  }

  public int getPort()
  {
    return _port;
  }

  /**
   * The address is cached lazily, from the socket when a channel exists and otherwise by a name
   * lookup on the host; a failed lookup is logged, null is returned and the next call tries again.
   */
  public InetAddress getRemoteAddress()
  {
    try
    {
      if (_remote_address == null)
      {
        if (_channel != null && _channel.socket() != null)
          _remote_address = _channel.socket().getInetAddress();
        else
          _remote_address = InetAddress.getByName(_host);

      }
    }
    catch (UnknownHostException e)
    {
      Debug.log.out("ChannelConnection.getRemoteAddress()", e);
    }

    return _remote_address;
  }

  /**
   * Host and port are stored and the owner notified before the attempt; in non-blocking mode the
   * call usually returns false and the connection completes later through finishConnect.
   */
  public boolean connect(String host, int port) throws IOException
  {
    _host = host;
    _port = port;
    incrementOpenCount();
    notifyOwner();
    return _channel.connect(new InetSocketAddress(host, port));
  }

  public SocketChannel getChannel()
  {
    return _channel;
  }

  public boolean isConnected()
  {
    if (_channel == null)
      return false;
    return _channel.isConnected();
  }

  public boolean isConnectionPending()
  {
    if (_channel == null)
      return false;
    return _channel.isConnectionPending();
  }

  /**
   * Close errors are ignored, and the owner is notified even when there is no channel.
   */
  public void close()
  {
    try
    {
      if (_channel != null && _channel.isOpen())
        _channel.close();
    }
    catch (IOException e)
    {
    }
    finally
    {
      notifyOwner();
    }
  }

  public boolean matches(String host, int port)
  {
    if (!host.equals(_host))
      return false;
    if (_port != port)
      return false;
    return true;
  }

  public String toString()
  {
    if (_host == null)
    {
      return _remote_address + ":" + _port;
    }
    else if (_remote_address == null)
      return _host + ":" + _port;
    else
      return _host + "/" + _remote_address + ":" + _port;
  }

  private SocketChannel _channel;
  private InetAddress _remote_address;
  private String _host;
  private int _port;
}
