/*
 * Records browser traffic through two WebProxyServer instances, one plain and one secure, which
 * share a NetworkContext and an InterceptList, and turns completed, recordable transactions into
 * web page hits on an HTTPTestCase. When a proxy reports a new connection, the recorder subscribes
 * to that handler's transaction events. beginTransaction creates a TransactionTimingInfo in a
 * shared list, the request and response callbacks stamp it, and responseCompleted removes it and
 * passes it to the TransactionProcessor queue. That processor's thread runs examineTransaction,
 * which renames duplicate titles, feeds the WebPageGrouper and adds any finished page to the
 * testcase the processor captured when it was created. setRecording(true) must run before
 * completions are queued, because the completion callbacks return early while no processor exists;
 * setRecording(false) hands shutdown to a RecorderStopper thread that drains the queue and then
 * notifies listeners.
 */
package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserLaunchIntercept;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.net.TransactionTimingInfo;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpConstants;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyActivityListener;
import com.dalvinia.net.http.proxy.ProxyActivityMonitor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.server.proxy.FileDownloadIntercept;
import com.dalvinia.net.http.server.proxy.HostPassThroughIntercept;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.dalvinia.net.http.server.proxy.WebProxyListener;
import com.dalvinia.net.http.server.proxy.WebProxyServer;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.SavedSslConnectionPreferences;
import com.dalvinia.trainer.playback.SslConnectionPreferences;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Delegates from Browser, and interfaces with the TestcaseFactory. It
 * specifies what is recordable, and converts them into web page hits to
 * add to the testcase. It implements the iRecorder interface since it´s
 * used in that context, and the ProxyConfigurationChangeListener because it
 * needs to respond to any changes to proxy configurations
 */
public class Recorder implements ProxyConfigurationChangeListener, ConnectionListener, TransactionListener, ProxyActivityListener, MultiProtocolServer, TestcaseFactory, iRecorder
{
   /**
    * Builds a recorder without proxy servers, so both proxy fields stay null. The null-checked
    * methods treat such an instance as not running, while addServerConnectionListener,
    * addConnectionListener and their remove counterparts dereference the proxies directly and need
    * the port-taking constructor.
    */
   public Recorder() {
      this._networkContext = new NetworkContext();
      this._networkContext.setProxyCalculator(null, null);
      this._monitor = new HTTPConnectionMonitor();
   }
   
   /**
    * Replaced with a fresh HTTPConnectionMonitor by each call to init, which start, stop and every
    * setRecording call make.
    */
   private iConnectionMonitor _monitor;
   
   @Override
   public iConnectionMonitor getMonitor()
   {
      return this._monitor;
   }

   /**
    * When no context is given, a fresh one is made with the recording SSL preferences. The proxy
    * servers are built before the recorder subscribes to their server connections, because
    * addServerConnectionListener dereferences both. The intercepts are registered in the same
    * order that setupPorts uses when it registers them again after a rebuild.
    */
   public Recorder(int port, int securePort, NetworkContext networkContext) throws Exception
   {
      if ( networkContext == null ) {
         networkContext = new NetworkContext();
         networkContext.setProxyCalculator(null, null);
         networkContext.setSslConnectionPreferences(SslConnectionPreferences.RECORDING_CONNECTION_PREFERENCES);
      }
      
      // A context with a proxy authentication state factory is only logged, with a new Exception
      // attached to show the calling stack; it is still used.
      if ( networkContext.getProxyAuthenticationStateFactory() != null ) {
         Debug.log.out("Recorder.<init> - recorder configured with context for transparent authentication.",
                       new Exception());
      }
      
      this._networkContext = networkContext;
      
      this._iPort = port;
      this._iSSLPort = securePort;
      // Must follow the context assignment, because both servers are built around the current
      // _networkContext. _interceptList already exists here, since field initializers run before
      // the constructor body.
      initializeProxyServers();
      addServerConnectionListener(this);
      
      SystemProperties sp = SystemProperties.getInstance();
      // Pairs root CA file locations from CredentialsGenerator with values from SystemProperties
      // in download intercepts, one for the .cer file and one for the .pem file.
      this._interceptList.registerIntercept( new FileDownloadIntercept( sp.getRootcaCerHPQ(), CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true ));
      this._interceptList.registerIntercept( new FileDownloadIntercept( sp.getRootcaPemHPQ(), CredentialsGenerator.getRootcaPemFile(), Integer.MAX_VALUE, true ));
      this._interceptList.registerIntercepts( BrowserLaunchIntercept.getAllBrowserIntercepts() );
      
      // Always add this since it will normally be registered, but inactive...
      this._interceptList.registerIntercept(HostPassThroughIntercept.getInstance());
   }

   public void registerIntercept( ProxyIntercept intercept ) {
      this._interceptList.registerIntercept( intercept );
   }

   /** add Server connection listener to both the HTTP and the HTTPS server */
   public void addServerConnectionListener( ConnectionListener listener )
   {
      _http_proxy.addServerConnectionListener( listener );
      _ssl_proxy.addServerConnectionListener( listener );
   }

   /** remove Server connection listener from both the HTTP and the HTTPS server */
   public void removeServerConnectionListener( ConnectionListener listener )
   {
      _http_proxy.removeServerConnectionListener( listener );
      _ssl_proxy.removeServerConnectionListener( listener );
   }

   /**
    * implements {@link ProxyConfigurationChangeListener} - updates recorder
    * when the {@link ProxyConfigurationManager} notifies it that the proxy
    * settings have been changed.
    */
   @Override
   public void proxyConfigurationChanged( BrowserProxySettings proxySettings ) throws InvalidProxyConfigurationException
   {
      // A false result means the settings would send traffic back into this recorder. That case is
      // reported as InvalidProxyConfigurationException, whereas a failure inside
      // ProxyAddressFactoryFactory.create is only logged and does not fail the change.
      if ( !setProxyCalculator(proxySettings) )
         throw new InvalidProxyConfigurationException();
   }
   
   /**
    * Returns false only when areSettingsUseable rejects the settings, and then the context keeps
    * its current calculator. Null settings are accepted with no change. If the factory throws, the
    * exception is logged and true is still returned.
    */
   private boolean setProxyCalculator( BrowserProxySettings proxySettings )
   {
      boolean success = true;  // optimistic default
      if ( proxySettings == null )
         return true;
      Debug.log.out("Recorder.setProxyCalculator() - using proxy settings " + proxySettings.getName() + proxySettings.toString());
      
      // Check configuration to ensure it's useable (not pointing back at the recorder itself)
      if ( !areSettingsUseable(proxySettings) ) {
         success = false;
      }
      else {
         try {
            this._networkContext.setProxyCalculator( ProxyAddressFactoryFactory.create(proxySettings), null);
         } catch ( Exception e ) {
            Debug.log.out("Recorder.setProxyCalculator()", e);
         } // try/catch
      } // else
      return success;
   }
   
   /**
    * Auto-proxy settings and settings with no proxy are accepted outright. Otherwise the settings
    * are rejected when either proxy names this machine on the recorder's own port for that
    * protocol: an HTTP proxy of localhost on a port equal to _iPort fails, while localhost on any
    * other port passes. The HTTPS proxy is compared against _iSSLPort.
    */
   private boolean areSettingsUseable( BrowserProxySettings proxySettings )
   {
      if ( proxySettings.useAutoProxy() || !proxySettings.useProxy())
         return true;
      return ( !isRecorderHostName(proxySettings.getHttpProxyHost())
            || proxySettings.getHttpProxyPort() != this._iPort ) &&
            
             ( !isRecorderHostName(proxySettings.getHttpsProxyHost())
            || proxySettings.getHttpsProxyPort() != this._iSSLPort );
   }
   
   /**
    * A name counts as this machine when it resolves to a loopback address or to an address bound
    * to a local network interface. Null names and resolution or interface lookup failures count as
    * not local, so such settings are accepted.
    */
   private static boolean isRecorderHostName( String hostName )
   {
      if ( hostName == null )
         return false;
      try
      {
         InetAddress address = InetAddress.getByName( hostName );
         
         // Check for loopback address immediately
         if ( address.isLoopbackAddress() )
            return true;
         // Otherwise, get NetworkInterface info
         NetworkInterface ni = NetworkInterface.getByInetAddress( address );
         return ni != null;
      }
      catch( IOException e )
      {
         Debug.log.out( "Recorder.isRecorderHostName(" + hostName + "):", e );
         return false;
      }
   }

   
   /**
    * Counts requestInitiated calls since recording began and is reset by setRecording(true). The
    * call made while it is zero stamps the testcase start time.
    */
   private int _txns_started = 0;
   /**
    * Wall-clock time of the last responseCompleted, or of the first request. setRecording(false)
    * uses it as the testcase stop time.
    */
   private long _last_txn_end_time = 0;

   /** true while recording; changed by setRecording */
   private volatile boolean _bRecording = false;
   /**
    * When false, isRecordable drops every secure transaction.
    */
   private boolean _record_ssl = true;
   private NetworkContext _networkContext;
   private WebProxyServer _http_proxy;
   private WebProxyServer _ssl_proxy;
   private int _iPort = HttpConstants.DEFAULT_HTTP_PORT;
   private int _iSSLPort = HttpConstants.DEFAULT_HTTPS_PORT;
   /**
    * True only while setupPorts runs start(), so a port change does not send listeners a started
    * notification.
    */
   private boolean _restarting = false;
   
   /**
    * Exists only while recording, from setRecording(true) until setRecording(false);
    * responseCompleted feeds it after each response.
    */
   private ReceiveBufferSynchronizer _receive_synchronizer = null;

   final WebPageGrouper _grouper = new WebPageGrouper();
   /**
    * Set by setTestcase and cleared by stop and by setRecording(false). A TransactionProcessor
    * copies it at construction, so replacing it during a recording does not redirect queued work.
    */
   HTTPTestCase _testcase;
   private Repository _repository;
   /**
    * Volatile because callbacks on proxy threads read it without the recorder lock. The
    * processor's constructor sets it and RecorderStopper clears it.
    */
   volatile TransactionProcessor _txn_processor = null;
   /**
    * Incremented before use to name each recorder's thread group, so the first recorder gets
    * "Recorder 1 queueing".
    */
   private static volatile int INSTANCE_ID = 0;
   private Browser _browser = null;
   /**
    * Maps each raw title either to its first transaction or to the highest suffix used so far, as
    * renumberTitle expects; init clears it.
    */
   private transient HashMap _titles = new HashMap<>();
   
   /**
    * Keeps a running mean of the socket receive buffer sizes that server handlers report and
    * writes it into the current testcase. Non-positive sizes are skipped, so they neither count as
    * samples nor shift the mean. With samples 65536 and 131072 the stored value is 196608 / 2 =
    * 98304.
    */
   private class ReceiveBufferSynchronizer
   {
      ReceiveBufferSynchronizer() {
         // no code needed, using field initialization
      }
      
      public void update( ServerConnectionHandler handler )
      {
         final int rcv_buff_size = handler.getNetworkContext().getSocketReceiveBufferSize();
         if ( rcv_buff_size <= 0 )
            return;
         
         this._buffer_sample_sum += rcv_buff_size;
         this._samples++;
         // Reads the recorder's testcase on each update, so the mean goes to whichever testcase is
         // current, and nothing is written while it is null.
         final HTTPTestCase testcase = Recorder.this._testcase;
         if ( testcase != null )
            testcase.setSocketReceiveBufferSize((int)(this._buffer_sample_sum / this._samples));
      }
      
      private long _buffer_sample_sum;
      private int _samples;
   }
   
   /**
    * forces the grouper to start a new page
    */
   public void forceNewPage()
   {
      if ( _debug_actions )
         Debug.log.out("Recorder.forceNewPage()");
      // Queues a marker instead of calling the grouper, so the page break lands in order behind
      // transactions already waiting on the processor thread. Nothing happens when no processor
      // exists.
      final TransactionProcessor processor = _txn_processor;
      if ( processor != null )
         processor.forceNewPage();
   }

   /**
    * Records on the calling thread, bypassing the queue, into the recorder's current testcase. The
    * timing entry is taken out of the list when present; otherwise test timing info is built from
    * the transaction alone.
    */
   synchronized public void processTransaction( HttpTransaction txn )
   {
      if ( !isRecordable(txn) )
         return;

      TransactionTimingInfo timing;
      try {
         timing = getTransactionInfoFor(txn, true);
      } // try
      catch ( NoSuchElementException e ) {
         timing = TransactionTimingInfo.createTestInfo(txn);
      } // catch
      addPage( _testcase, examineTransaction(timing) );
   }
   
   /** safe add page - verify no null values */
   static void addPage( HTTPTestCase testcase, WebPage page )
   {
      // A null page, which examineTransaction returns when the grouper did not start a new page,
      // is dropped.
      if ( testcase == null || page == null )
         return;
      testcase.add(page);
   }
   
   /** examine the transaction and add it to the page list */
   WebPage examineTransaction( TransactionTimingInfo timing )
   {
      final HttpTransaction txn = timing.getTransaction();
      // Adds the User-Agent and Server values to the usage session log before grouping.
      updateUsages( txn );
      boolean isPageHit = WebPageGrouper.isWebPage(txn);
      String title = txn.extractTitle(isPageHit);
      // Rename duplicate titles.
      title = Recorder.renumberTitle( txn, title, this._titles );

      txn.setTitle(title);
      WebPage page = _grouper.analyze(timing); // where the action happens
      // Listeners hear about every examined transaction, and also about a page when the grouper
      // returns one.
      _listener.finishedCommand( txn );
      if ( page != null ) {
         _listener.finishedWebPage( page );
         if ( _debug_actions )
            Debug.log.out( "Recorder.processTransaction() - started a new page: " + page.getURL());
      } // if
      return page;
   }

   boolean isRecordable( HttpTransaction txn )
   {
      // Applied both when the processor accepts a transaction and on the direct processTransaction
      // path. A transaction is dropped unless recording is on, and a secure one also needs
      // _record_ssl.
      return getRecording() && ( this._record_ssl || !txn.isSecure());
   }

   /**
    * Distinct browser and server names already sent to the session log, so each is logged once for
    * the recorder's lifetime; init does not clear these sets.
    */
   private final Set<String> _browsers = new HashSet<String>();
   private final Set<String> _servers = new HashSet<String>();

   private void updateUsages( HttpTransaction txn )
   {
      String browser = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.USER_AGENT);
      if ( browser == null )
         browser = SessionLog.UNKNOWN;
      if ( this._browsers.add(browser) )
         UsageLoggingManager.getInstance().getSessionLog().addListItem( 0, browser );
      String server = txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.SERVER);
      if ( server == null )
         server = SessionLog.UNKNOWN;
      else if ( server.startsWith("Oracle") && server.indexOf('(') > 0 )
         server = server.substring(0, server.indexOf('('));
      if ( this._servers.add(server) )
         UsageLoggingManager.getInstance().getSessionLog().addListItem( 1, server );
   }

   /**
    * Rebuilds and restarts both proxies on the configured ports; see setupPorts.
    */
   public void updatePorts() throws IOException {
      setupPorts();
   }
   
   private void initializeProxyServers()
   {
      // Both servers are built around the current context and the shared intercept list, so
      // replacing the context requires this to run again.
      this._http_proxy = new WebProxyServer( "Recorder", _networkContext, this._interceptList );
      this._ssl_proxy  = new WebProxyServer( "Recorder SSL", _networkContext, this._interceptList );
      this._ssl_proxy.setSecure( true );
   }

   private void setupPorts() throws IOException
   {
      // The whole rebuild holds the recorder lock, which setRecording, processTransaction and
      // waitUntilEndOfRecording also use.
      synchronized ( this )
      {
         SystemProperties pm = SystemProperties.getInstance();
         // stop() also clears the testcase and resets the grouper, titles and monitor.
         stop();

         // wait a bit for ports to get released
         try
         {
            // Gives the old sockets a second to be released; an interrupt only ends the pause
            // early.
            Thread.sleep( 1000 );
         }
         catch( InterruptedException e )
         {
         }

         if ( this._http_proxy != null )
            this._http_proxy.setPort( 0 );
         if ( this._ssl_proxy  != null )
            this._ssl_proxy.setPort( 0 );

         
         if ( pm.isManualConfigurePorts() )
         {
            this._iPort = pm.getPort();
            this._iSSLPort = pm.getSecurePort();
         }
         else
         {
            this._iPort = pm.getDefaultPort();
            this._iSSLPort = pm.getDefaultSecurePort();
         }

         // Remove stale registered intercepts
         removeServerConnectionListener(this);
         // Clearing the shared list also drops anything added through registerIntercept or
         // setDomainFilter; only the default intercepts are registered again below.
         this._interceptList.removeAll();

         
         // The fresh context does not carry over settings held by the old one. The calculator is
         // set first from the current network settings, then through setProxyCalculator, which
         // leaves that first value in place when areSettingsUseable rejects the settings.
         this._networkContext = new NetworkContext();
         this._networkContext.setProxyCalculator( ProxyAddressFactoryFactory.create( ProxyConfigurationManager.getInstance().getNetworkProxySettings()) );
         setProxyCalculator( ProxyConfigurationManager.getInstance().getNetworkProxySettings());
         
         // Must follow the new context so the new servers use it.
         initializeProxyServers();
         
         // The flag stops start() from firing started. It is cleared on success and also on
         // IOException, which is rethrown once the flag is reset.
         this._restarting = true;
         try
         {
            start();
         }
         catch ( IOException e )
         {
            this._restarting = false;
            throw e;
         }
         this._restarting = false;
         
         addServerConnectionListener(this);
         
         this._interceptList.registerIntercept( new FileDownloadIntercept( pm.getRootcaCerHPQ(), CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true ));
         this._interceptList.registerIntercept( new FileDownloadIntercept( pm.getRootcaPemHPQ(), CredentialsGenerator.getRootcaPemFile(), Integer.MAX_VALUE, true ));
         this._interceptList.registerIntercepts( BrowserLaunchIntercept.getAllBrowserIntercepts() );
         
         // Always add this since it will normally be registered, but inactive...
         this._interceptList.registerIntercept(HostPassThroughIntercept.getInstance());
      } // synchronized(this)
   } // setupPorts

   
   public NetworkContext getNetworkContext()
   {
      return this._networkContext;
   }

   /** returns the web page grouper used by this recorder */
   public WebPageGrouper getWebPageGrouper()
   {
      return this._grouper;
   }
   
   private RecordingHealth _recording_health = new RecordingHealth();

   @Override
   public RecordingHealth getRecordingHealthInfo()
   {
      return this._recording_health;
   }
   private long _activity_stopped = -1;
   private ProxyActivityMonitor _activity_monitor = null;
   private int _activity_timeout = -1;

   /* THE METHOD WHICH CONTROLS THE BEHAVIOR OF THE OTHER COMPONENTS */
   @Override
   synchronized public void setRecording( boolean bRecording )
   {
      if ( bRecording )
         UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_RECORD );
      // On stop, the processor's counter includes transactions passed to process even when they
      // were not recordable, and a zero count logs a failed recording. The testcase is stopped
      // with the last response time as its stop time. The field and the repository are then
      // cleared before the stopper thread runs.
      if ( this._bRecording && !bRecording )
      {
         if ( this._txn_processor.getNumberTransactionsRecorded() == 0 )
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_RECORD_FAIL );
         if ( this._testcase != null )
         {
            this._testcase.stop();
            this._testcase.setStopTime( this._last_txn_end_time );
            this._testcase = null;
         }
         this._repository = null;
      } // if
      // Only an actual change starts or stops the queue and resets the proxies. Repeated calls
      // with the same value skip this block but still run init and, when true, the setup below.
      if ( bRecording ^ this._bRecording )
      {
         if ( bRecording )
         {
            // The new processor captures the current testcase, so setTestcase must come before
            // setRecording(true).
            startTransactionQueue();
            this._receive_synchronizer = new ReceiveBufferSynchronizer();
         } // if
         else
         {
            // The stopper captures the current processor as it is constructed here. This method
            // returns without waiting for the queue to drain.
            initiateTransactionQueueStop( new RecorderStopper() );
            this._receive_synchronizer = null;
         } // else
         if ( this._http_proxy != null )
            this._http_proxy.reset();
         if ( this._ssl_proxy != null )
            this._ssl_proxy.reset();
      } // if
      // Set before notifyAll so that threads in waitUntilEndOfRecording see the new value when
      // they wake.
      this._bRecording = bRecording;
      init();
      if ( bRecording & _debug_actions )
      {
         if ( this._http_proxy == null || !this._http_proxy.isRunning() )
            Debug.log.out( "Recorder.setRecording() - http proxy null or not running" );
         if ( this._ssl_proxy == null || !this._ssl_proxy.isRunning() )
            Debug.log.out( "Recorder.setRecording() - ssl proxy null or not running" );
      } // if
      if ( bRecording )
      {
         this._recording_health = new RecordingHealth();
         // Timing entries from earlier recordings are discarded and the start counter is reset, so
         // the first requestInitiated stamps the testcase start time.
         this._transaction_info_list.clear();
         this._txns_started = 0;
         SystemProperties pm = SystemProperties.getInstance();

         // SNI and receive-window settings go on the shared context and are also recorded on the
         // testcase.
         boolean sni = pm.useSNIDuringRecording();
         this._networkContext.setDisableSNI( !sni );
         
         int rcvd_buff = pm.getRecordingSocketReceiveWindowOverride();
         this._networkContext.setSocketReceiveBufferSize( rcvd_buff );

         if ( this._testcase != null )
         {
            _testcase.start(System.currentTimeMillis());
            _testcase.setUseSNI(sni);
            
            _testcase.setSocketReceiveBufferSize( rcvd_buff );
            // The testcase gets a SavedSslConnectionPreferences built from the context's
            // preferences at this moment.
            _testcase.setSslConnectionPreferences( new SavedSslConnectionPreferences(this._networkContext.getSslConnectionPreferences()) );
         }
         this._grouper.setPageAnalysisMode(pm.isPageAnalysisGroupingEnabled());

         this._networkContext.setUseStrictSSLSecurityChecks( pm.willUseStrictSslSecurityChecks() );

         if ( this._http_proxy != null )
            this._http_proxy.addWebProxyListener( this._web_proxy_listener );
         if ( this._ssl_proxy != null )
            this._ssl_proxy.addWebProxyListener( this._web_proxy_listener );
         // With activity-based grouping, a ProxyActivityMonitor watches connections on both
         // servers and reports to activityStarted and activityStopped, which force a new page
         // after an idle gap longer than the configured timeout.
         if ( pm.isActivityBasedGroupingEnabled() )
         {
            this._activity_monitor = new ProxyActivityMonitor();
            if ( this._http_proxy != null )
               this._http_proxy.addConnectionListener( this._activity_monitor );
            if ( this._ssl_proxy != null )
               this._ssl_proxy.addConnectionListener( this._activity_monitor );
            this._activity_timeout = pm.getActivityBasedGroupingTimeout();
            this._activity_monitor.addProxyActivityListener( this );
            this._grouper.setActivityMonitorMode( true );
         }
         else
            this._grouper.setActivityMonitorMode( false );
         
         this._networkContext.setHostnameResolver( LocalHostnameResolverFactory.INSTANCE.createResolver() );
         
         ProxyConfigurationManager.getInstance().getNetworkProxySettings();
         
         // start() fires started too when it is not restarting, so listeners may receive it from
         // either path.
         this._listener.started();
      }
      else
      {
         // Removing the web proxy listener stops beginTransaction from creating new timing entries
         // once recording is off.
         if ( this._activity_monitor != null )
         {
            if ( this._http_proxy != null )
               this._http_proxy.removeConnectionListener(this._activity_monitor);
            if ( this._ssl_proxy != null )
               this._ssl_proxy.removeConnectionListener(this._activity_monitor);
            this._activity_monitor = null;
         } // if
         if ( this._http_proxy != null )
            this._http_proxy.removeWebProxyListener( this._web_proxy_listener );
         if ( this._ssl_proxy != null )
            this._ssl_proxy.removeWebProxyListener( this._web_proxy_listener );
      }
      // Runs on every call, so waiters also wake on setRecording(true) and must check the flag
      // again.
      notifyAll();
   }

   protected void init()
   {
      // Resets grouping state, the duplicate-title map and the connection monitor.
      this._grouper.init();
      this._titles.clear();
      this._monitor = new HTTPConnectionMonitor();
   }

   @Override
   final public boolean getRecording()
   {
      return this._bRecording;
   }

   /** wait isRecording to be false, to denote that recording has ended */
   final synchronized public void waitUntilEndOfRecording() throws InterruptedException
   {
      // Loops because wait can return spuriously and setRecording notifies on every call, not only
      // when recording ends.
      while ( getRecording() )
         wait();
   }

   /**
    * @return testcase
    */
   public HTTPTestCase getTestcase()
   {
      return this._testcase;
   }

   /**
    * @param testcase the testcase to set
    */
   public void setTestcase(HTTPTestCase testcase) {
      this._testcase = testcase;
   }

   /**
    * sets the repository
    */
   @Override
   public void setRepository( Repository repository )
   {
      this._repository = repository;
   }

   /**
    * gets the repository
    */
   @Override
   public Repository getRepository()
   {
      return _repository;
   } // getRepository

   /** {@inheritDoc} */
   @Override
   public HTTPTestCase getCurrentTestcase()
   {
      HTTPTestCase testcase = null;
      // Returns null whenever recording is off, even when a testcase has been set.
      if ( getRecording() )
         testcase = getTestcase();
      return testcase;
   }

   /**
    * Add factory listener
    */
   @Override
   public void addFactoryListener( TestcaseFactoryListener listener )
   {
      this._factory_listeners.addTarget( listener );
   }

   /**
    * Remove factory listener
    */
   @Override
   public void removeFactoryListener( TestcaseFactoryListener listener )
   {
      this._factory_listeners.removeTarget( listener );
   }

   /**
    * Add a transaction listener to the dispatcher
    */
   @Override
   public void addTransactionListener( TransactionListener listener )
   {
      this._transaction_listeners.addTarget( listener );
   }

   /**
    * Remove a transaction listener from the dispatcher
    */
   @Override
   public void removeTransactionListener( TransactionListener listener )
   {
      this._transaction_listeners.removeTarget( listener );
   }

   /** gets the http port to be used by connected browser */
   @Override
   public int getHttpPort()
   {
      // Reports the configured port even while the server is stopped; getInUseHttpPort returns -1
      // in that case.
      return this._http_proxy != null ? this._http_proxy.getPort() : -1;
   }
   
   public int getInUseHttpPort() {
      if (this._http_proxy != null && this._http_proxy.isRunning() ) {
         return this._http_proxy.getPort();
      }
      
      return -1;
   }
   
   public int getInUseSslPort() {
      if (this._ssl_proxy != null && this._ssl_proxy.isRunning() ) {
         return this._ssl_proxy.getPort();
      }
      
      return -1;
   }

   /** gets the https port to be used by connected browser */
   @Override
   public int getHttpsPort()
   {
      return this._ssl_proxy != null ? this._ssl_proxy.getPort() : -1;
   }

   @Override
   public Browser getBrowser()
   {
      return this._browser;
   }

   @Override
   public void setBrowser( Browser browser )
   {
      this._browser = browser;
   }

   /**
    * Sets whether SSL transactions are recorded.
    * @param record_ssl
    */
   public void setRecordSsl( boolean record_ssl )
   {
      this._record_ssl = record_ssl;
   }

   public static String renumberTitle(final HttpTransaction txn, final String title, final HashMap<String, Object> titles)
   {
      String renumberedTitle = title;
      final Object lookup = titles.get(title);
      if (lookup == null)
         titles.put(title, txn);
      else
      {
         int ofs;
         if (lookup instanceof HttpTransaction)
         {
            ((HttpTransaction) lookup).setTitle(title + " [1]");
            ofs = 1;
         }
         else
            ofs = ((Integer) lookup).intValue();
         ofs++;
         renumberedTitle = title + " [" + ofs + "]";
         txn.setTitle(renumberedTitle);
         titles.put(title, ofs);
      } // else
      return renumberedTitle;
   } // renumberTitle


   /** starts the proxy server's with the provided port */
   public void start() throws IOException
   {
      // Each running server is stopped and restarted on its stored port, so calling start again
      // rebinds both. Listeners get started only when setupPorts is not the caller.
      init();
      if ( this._http_proxy != null )
      {
         if ( this._http_proxy.isRunning() )
            this._http_proxy.stop();
         this._http_proxy.setPort( this._iPort );
         this._http_proxy.start();
      } // if
      if ( this._ssl_proxy != null )
      {
         if ( this._ssl_proxy.isRunning() )
            this._ssl_proxy.stop();
         this._ssl_proxy.setPort( this._iSSLPort );
         this._ssl_proxy.start();
      } // if
      Debug.log.out( "Recorder.start() - starting on ports: HTTP=" + getHttpPort() + ", SSL=" + getHttpsPort() );
      if ( !this._restarting )
         this._listener.started();
   }

   public void startTransactionQueue()
   {
      // the processor registers itself as _txn_processor and starts its own thread
      new TransactionProcessor();
   }

   public boolean isRunning()
   {
      // True when either server is running.
      return isRunning( this._http_proxy ) || isRunning( this._ssl_proxy );
   }

   private boolean isRunning( WebProxyServer proxy )
   {
      return proxy != null && proxy.isRunning();
   }

   /** stops the proxy server's */
   public void stop()
   {
      if ( this._http_proxy != null )
         this._http_proxy.stop();
      if ( this._ssl_proxy != null )
         this._ssl_proxy.stop();

      init();
      // Clearing the testcase here means a later recording needs a fresh setTestcase call.
      this._testcase = null;
   }

   public void initiateTransactionQueueStop( final RecorderStopper stopper )
   {
      // With no processor, no stopper runs, so listeners then get neither stopped nor
      // testcaseCompleted.
      if ( this._txn_processor == null )
         return;
      // Runs at below-normal priority inside the recorder's queueing thread group.
      final Thread runner = new Thread( this._queueing_group, stopper, stopper.getClass().getSimpleName() );
      runner.setPriority(3);
      runner.start();
   }
   
   HostPassThroughIntercept _domain_filter = null;
   
   @Deprecated
   public void setDomainFilter( Set<String> ipv4_addresses, Set<String> hostNames )
   {
      // Replaces any earlier filter. Passing both sets as null only removes the current one.
      if ( this._domain_filter != null )
      {
         this._interceptList.removeIntercept( _domain_filter );
         this._domain_filter = null;
      }
      if ( ipv4_addresses == null && hostNames == null )
         return;
      this._domain_filter = HostPassThroughIntercept.newDomainFilter( ipv4_addresses, hostNames );
      this._interceptList.registerIntercept( this._domain_filter );
   }
   
   public ProxyActivityMonitor getActivityMonitor()
   {
      return this._activity_monitor;
   }

   /** add connection listener to both the HTTP and the HTTPS server */
   public void addConnectionListener( ConnectionListener listener )
   {
      _http_proxy.addConnectionListener( listener );
      _ssl_proxy.addConnectionListener( listener );
   }

   /** remove connection listener from both the HTTP and the HTTPS server */
   public void removeConnectionListener( ConnectionListener listener )
   {
      _http_proxy.removeConnectionListener( listener );
      _ssl_proxy.removeConnectionListener( listener );
   }

   @Override
   public void connectionInitiated( ChannelConnectionHandler handler )
   {
      // Each new connection on either server gets the recorder as its transaction listener, which
      // routes requestStarted and the later callbacks here; connectionClosed undoes this.
      handler.addTransactionListener( this );
   }

   @Override
   public void connectionClosed( ChannelConnectionHandler handler, com.aldelix.util.Error error )
   {
      handler.removeTransactionListener( this );
   }

   @Override
   public void connectionOpened( ChannelConnectionHandler handler )
   {
   }

   
   final private MethodDispatcher               _listener_manager    = new ConcurrentMethodDispatcher( iHTTPRecorderListener.class );
   /**
    * Calls on this proxy object are dispatched to every iHTTPRecorderListener added through
    * addRecorderListener.
    */
   private final iHTTPRecorderListener          _listener            = (iHTTPRecorderListener) MethodDispatcher.getImplementation( this._listener_manager );

   final private MethodDispatcher               _factory_listeners   = new ConcurrentMethodDispatcher( TestcaseFactoryListener.class );

   public void addRecorderListener( iHTTPRecorderListener listener )
   {
      this._listener_manager.addTarget( listener );
   }

   public void removeRecorderListener( iHTTPRecorderListener listener )
   {
      this._listener_manager.removeTarget( listener );
   }

   /**
    * Added to both servers only while recording. Its beginTransaction creates the timing entry
    * that every later callback looks up.
    */
   private final WebProxyListener _web_proxy_listener = new RecorderWebProxyListener();
   
   private class RecorderWebProxyListener implements WebProxyListener
   {
      @Override
      public void createdConnection(HttpTransaction txn)
      {
         try
         {
            // Marks the pending timing entry as having needed a new connection; a missing entry is
            // only logged.
            getTransactionInfoFor(txn, false).setNewConnectionCreatedForRequest( true );
         } // try
         catch ( NoSuchElementException e )
         {
            Debug.log.out( "Connection created, but have no initial timing information: " + e.getMessage() );
         } // catch
      } // createdConnection

      @Override
      public void beginTransaction(HttpTransaction txn)
      {
         requestInitiated(txn);
      } // beginTransaction
      
   } // RecorderWebProxyListener

   private final TestcaseFactoryListener        _factory_listener    = (TestcaseFactoryListener) MethodDispatcher.getImplementation( this._factory_listeners );

   /**
    * Shared by both servers, so one registration applies to plain and secure traffic alike.
    */
   private InterceptList _interceptList = new InterceptList();
   
   
   final private MethodDispatcher               _transaction_listeners  = new ConcurrentMethodDispatcher( TransactionListener.class );
   /**
    * Callbacks are forwarded here after the recorder's own handling. requestCompleted,
    * responseStarted, responseCompleted and transactionFailure skip the forward when no processor
    * exists.
    */
   private final TransactionListener            _transaction_listener   = (TransactionListener) MethodDispatcher.getImplementation( this._transaction_listeners );

   public void requestInitiated(final HttpTransaction txn)
   {
      // Entries are appended even when no testcase is set; later callbacks find them by
      // transaction equality.
      if ( this._txns_started == 0 && this._testcase != null )
      {
         this._testcase.setStartTime( System.currentTimeMillis() );
         this._last_txn_end_time = System.currentTimeMillis();
      } // if
      this._txns_started++;
      TransactionTimingInfo timing = new TransactionTimingInfo( txn );
      timing.requestInitiated();
      this._transaction_info_list.add(timing);
   }

   @Override
   public void transactionRestartedForCAN(HttpTransaction request, ChannelConnectionHandler handler)
   {
      this._transaction_listener.transactionRestartedForCAN(request, handler);
   }

   @Override
   public void requestStarted(HttpTransaction txn, ChannelConnectionHandler client)
   {
      try
      {
         getTransactionInfoFor(txn, false).requestStarted();
      } // try
      catch ( NoSuchElementException e )
      {
         Debug.log.out( "Request started, but have no initial timing information: " + e.getMessage() );
      } // catch
      if (_debug_timing)
         Debug.log.out("Recorder.requestStarted() - " + System.currentTimeMillis());
      this._transaction_listener.requestStarted(txn, client);
   }

   @Override
   public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler client)
   {
      if ( this._txn_processor == null )
         return;
      try
      {
         TransactionTimingInfo timing = getTransactionInfoFor(txn, false);
         // Request metrics are derived from the entry's nanosecond request start time.
         HttpTransactionFactory.setRequestMetrics( txn, timing._request_start_time_ns );
         timing.requestCompleted();
         if (_debug_timing)
            Debug.log.out("Recorder.requestCompleted() - Request Duration = " + txn.getMetrics().getRequestDuration());
      } // try
      catch ( NoSuchElementException e )
      {
         Debug.log.out( "Request completed, but have no initial timing information: " + e.getMessage() );
      } // catch
      this._transaction_listener.requestCompleted(txn, client);
   }
   
   /**
    * Holds the processor and stopper threads of this recorder.
    */
   final ThreadGroup _queueing_group = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Recorder " + ++INSTANCE_ID + " queueing"); 

   /**
    * One consumer thread per recording. Callbacks enqueue timing entries or the page-break marker,
    * and run takes them in order, so grouping sees transactions in completion order. Construction
    * publishes the processor as _txn_processor and starts its daemon thread. The loop keeps going
    * while it is the current processor or work remains; after RecorderStopper clears the field,
    * finishUp interrupts and joins, and the interrupt handler drains what is queued.
    */
   class TransactionProcessor implements Runnable
   {
      TransactionProcessor()
      {
         this._runner = new Thread( Recorder.this._queueing_group, this, "Recorder$TransactionProcessor" );
         this._runner.setPriority( 3 );
         this._runner.setDaemon(true);
         Recorder.this._txn_processor = this;
         this._runner.start();
      }
      
      public void process(TransactionTimingInfo timing) {
         // The counter counts every call, recordable or not. The queue is an unbounded
         // LinkedBlockingQueue, so offer fails only at its maximum capacity.
         this._number_txns_recorded++;
         if ( isRecordable(timing._txn) && !this._transactions.offer(timing) )
            Debug.log.out( "Recorder$TransactionProcessor.process() - Failed to record transaction " + timing.getFullURL());
      }
      
      void finishUp() throws InterruptedException
      {
         // The interrupt wakes a blocked take, the catch in run polls the rest of the queue, and
         // join waits until the loop exits.
         this._runner.interrupt();
         this._runner.join();
      }
      
      final BlockingQueue<Object> _transactions = new LinkedBlockingQueue<Object>();

      final private Thread _runner;
      /**
       * Copied at construction, so pages keep going to this testcase after the recorder's field
       * has been cleared.
       */
      private final HTTPTestCase _testcase = Recorder.this._testcase;

      void forceNewPage()
      {
         this._transactions.offer(FORCE_NEW_PAGE_MARKER);
      }
      
      private int _number_txns_recorded = 0;
      public int getNumberTransactionsRecorded()
      {
         return this._number_txns_recorded;
      }

      @SuppressWarnings( "synthetic-access" )
      private void recordTransaction( TransactionTimingInfo timing )
      {
         addPage( this._testcase, examineTransaction(timing) );
      }

      @SuppressWarnings( "synthetic-access" )
      private void process(Object obj) {
         // The marker is a plain Object, so equals is identity and no timing entry can match it.
         if ( FORCE_NEW_PAGE_MARKER.equals(obj))
            _grouper.forceNewPage();
         else
            recordTransaction((TransactionTimingInfo) obj);
      }

      @Override
      public void run()
      {
         if (_debug_txn_queue_launch)
            Debug.log.out("Recorder$TransactionProcessor - started for recorder " + Recorder.this);
         while ( Recorder.this._txn_processor == this || !this._transactions.isEmpty() )
         {
            try
            {
               Object obj = this._transactions.take();
               process(obj);
            } catch ( InterruptedException e )
            {
               // we were interrupted - shutting down, so process any remaining transactions
               Object obj;
               while ( (obj = this._transactions.poll()) != null )
                  process(obj);
            } catch ( Throwable e ) {
               Debug.log.out("Recorder$TransactionRunner - uncaught exception during dispatch:", e);
            }
         } // while
         if (_debug_txn_queue_launch)
            Debug.log.out("Recorder$TransactionProcessor - stopped for recorder " + Recorder.this);
      } // run
   } // TransactionProcessor

   
   public class RecorderStopper implements Runnable
   {
      /**
       * The processor of the recording being stopped, taken when setRecording(false) creates the
       * stopper, so a recording restarted before this thread runs keeps its own processor.
       */
      private final TransactionProcessor _processor = Recorder.this._txn_processor;

      @Override
      public void run()
      {
         // The field is cleared before waiting, so callbacks that check for a null processor stop
         // feeding new work while the old thread finishes the queue; a newer processor is kept.
         final TransactionProcessor processor = this._processor;
         synchronized ( Recorder.this )
         {
            if ( Recorder.this._txn_processor == processor )
               Recorder.this._txn_processor = null;
         }
         if ( processor != null ) try
         {
            processor.finishUp();
         } catch ( InterruptedException e1 )
         {
            // If this thread is interrupted while joining, it logs the pending count and still
            // sends both notifications.
            Debug.log.out("Interrupted while waiting for TransactionProcessor to finish (" + processor._transactions.size() + " transactions pending)");
         } // try/catch
         // Listeners get stopped only after the queue has drained, so every page has been added
         // before testcaseCompleted.
         Recorder.this._listener.stopped();
         // Runs after setRecording(false) has already set the testcase field to null, so the
         // testcase passed here is the one the stopped processor recorded into.
         Recorder.this._factory_listener.testcaseCompleted(Recorder.this, processor != null ? processor._testcase : null);
      } // run
   } // RecorderStopper
   
   /**
    * Identity-compared marker that the processor turns into a grouper page break.
    */
   final static Object FORCE_NEW_PAGE_MARKER = new Object();

   /**
    * Holds pending timing entries from requestInitiated until responseCompleted,
    * transactionFailure or processTransaction removes them. Iteration over the synchronized
    * wrapper must hold its lock, as getTransactionInfoFor does.
    */
   final private Collection<TransactionTimingInfo> _transaction_info_list = Collections.synchronizedCollection(new LinkedList<TransactionTimingInfo>());

   @Override
   public void transactionFailure( HttpTransaction txn, ChannelConnectionHandler client, com.aldelix.util.Error error )
   {
      TransactionProcessor processor = this._txn_processor;
      if ( processor == null )
         return;
      // A failed transaction is queued only when network errors are to be recorded; otherwise its
      // timing entry stays in the list until setRecording(true) clears it.
      if ( SystemProperties.getInstance().getRecordNetworkErrors() ) try
      {
         processor.process( getTransactionInfoFor(txn, true) );
      } // try
      catch ( NoSuchElementException e )
      {
         Debug.log.out( "Failed transaction, but have no initial timing information: " + e.getMessage() );
      } // catch
      this._transaction_listener.transactionFailure(txn, client, error);
   }

   @Override
   public void responseStarted(HttpTransaction txn, ChannelConnectionHandler client)
   {
      TransactionProcessor processor = this._txn_processor;
      if ( processor == null )
         return;
      try
      {
         getTransactionInfoFor(txn, false).responseStarted();
         if (_debug_timing)
            Debug.log.out("Recorder.responseStarted() - TTFB = " + txn.getMetrics().getTimeToFirstByte());
      } // try
      catch ( NoSuchElementException e )
      {
         Debug.log.out( "Response completed, but have no initial timing information: " + e.getMessage() );
      } // catch
      this._transaction_listener.responseStarted( txn, client );
   }
   
   @Override
   public void responseCompleted( final HttpTransaction txn, final ChannelConnectionHandler client)
   {
      // Updated before the null check, so responses that arrive after stopping still move the stop
      // time.
      this._last_txn_end_time = System.currentTimeMillis();
      TransactionProcessor processor = this._txn_processor;
      if ( processor == null )
         return;
      try
      {
         final TransactionTimingInfo timing = getTransactionInfoFor(txn, true);
         timing.responseCompleted();
         // The stored response is replaced by a clone of the one the server handler holds, and the
         // clone's length becomes the response size. client must be a ServerConnectionHandler for
         // this cast and for the buffer update below.
         txn.setResponse( HttpResponseFactory.cloneResponse( ((ServerConnectionHandler)client).peekResponse() ) );
         txn.getMetrics().setResponseSize( txn.getResponse().getLength() );
         
         if (_debug_timing)
            Debug.log.out("Recorder.responseCompleted() - Response Duration = " + txn.getMetrics().getResponseDuration());
         processor.process(timing);
      } // try
      catch ( NoSuchElementException e )
      {
         Debug.log.out( "Completed transaction, but have no initial timing information: " + e.getMessage() );
      } // catch

      // Each completed response adds a receive buffer sample while recording.
      if ( this._receive_synchronizer != null )
         this._receive_synchronizer.update( (ServerConnectionHandler) client );
      
      this._transaction_listener.responseCompleted( txn, client);
   }

   private TransactionTimingInfo getTransactionInfoFor( HttpTransaction txn, boolean remove ) throws NoSuchElementException
   {
      synchronized( this._transaction_info_list ) {
         for ( Iterator<TransactionTimingInfo> i = this._transaction_info_list.iterator(); i.hasNext(); ) { 
            TransactionTimingInfo timing = i.next();
            if ( timing.getTransaction().equals( txn ) ) 
            {
               if ( remove )
                  i.remove();
               return timing;
            }
         } // for
      }
      throw new NoSuchElementException(txn.getRequest().getFullURL(txn.isSecure()));
   }

   private static Recorder RECORDER_INSTANCE = null;

   public static boolean initialize() throws Exception {
      // Creates the shared instance with a fresh context on manual or default ports, applies the
      // current network proxy settings, subscribes to proxy changes and starts both servers.
      // Returns false when the settings point back at the recorder. A second call logs and then
      // replaces the instance.
      SystemProperties pm = SystemProperties.getInstance();
      if ( RECORDER_INSTANCE != null ) {
         Debug.log.out("Recorder.initialize() - invalid initialization order, instance exists");
         Debug.log.identifyThread(RECORDER_INSTANCE);
      }
      if (pm.isManualConfigurePorts()) {
         RECORDER_INSTANCE = new Recorder(pm.getPort(), pm.getSecurePort(), null);
      } else {
         // Pass no NetworkContext so a clean one is created
         RECORDER_INSTANCE = new Recorder(pm.getDefaultPort(), pm.getDefaultSecurePort(), null);
      }
      ProxyConfigurationManager pcm = ProxyConfigurationManager.getInstance();
      boolean bSetProxyCalculator = RECORDER_INSTANCE.setProxyCalculator(pcm.getNetworkProxySettings());
      pcm.addProxyConfigurationChangeListener(RECORDER_INSTANCE);
      RECORDER_INSTANCE.start();
      return bSetProxyCalculator;
   
   }
   
   public static synchronized Recorder getInstance() {
      // Calls initialize on first use. If it throws, the exception is logged and whatever instance
      // was assigned, possibly null, is returned.
      if( RECORDER_INSTANCE == null ) {
         try {
            Debug.log.out("Recorder.getInstance() - invalid initialization order, instance exists");
            Debug.log.identifyThread(Recorder.class);
            initialize();
         }
         catch( Exception e ) {
            Debug.log.out("Recorder.getInstance()", e);
         }
      }
      return RECORDER_INSTANCE;
   }

   @Override
   public void activityStarted()
   {
      // Forces a page break after an idle gap longer than the timeout. With a timeout of 3000, a
      // stop at 10000 and a start at 14000, 4000 > 3000 queues a page break. While the stop time
      // is -1, as it is for the first start, nothing happens.
      if ( this._activity_stopped >= 0 )
      {
         if ( System.currentTimeMillis() - this._activity_stopped > this._activity_timeout )
            forceNewPage();
      }
      this._activity_stopped = -1;
   }

   @Override
   public void activityStopped()
   {
      this._activity_stopped = System.currentTimeMillis();
   }

   /**
    * Debug switches are read once when the class loads.
    */
   public static boolean _debug_timing               = DebugProperties.getDebugState("Recorder.timing");
   public static boolean _debug_actions              = DebugProperties.getDebugState("Recorder.actions");
   public static boolean _debug_txn_queue_launch     = DebugProperties.getDebugState("Recorder.transaction_queue_start_stop");
}
