/*
 * Fetches URLs with HTTP GET from a timer task, turning the client's asynchronous callbacks into
 * blocking calls. Subclasses put their work in doWork(), which calls getUrl(). getUrl() queues a
 * transaction on a lazily built client and waits on this object's monitor. It wakes when
 * responseCompleted or transactionFailure, which are registered on each new connection, store a
 * result and notify. Status 200 is returned, 301 and 307 redirects are followed with loop
 * detection, and anything else gives null.
 */
package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.client.ListDrivenClient;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.util.ArrayList;
import java.util.TimerTask;

public abstract class UrlDownloader extends TimerTask implements ConnectionListener, TransactionListener
{
   @Override
   public void run()
   {
      try
      {
         doWork();
      }
      catch(Exception e)
      {
         // Exceptions from doWork are logged and not rethrown, so they do not cancel the Timer
         // thread running this task.
         Debug.log.out("UrlDownloader.run() - unexpected exception thrown from doWork()", e);
      }
      finally
      {
         // The client is stopped after every run, even a failed one, and _client is cleared;
         // later getUrl() calls then build a new client.
         if ( _client != null )
         {
            _client.stop();
            _client = null;
         }
      }
   }

   /**
    * Runs inside run() on the timer thread and may call getUrl() any number of times. The client
    * built for those calls lives until this method returns.
    */
   protected abstract void doWork();

   /********************************************************************************************************/
   //  URL downloading interface
   /********************************************************************************************************/

   protected synchronized HttpResponse getUrl(final String url)
   {
      return(getUrl(url, false));
   }

   /**
    * Passing false starts a new forward chain, while recursive redirect calls pass true to keep
    * it. Holding the monitor across the wait works because wait() releases it, letting the
    * synchronized listener callbacks store the result.
    */
   protected synchronized HttpResponse getUrl(final String url, boolean redirected)
   {
      if ( ! redirected )
         _forward_chain.clear();

      initNetworking();

      // Both results are cleared before the request, so the wait loop cannot end on the previous
      // call's response or error.
      _error = null;
      _response = null;

      HttpTransaction transaction = new HttpTransaction();
      // Whether the request goes through a proxy follows the proxy factory built in
      // initNetworking().
      transaction.setRequest(HttpRequestFactory.createGET(new HttpUrl(url), _proxy.useProxy()));
      try
      {
         _client.addTransaction(transaction);
         do // guard against spurious wakeups
         {
            wait();
         } while ( _error == null && _response == null );
      }
      catch(InterruptedException e)
      {
         // An interrupt ends the wait with no result. The client is stopped and discarded so that
         // a later call builds a fresh one.
         Debug.log.out("UrlDownloader.getUrl() - unable to complete " + url, e);
         _client.stop();
         _client = null;
         return(null);
      }

      if ( _error != null )
      {
         Debug.log.out("UrlDownloader.getUrl() - " + url  + " - " + _error);
         return(null);
      }

      int status = _response.getStatusLine().getStatusCode();
      switch( status )
      {
         case 301: // moved permanently
         case 307: // temporary redirect
         {
            String location = _response.getHeaders().getHeaderValueByID(HeaderID.LOCATION);
            if ( location != null )
            {
               // Example: if A redirects to B, A is recorded and B is fetched; if B then redirects
               // back to A, A is found in the chain and null is returned. A URL that redirects to
               // itself is fetched twice, since it is recorded only when its first redirect is
               // followed.
               if ( _forward_chain.indexOf(location) < 0 )
               {
                  _forward_chain.add(url);
                  return(getUrl(location, true));
               }

               Debug.log.out("UrlDownloader.getUrl() - found loop in forward chain: " + location);
               return(null);
            }
            // A 301 or 307 without a Location header falls through to the unexpected status log
            // and returns null, the same as 302, 404 and other statuses.
            break;
         }
         case 200:
            return(_response);

         default:
            break;
      }

      Debug.log.out("UrlDownloader.getUrl() - unexpected status on " + url + " - " + _response.getStatusLine());
      return(null);
   }

   private void initNetworking()
   {
      if ( _client != null )
         return;

      // The client is built when none exists and reused by later calls, with one connection per host and the
      // support servlet timeout.
      _proxy = ProxyAddressFactoryFactory.createDirectRepresentation(ProxyConfigurationManager.getInstance().getNetworkProxySettings());

      NetworkContext context = new NetworkContext(_proxy, null);
      context.setPreserveRawContent(false);
      context.setMaxConnectionsPerHost(1);
      context.setSocketTimeout( SystemProperties.getInstance().getSupportServletTimeout().toMilliSeconds() );

      _client = new ListDrivenClient();
      _client.setContext(context);
      _client.start();
      // The connection listener is added after start. Through connectionInitiated, it attaches
      // this object to each new connection as a transaction listener.
      _client.addConnectionListener(this);
   }

   /********************************************************************************************************/
   //  ConnectionListener
   /********************************************************************************************************/

   @Override
   public void connectionOpened(ChannelConnectionHandler connection_handler) {}

   @Override
   public void connectionClosed(ChannelConnectionHandler connection_handler, com.aldelix.util.Error error ) {}

   @Override
   public void connectionInitiated(ChannelConnectionHandler connection_handler)
   {
      // Add this class as a transaction listener.
      connection_handler.addTransactionListener(this);
   }

   /*********************************************************************
   * TransactionListener Methods
   **********************************************************************/

   @Override
   public void requestStarted(HttpTransaction transaction, ChannelConnectionHandler connection_handler) {}

   @Override
   public void requestCompleted(HttpTransaction transaction, ChannelConnectionHandler connection_handler) {}

   @Override
   public void responseStarted(HttpTransaction transaction, ChannelConnectionHandler connection_handler) {}

   @Override
   public void transactionRestartedForCAN(HttpTransaction transaction, ChannelConnectionHandler connection_handler) {}

   @Override
   synchronized public void responseCompleted( HttpTransaction transaction, ChannelConnectionHandler connection_handler )
   {
      ServerConnectionHandler handler = (ServerConnectionHandler)connection_handler;
      // Stores a clone made by HttpResponseFactory rather than the handler's own response object.
      // The cast throws ClassCastException for any handler that is not a ServerConnectionHandler.
      _response = HttpResponseFactory.cloneResponse(handler.peekResponse());
      notify();
   }

   @Override
   synchronized public void transactionFailure(HttpTransaction transaction, ChannelConnectionHandler connection_handler, com.aldelix.util.Error error)
   {
      // Wakes getUrl(), which logs the error and returns null.
      _error = error;
      notify();
   }

   /********************************************************************************************************/
   //  Attributes
   /********************************************************************************************************/

   private iProxyAddressFactory _proxy;
   /**
    * Null between runs and after an interrupted request; initNetworking() builds it on demand.
    */
   private ListDrivenClient _client;

   private com.aldelix.util.Error _error;
   private HttpResponse _response;

   /**
    * URLs already redirected away from in the current getUrl() chain. It is cleared on each call
    * that is not a redirect.
    */
   private ArrayList<String> _forward_chain = new ArrayList<String>();
}
