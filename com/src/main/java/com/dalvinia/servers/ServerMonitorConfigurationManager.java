/*
 * Keeps the single list of server monitor configurations, persists it as one text string in
 * SystemProperties, and restores it on a background thread when the singleton is built, except in
 * dumb controller mode. Configurations are added with a duplicate check based on list equality,
 * and listeners hear of each change through a dispatcher. Announcements from server monitor agents
 * find or create a remote agent configuration and may auto-enable it. Background monitoring is
 * counted per requester object: the first request turns on monitors for enabled configurations and
 * the last release turns them all off, both under the write lock of a read-write lock whose read
 * lock package code can take.
 */
package com.dalvinia.servers;

import com.aldelix.trainer.controller.LoadtestController;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.lang.reflect.Constructor;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitor;
import jtools.license.LicenseMonitorMemento;

public class ServerMonitorConfigurationManager implements ListenerManager<ServerMonitorConfigurationListener> {
   
   /**
    * Runs while INSTANCE is being initialised, after the instance field initialisers, so the list
    * and thread group already exist when restoration starts.
    */
   private ServerMonitorConfigurationManager () {
      _monitor_manager = new ServerMonitorManager(this);
      if (!SystemProperties.getInstance().getDumbControllerMode())
         backgroundRestoreConfigurations();
   }
   
   
   /**
    * Only announceReceived does any work; the other license events are ignored.
    */
   static public void attachLicenseListener (LicenseMonitor lm) {
      lm.addLicenseEventListener(new LicenseEventListener() {
         @Override public void conflictDiscovered (final LicenseEvent event) {}
         @Override public void terminateReceived (final LicenseEvent event) {}
         @Override public void demoStarted (final LicenseEvent event) {}
         @Override public void demoConflictDiscovered (final LicenseEvent event) {}
         
         @Override public void announceReceived (final LicenseEvent event) {
            final LicenseMonitorMemento lmm = event.getMemento();
            // Announcements from anything other than a server monitor agent are dropped.
            if (!lmm.isServerMonitorAgent())
               return;
            
            // Connecting and enabling run on a separate daemon thread in the manager's thread
            // group, so the listener callback returns without waiting on the remote agent.
            final Thread thread = new Thread(INSTANCE.getThreadGroup(), new Runnable() {
               @SuppressWarnings("synthetic-access")
               @Override public void run () {
                  final String address = lmm.getAddress();
                  
                  try {
                     // A malformed port throws NumberFormatException, which the catch below
                     // handles; it is logged only when the debug flag is on.
                     final int port = Integer.parseInt(lmm.getPort());
                     final RemoteAgentServerMonitorConfiguration config = INSTANCE.getRemoteAgent(address, port, Proxy.NO_PROXY);
                     if (DEBUG_CONFIGURATION_AUTODETECTION)
                        Debug.log.out("ServerConfigurationManager - Received announcement from agent " + config.getHost());
                     
                     // A sealed monitor manager blocks auto-enabling, and agents not marked
                     // auto-enable are only registered.
                     if (config.getAutoEnable() && !INSTANCE.getMonitorManager().isSealed()) {
                        config.enable();
                        if (DEBUG_CONFIGURATION_AUTODETECTION)
                           Debug.log.out("ServerConfigurationManager - Automatically enabled agent " + config.getHost());
                        // The flag is read again after enable(); if it was cleared while enable()
                        // ran, the agent is forced back to disabled.
                        if (!config.getAutoEnable()) {
                           config.forceDisabled();
                           if (DEBUG_CONFIGURATION_AUTODETECTION)
                              Debug.log.out("ServerConfigurationManager - cancelled auto enable for agent " + config.getHost());
                        }
                     }
                  }
                  catch (Exception e) {
                     if (DEBUG_AUTOENABLE_EXCEPTIONS) {
                        Debug.log.out("Error establishing connection to remote server agent: "
                                    + address +
                                      " ("  + e.toString() + ')');
                     }
                  }
               }
            });
            
            thread.setDaemon(true);
            thread.start();
         }
      });
   }
   
   
   /**
    * Builds one entry per configuration, such as "(type=RemoteAgent, monitor=X, enabled=true,
    * autoenable=true, advanced_mode=false) ", in the form the restore pattern parses.
    */
   public CharSequence createPersistantConfiguration () {
      StringBuilder sb = new StringBuilder(1000);
      
      // Iterating a synchronized list needs its monitor held, or a concurrent add or remove can
      // break the loop.
      synchronized (_configurations) {
         for (ServerMonitorConfiguration config: _configurations) {
            final String name = config.getClass().getName();
            // Strips the package and the "ServerMonitorConfiguration" suffix. For example,
            // com.dalvinia.servers.RemoteAgentServerMonitorConfiguration becomes
            // "RemoteAgent". Class names without that suffix would be cut wrongly.
            final String type = name.substring(name.lastIndexOf('.') + 1, name.length() - "ServerMonitorConfiguration".length());
            sb.append("(type=").append(type);
            sb.append(", monitor=").append(config.getMonitorString());
            sb.append(", enabled=").append(config.isEnabled());
            // Only remote agents write the autoenable and advanced_mode fields, which the restore
            // pattern matches as one optional group.
            if (config instanceof RemoteAgentServerMonitorConfiguration) {
               sb.append(", autoenable=").append(((RemoteAgentServerMonitorConfiguration) config).getAutoEnable());
               sb.append(", advanced_mode=").append(config.getAdvancedMode());
            }
            sb.append(") ");
         }
      }
      
      return sb;
   }
   
   
   /**
    * Enables one restored configuration on a pool thread; failures are logged and swallowed, so
    * one unreachable server does not disturb the other queued tasks.
    */
   static class ServerMonitorConfigurationEnabler implements Runnable {
      private final ServerMonitorConfiguration _config;
      public ServerMonitorConfigurationEnabler (final ServerMonitorConfiguration config) { _config = config; }
      @Override public void run () {
         try {
            _config.enable();
         }
         catch (Exception e) {
            Debug.log.out("ServerMonitorConfigurationManager: unable to re-enable configuration to " + _config.getHost(), e);
         }
      }
   }
   
   /**
    * Attempt to restore saved server configurations in a background thread.
    */
   private void backgroundRestoreConfigurations () {
      final String config = SystemProperties.getInstance().getServerMonitorConfiguration();
      // Null means nothing has been saved, so no thread is started.
      if (config == null)
         return;
      
      // The same factory creates the restoration thread and the reconnect pool's threads: daemon,
      // priority 3, in the manager's thread group.
      final SimpleThreadFactory threadfactory = new SimpleThreadFactory();
      threadfactory.setDaemon(Boolean.TRUE);
      threadfactory.setPriority(3);
      threadfactory.setThreadGroup(_threads);
      final Thread thread = threadfactory.newThread(new Runnable() {
         @SuppressWarnings("synthetic-access")
         @Override public void run () {
            restoreSavedConfigurations();
            
            // Shutdown lets queued enables finish but accepts no new ones; the wait of up to 20
            // seconds means the following save usually reflects finished enables, and after a
            // timeout the state is saved anyway.
            _server_reconnector.shutdown();
            try {
               _server_reconnector.awaitTermination(20, TimeUnit.SECONDS);
               Thread.yield();
            }
            catch (InterruptedException e) {
               Debug.log.out("ServerMonitorConfigurationManager$restoreConfigurations - interrupted ", e);
            }
            
            //re-save the configurations once they have been restored
            ServerMonitorConfigurationManager.this.saveConfiguration();
         }
         
         private void restoreSavedConfigurations () {
            // Group 1 is the type, 2 the monitor string, 3 enabled, and 4 and 5 autoenable and
            // advanced_mode, which are both null when the optional tail is absent; the lazy
            // monitor group ends at the first ", enabled=" that lets the rest match.
            final Matcher m = Pattern.compile("\\(type=(\\w+?), monitor=(.+?), enabled=(\\w{4,5})(?:, autoenable=(\\w{4,5}), advanced_mode=(\\w{4,5}))??\\)").matcher(config);
            // Each match is handled on its own, so a bad entry is logged and the loop moves on to
            // the next one.
            while (m.find()) try {
               // Rebuilds the class name from the type, so "RemoteAgent" becomes
               // com.dalvinia.servers.RemoteAgentServerMonitorConfiguration; the class must have a
               // constructor taking the monitor string.
               final Class<?> service_class = Class.forName("com.dalvinia.servers." + m.group(1) + "ServerMonitorConfiguration");
               final Constructor<? extends ServerMonitorConfiguration> service_constructor = service_class.asSubclass(ServerMonitorConfiguration.class).getDeclaredConstructor(String.class);
               ServerMonitorConfiguration newconfig = service_constructor.newInstance(m.group(2));
               
               try {
                  // If an equal configuration is already managed, for example one already found
                  // through a license announcement, that one is reused; the exception is rethrown
                  // only when no equal one exists.
                  ServerMonitorConfigurationManager.this.addConfiguration(newconfig);
               }
               catch (IllegalArgumentException e) {
                  newconfig = ServerMonitorConfigurationManager.this.findExistingConfiguration(newconfig);
                  if (newconfig == null)
                     throw e;
               }
               
               if (newconfig instanceof RemoteAgentServerMonitorConfiguration) {
                  // parseBoolean gives false for null, so a remote agent entry without the
                  // optional tail is treated as not auto-enabled and is forced disabled.
                  final boolean autoenable = Boolean.parseBoolean(m.group(4));
                  ((RemoteAgentServerMonitorConfiguration) newconfig).setAutoEnable(autoenable);
                  if (!autoenable) {
                     //not auto-enabled: keep it disabled and skip re-enabling
                     newconfig.forceDisabled();
                     continue;
                  }
                  
                  String advanced_mode = m.group(5);
                  // Only "true" or an absent value turns on advanced mode; "false" turns it off.
                  newconfig.setAdvancedMode(advanced_mode == null || advanced_mode.equals("true"));
               }
               
               // Enabling is handed to the pool, so up to 15 servers connect at once while the
               // loop goes on parsing.
               if (Boolean.parseBoolean(m.group(3))) {
                  //must enable in background
                  _server_reconnector.submit(new ServerMonitorConfigurationEnabler(newconfig));
               }
            }
            catch (Exception e) {
               Debug.log.out("ServerMonitorConfigurationManager: unable to restore configuration: " + m.group(), e);
            }
         }
         
         // With an unbounded queue, ThreadPoolExecutor never grows past the core size, so the core
         // size matches the maximum and up to 15 enables run at once. Idle threads are kept for one minute.
         private final ExecutorService _server_reconnector = new ThreadPoolExecutor(15, 15, 1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(), threadfactory);
      });
      // Set after the factory has made the thread, so this name replaces whatever name the factory
      // gave it.
      thread.setName("Server Monitor Configuration Restoration");
      thread.start();
   }
   

   /**
    * Persist configured servers.
    * @see SystemProperties#setServerMonitorConfiguration(CharSequence)
    * @see SystemProperties#getServerMonitorConfiguration()
    */
   public void saveConfiguration () {
      // Replaces the whole stored string with the current list.
      SystemProperties.getInstance().setServerMonitorConfiguration(createPersistantConfiguration());
   }
   
   
   /**
    * Add a server configuration.
    * @param config The server configuration.
    * @return true if the server was added.
    * @throws NullPointerException if {@code config} is {@code null}.
    * @throws IllegalArgumentException if {@code config} is already managed or equivalent to an existing configuration.
    */
   public boolean addConfiguration (final ServerMonitorConfiguration config) {
      // Catches the same instance being added twice; a different but equal instance is caught by
      // the contains check below.
      if (config.getManager() == this)
         throw new IllegalArgumentException("Supplied server configuration already managed");
      
      // The manager is set before the insert, and the finally block clears it again whenever the
      // add fails or throws, so a rejected configuration is left without a manager.
      config.setManager(this);
      boolean status = false;
      try {
         synchronized(_configurations) {
            if (_configurations.contains(config))
               throw new IllegalArgumentException(TextFactory.getText("ServerMonitor.duplicate"));
            status = _configurations.add(config);
         }
      }
      finally {
         if (status == false)
            config.setManager(null);
      }
      
      // Listeners are notified after the list monitor is released.
      if (status)
         _listener.configurationAdded(config);
      
      return status;
   }
   
   
   /**
    * Remove the specified server configuration.
    * @param config The ServerMonitorConfiguration to be removed.
    * @return true if the configuration was managed by this manager and has been removed, otherwise false.
    */
   public boolean removeConfiguration (final ServerMonitorConfiguration config) {
      boolean status = false;
      
      // Short-circuit: the list is changed only when this manager owns the configuration; the
      // synchronized list's own remove provides the locking.
      status = config.getManager() == this && _configurations.remove(config);
      
      if (status) {
         config.setManager(null);
         _listener.configurationRemoved(config);
      }
      
      return status;
   }
   
   
   /** @return the manager for all active monitors. */
   public ServerMonitorManager getMonitorManager () {
      return _monitor_manager;
   }
   
   
   @Override public void addListener (ServerMonitorConfigurationListener e) { _listener_target.addTarget(e); }
   @Override public void removeListener (ServerMonitorConfigurationListener e) { _listener_target.removeTarget(e); }
   /**
    * Parent group for the agent connection threads and the restoration and reconnect threads.
    */
   ThreadGroup getThreadGroup () { return _threads; }
   
   
   /** @return the number of the server configurations that are enabled. */
   public int getNumberEnabledConfigurations () {
      int enabled = 0;
      synchronized (_configurations) {
         for (ServerMonitorConfiguration config: _configurations)
            if (config.isEnabled())
               enabled++;
      }
      return enabled;
   }
   

   /** @return {@code true} if any requester has asked for background monitoring. */
   public boolean isBackgroundOperationEnabled () {
      synchronized (_background_listeners) {
         return !_background_listeners.isEmpty();
      }
   }
   
   
   /**
    * Attempt to locate an existing configuration that matches the provided {@code config}.
    * @param config The configuration to search for equivalents.
    * @return The configuration matching that supplied, or {@code null} if no such configuration exists.
    */
   @SuppressWarnings("unchecked")
   public <M extends ServerMonitorConfiguration> M findExistingConfiguration (final M config) {
      // The lookup and the get run under one lock, so the index cannot go stale between them;
      // matching uses equals.
      synchronized (_configurations) {
         final int idx = _configurations.indexOf(config);
         return idx >= 0 ? (M) _configurations.get(idx) : null;
      }
   }
   
   
   /**
    * Establish access to a remote server agent which <em>may</em> already exist
    * and/or will be added to the list a managed servers.
    * @param address the address of the host to access.
    * @param port the port of the host to access.
    * @param proxy the proxy used to reach the host.
    * @return a representation of the server agent.
    */
   public RemoteAgentServerMonitorConfiguration getRemoteAgent (final String address, final int port, final Proxy proxy) {
      // A candidate is built first only so it can be compared with equals against managed
      // configurations.
      final RemoteAgentServerMonitorConfiguration config = new RemoteAgentServerMonitorConfiguration(address, port, proxy);
      final RemoteAgentServerMonitorConfiguration existing = findExistingConfiguration(config);
      if (existing != null)
         return existing;
      
      try {
         addConfiguration(config);
      }
      catch (IllegalArgumentException e) {
         final RemoteAgentServerMonitorConfiguration existing2 = findExistingConfiguration(config);
         if (existing2 == null)
            throw e;
         else
            return existing2;
      }
      
      return config;
   }
   
   
   /**
    * Prepares the ServerTestManager to accept events from a loadtest and requests background
    * monitoring for the controller until loadtestDataCollectionCompleted is called.
    * @param controller the controller requesting the ServerTestManager
    * @return the ServerTestManager prepared for the controller
    */
   public ServerTestManager startPreparationForLoadtestDataCollection (final LoadtestController controller) {
      // The test manager is prepared before background monitoring is requested for the controller.
      ServerTestManager results = _monitor_manager.startPreparation(controller);
      requestBackgroundOperation(controller);
      return results;
   }
   
   
   void loadtestDataCollectionCompleted (LoadtestController controller) {
      releaseBackgroundOperation(controller);
   }
   
   
   /**
    * Registers a requester for background monitoring and, for the first requester only, enables
    * monitors on enabled configurations.
    */
   public void requestBackgroundOperation (final Object requester) {
      final Queue<ServerMonitorConfiguration> queue = new LinkedList<ServerMonitorConfiguration>();
      final Lock enable_lock = _background_enable_lock.writeLock();
      enable_lock.lock();
      boolean disable_on_error = false;
      try {
         synchronized (_background_listeners) {
            // The non-short-circuit & makes the add run every time: an empty list plus A gives
            // true, then B gives false. Adding A again also gives false but stores a duplicate,
            // which needs its own release.
            disable_on_error = _background_listeners.isEmpty() & _background_listeners.add(requester);
         }
         if (disable_on_error) synchronized (_configurations) {
            for (final ServerMonitorConfiguration config: _configurations)
               try {
                  if (config.isEnabled())
                     config.enableMonitor();
               }
               catch (Exception e) {
                  Debug.log.out("Unable to enable monitor " + config.getHost(), e);
                  // Configurations whose monitor fails to start are queued and force-disabled only
                  // after the write lock is released.
                  queue.add(config);
               }
         }
      }
      finally {
         enable_lock.unlock();
      }
      
      ServerMonitorConfiguration bad_config;
      while ((bad_config = queue.poll()) != null)
         bad_config.forceDisabled();
   }
   
   
   /**
    * Removes one occurrence of the requester, and when none remain, disables the monitor on every
    * configuration, enabled or not.
    */
   public void releaseBackgroundOperation (final Object requester) {
      final Lock enable_lock = _background_enable_lock.writeLock();
      enable_lock.lock();
      boolean disable_servers = false;
      try {
         synchronized (_background_listeners) {
            // isEmpty is checked only when something was removed, so releasing an unknown
            // requester changes nothing.
            disable_servers = _background_listeners.remove(requester)
                           && _background_listeners.isEmpty();
         }
         if (disable_servers) synchronized (_configurations) {
            for (final ServerMonitorConfiguration config: _configurations)
               config.disableMonitor();
         }
      }
      finally {
         enable_lock.unlock();
      }
   }
   
   
   /** @return an unmodifiable view of the current ServerMonitor configuration collection. */
   public Collection<ServerMonitorConfiguration> getConfigurations () {
      // A live, read-only view: later adds and removes show through it.
      return Collections.unmodifiableCollection(_configurations);
   }
   
   
   /**
    * Holders of this read lock exclude the first-request enable and last-release disable, which
    * take the write lock.
    */
   Lock getBackgroundOperationLock () {
      return _background_enable_lock.readLock();
   }
   
   
   private final MethodDispatcher<ServerMonitorConfigurationListener> _listener_target = new SynchronizedMethodDispatcher<ServerMonitorConfigurationListener>(ServerMonitorConfigurationListener.class);
   /**
    * Calls made on this listener reach the targets registered through addListener.
    */
   final ServerMonitorConfigurationListener _listener = MethodDispatcher.getImplementation(_listener_target);
   private final ServerMonitorManager _monitor_manager;
   /**
    * An ArrayList keeps duplicates, so each request is counted separately against releases.
    */
   private final Collection<Object> _background_listeners = new ArrayList<Object>(3);
   /**
    * Single calls are synchronized by the wrapper; compound steps and iteration lock on the list
    * itself.
    */
   private final List<ServerMonitorConfiguration> _configurations = Collections.synchronizedList(new ArrayList<ServerMonitorConfiguration>());
   private final ThreadGroup _threads = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Server Monitoring Threads");
   private final ReadWriteLock _background_enable_lock = new ReentrantReadWriteLock();
   
   
   /** The server monitor configuration manager singleton. */
   public final static ServerMonitorConfigurationManager INSTANCE = new ServerMonitorConfigurationManager();
   
   /** Allow debug information about agent detection to be printed at runtime. */
   public static boolean DEBUG_CONFIGURATION_AUTODETECTION = DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentDetection");
   /**
    * The non-short-circuit | turns exception logging on when either debug property is set.
    */
   public static boolean DEBUG_AUTOENABLE_EXCEPTIONS = DEBUG_CONFIGURATION_AUTODETECTION
                                                      | DebugProperties.getDebugState("ServerMonitorConfigurationManager.agentAutoEnableExceptions");
   
}
