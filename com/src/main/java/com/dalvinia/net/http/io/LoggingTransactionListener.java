/*
 * Writes each transaction callback to the debug log together with the handler's connection, and
 * for the request and response events the full message text. The only state is the static flag
 * that decides how the response is printed. The request callback reads the request from the
 * transaction, so it relies on the request being set before requestCompleted fires, as
 * BrowserConnectionHandler does by calling setRequest first.
 */
package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpTransaction;

public class LoggingTransactionListener implements TransactionListener
{

  @Override
  public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingTransactionListener.requestStarted()");
    Debug.log.out("  transaction: " + transaction);
    Debug.log.out("  connection: " + connection.getConnection());
  }

  @Override
  public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingTransactionListener.requestCompleted()");
    Debug.log.out("  connection: " + connection.getConnection());
    // The request text starts on a new line after a CRLF, so multi-line messages keep their own
    // layout in the log.
    Debug.log.out("  request: \r\n" + transaction.getRequest().toString());
  }

  @Override
  public void responseStarted(HttpTransaction transaction,ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingTransactionListener.responseStarted()");
    Debug.log.out("  connection: " + connection.getConnection());
    Debug.log.out("  transaction: " + transaction);
  }

  @Override
  public void responseCompleted(HttpTransaction transaction,ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingTransactionListener.responseCompleted()");
    Debug.log.out("  connection: " + connection.getConnection());
    // The boolean passed to toString comes from the showContent debug property rather than from
    // the handler's own settings.
    Debug.log.out("  response: \r\n" + transaction.getResponse().toString(_debug_show_content));
  }

  @Override
  public void transactionRestartedForCAN(HttpTransaction transaction,ChannelConnectionHandler connection)
  {
    Debug.log.out("LoggingTransactionListener.transactionRestartedForCAN()");
    Debug.log.out("  connection: " + connection.getConnection());
  }

  @Override
  public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler connection,Error error)
  {
    Debug.log.out("LoggingTransactionListener.transactionfailure()");
    Debug.log.out("  connection: " + connection.getConnection());
    Debug.log.out("  transaction: " + transaction);
    // The error is printed through its toString, unlike LoggingConnectionListener, which prints
    // getDescription.
    Debug.log.out("  error: " + error);
  }

  /**
   * Read once when the class loads; being public and non-final, it can also be switched at run
   * time.
   */
  public static boolean _debug_show_content = DebugProperties.getDebugState("LoggingTransactionListener.showContent");

}
