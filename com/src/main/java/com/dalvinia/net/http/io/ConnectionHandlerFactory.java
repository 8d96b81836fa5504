/*
 * Chooses between the whole-message and the streaming handler classes, each with an SSL variant
 * that is picked when isSecured is true; the caller decides security, and the factory does not
 * inspect the connection.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.io.IOChannelRunner;

public class ConnectionHandlerFactory
{
  public static BrowserConnectionHandler createWholeMessageBrowserConnectionHandler(IOChannelRunner runner, ChannelConnection conn, boolean isSecured)
  {
    if (isSecured)
      return new WholeMessageBrowserConnectionHandlerSSL(runner, conn);
    else
      return new WholeMessageBrowserConnectionHandler(runner, conn);
  }

  public static BrowserConnectionHandler createStreamingBrowserConnectionHandler(IOChannelRunner runner, ChannelConnection conn, boolean isSecured)
  {
    if (isSecured)
      return new StreamingBrowserConnectionHandlerSSL(runner, conn);
    else
      return new StreamingBrowserConnectionHandler(runner, conn);
  }
}
