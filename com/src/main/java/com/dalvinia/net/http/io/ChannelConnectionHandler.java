/*
 * Contract for a handler bound to one ChannelConnection, rebindable through setConnection, that
 * reports connection and transaction events to its registered listeners.
 */
package com.dalvinia.net.http.io;

public interface ChannelConnectionHandler
{
  public void setConnection(ChannelConnection connection);

  public ChannelConnection getConnection();

  public void addConnectionListener(ConnectionListener connection);

  public void removeConnectionListener(ConnectionListener connection);

  public void addTransactionListener(TransactionListener connection);

  public void removeTransactionListener(TransactionListener connection);

  public int handlerID();
}
