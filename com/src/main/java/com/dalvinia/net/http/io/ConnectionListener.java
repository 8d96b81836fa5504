/*
 * Callbacks for the lifecycle of a connection handler; connectionClosed receives the closing
 * error, or null.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Error;

public interface ConnectionListener
{
  public void connectionInitiated(ChannelConnectionHandler connection);

  public void connectionOpened(ChannelConnectionHandler connection);

  public void connectionClosed(ChannelConnectionHandler connection, Error error);
}
