/*
 * Writes each connection lifecycle callback to the debug log as one line naming the event,
 * followed by indented lines for the handler and its connection. It keeps no state and passes
 * nothing on.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.Error;

public class LoggingConnectionListener implements ConnectionListener
{

  @Override
  public void connectionInitiated(ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingConnectionListener.connectionInitiated()");
    Debug.log.out("  handler: " + connection);
    Debug.log.out("  connection: " + connection.getConnection());
  }

  @Override
  public void connectionOpened(ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingConnectionListener.connectionOpened()");
    Debug.log.out("  handler: " + connection);
    Debug.log.out("  connection: " + connection.getConnection());
  }

  @Override
  public void connectionClosed(ChannelConnectionHandler connection, Error error)
  {
    Debug.log.out("LoggingConnectionListener.connectionClosed()");
    Debug.log.out("  handler: " + connection);
    Debug.log.out("  connection: " + connection.getConnection());
    // A normal close is reported with a null error, so the error line appears only for failures.
    if (error != null)
      Debug.log.out("  error: " + error.getDescription());
  }
}
