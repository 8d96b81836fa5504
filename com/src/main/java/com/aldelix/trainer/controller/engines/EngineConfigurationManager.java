package com.aldelix.trainer.controller.engines;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.HostPort;
import com.dalvinia.net.hostname.Hostname;
import com.dalvinia.net.hostname.LiteralAddress;
import com.dalvinia.util.ListenerManager;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.SynchronizedMethodDispatcher;
import com.dalvinia.util.threads.SimpleThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jtools.license.LicenseEvent;
import jtools.license.LicenseEventListener;
import jtools.license.LicenseMonitor;
import jtools.license.LicenseMonitorMemento;

/**
 * Container class which keeps track of all playback engine configurations and
 * provides notifications of any changes or additions to them
 */
public class EngineConfigurationManager
implements ListenerManager<EngineActivationListener>
{

  private EngineConfigurationManager() {
    _playback_manager = new EnginePlaybackManager(this);
    _cloud_engine_manager = new CloudEngineStateManager(this);

    SimpleThreadFactory engine_thread_factory = new SimpleThreadFactory();
    // Engine tasks run in the playback manager's thread group as low-priority daemons, so they
    // never keep the VM alive.
    engine_thread_factory.setThreadGroup(_playback_manager._threads);
    engine_thread_factory.setDaemon(Boolean.TRUE);
    engine_thread_factory.setPriority(3);
    _engine_task_service = MoreExecutors.listeningDecorator(
                             Executors.newCachedThreadPool(engine_thread_factory));

    // In dumb controller mode saved engine settings are not restored.
    if (!SystemProperties.getInstance().getDumbControllerMode()) {
      restoreSettings();
    }
  }


  public static void attachLicenseListener(LicenseMonitor lmon) {
    lmon.addLicenseEventListener(
            new LicenseEventListener() {

              @Override
              public void announceReceived(final LicenseEvent event) {
                final LicenseMonitorMemento memento = event.getMemento();
                // Only engine announcements trigger work; other license holders are ignored.
                if (!memento.isEngine()) {
                  return;
                }

                // Resolution and connection run on the task pool so the license listener thread is
                // never blocked.
                INSTANCE.submitEngineTask(new Runnable() {
                  
                  @Override
                  public void run() {

                    Hostname hname = Hostname.parse(memento.getAddress());
                    if (hname instanceof LiteralAddress) {
                      // A literal address is turned back into a host name so the same engine
                      // matches its saved or manually entered configuration.
                      hname = Hostname.parse(((LiteralAddress)hname).getAddress().getHostName());
                    }
                    HostPort caddress = new HostPort(hname, Integer.parseInt(memento.getPort()));

                    RemoteEngineConfiguration rconfig;
                    try {
                      // Passing true marks a newly created configuration as auto-detected.
                      rconfig = INSTANCE.getRemoteEngineConfiguration(caddress, true);
                      if (debug_configuration_detection) {
                        Debug.log.out("EngineConfigurationManager - Recieved announcement from engine " + rconfig.getEngineName());
                      }
                      // Engines are never auto-enabled while a test is running.
                      if (!rconfig.shouldAutomaticallyEnable() || INSTANCE.getPlaybackManager().isTesting()) {
                        return;
                      }

                      try {
                        rconfig.enable();
                        if (debug_configuration_detection) {
                          Debug.log.out("EngineConfigurationManager - Automatically enabled engine " + rconfig.getEngineName());
                        }
                      }
                      catch (Exception e) {
                        INSTANCE._activation_listener.engineAutoActivationFailed(rconfig, e);
                        // Rethrown only to reach the outer handler, which logs it when debug
                        // output is on; listeners have already been told.
                        throw e;
                      }
                    }
                    catch (Exception e) {
                      if (debug_autoenable_exceptions) {
                        Debug.log.out("Error establishing connection to remote engine: " + caddress + " (" + e.toString() + ')');
                      }
                    }
                  }
                });
              }

              @Override
              public void terminateReceived(LicenseEvent le) {}

              @Override
              public void conflictDiscovered(LicenseEvent le) {}

              @Override
              public void demoStarted(LicenseEvent le) {}

              @Override
              public void demoConflictDiscovered(LicenseEvent le) {}

            }
    );
  }


  /**
   * Submits the given background task to the engine task service
   * @param task - The job which should be run
   * @return ListenableFuture that can be used to monitor execution completion of the task
   */
  public ListenableFuture<?> submitEngineTask(Runnable task) {
    return _engine_task_service.submit(task);
  }


  /**
   * Submits the given background task to the engine task service
   * @param task - The job which should be run
   * @return ListenableFuture that can be used to monitor execution completion of the task
   */
  public <R> ListenableFuture<R> submitEngineTask(Callable<R> task) {
    return _engine_task_service.submit(task);
  }


  /**
   * @return the service responsible for processing all playback engine jobs
   */
  public ListeningExecutorService getEngineTaskService() {
    return _engine_task_service;
  }


  /**
   * Prepares the configuration manager for VM shutdown.
   */
  public void shutDown() {
    _engine_task_service.shutdownNow();
    _cloud_engine_manager.shutdown();
  }


  /* LISTENER MANAGEMENT */

  /**
   * Adds an object who will be notified about any client configuration changes
   */
  @Override
  public void addListener(EngineActivationListener listener) {
    _activation_listeners.addTarget(listener);
  }


  /**
   * Removes a previously-registered configuration object listener
   */
  @Override
  public void removeListener(EngineActivationListener listener) {
    _activation_listeners.removeTarget(listener);
  }

  
  /* ENGINE MANAGEMENT */

  /**
   * Adds a configuration to this manager.
   * If the configuration is already installed, nothing is added.
   */
  public synchronized void addConfiguration(EngineConfiguration config) {

    if (config == null) {
      throw new NullPointerException();
    }
    if (contains(config)) {
      return;
    }

    _configurations.add(config);
    config.setConfigurationManager(this);
    _activation_listener.engineConfigurationAdded(config);
  }


  /**
   * Removes a client configuration from the controller;
   * the engine needs to be disconnected prior to calling this method
   */
  public synchronized void removeConfiguration(EngineConfiguration config) {
    if (contains(config)) {
      // Only the manager link is cleared; the configuration stays in the list until
      // destroyConfiguration removes it.
      config.setConfigurationManager(null);
    }
  }


  /**
   * Completely destroys a client configuration, closing any connection prior
   * to removal
   */
  synchronized void destroyConfiguration(EngineConfiguration config) {
    // Shutdown is started before the configuration leaves the list and listeners are notified.
    config.initiateShutdown();
    _configurations.remove(config);
    _activation_listener.engineConfigurationRemoved(config);
  }


  /**
   * @return All currently-configured engines
   */
  public synchronized EngineConfiguration[] getConfigurations() {
    return _configurations.toArray(new EngineConfiguration[_configurations.size()]);
  }


  /**
   * @return The number of engines which are currently enabled
   */
  public int getNumberEnabledEngines() {
    return _playback_manager.getActivatedEngineCount();
  }


  /**
   * @return True if the given configuration is installed to this object
   */
  public synchronized boolean contains(EngineConfiguration config) {
    // Membership is decided by the configuration's manager link, not by the list, so a removed
    // configuration reports false.
    return config != null && config.getConfigurationManager() == this;
  }


  /**
   * @return State manager for pre-existing non-configured cloud engine instances
   */
  public CloudEngineStateManager getCloudEngineManager() {
    return _cloud_engine_manager;
  }


  /* PLAYBACK */

  /**
   * @return An engine configuration instance for the given remote address;
   *         it may be either enabled or disabled
   */
  public RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort address) {
    return getRemoteEngineConfiguration(address, false);
  }


  /**
   * Synchronized to avoid race conditions while fetching or adding new configurations
   */
  synchronized RemoteEngineConfiguration getRemoteEngineConfiguration(HostPort address, boolean auto_created) {
    HostnameTester comparator = new HostnameTester(address);
    for (EngineConfiguration config : _configurations) {
      if (!(config instanceof RemoteEngineConfiguration)) {
        continue;
      }
      RemoteEngineConfiguration rconfig = (RemoteEngineConfiguration)config;
      // Matching goes through HostnameTester so equivalent spellings of a host find the same
      // configuration.
      if (comparator.hasMatch(rconfig._address)) {
        return rconfig;
      }
    }

    RemoteEngineConfiguration new_config = new RemoteEngineConfiguration(address, auto_created);
    addConfiguration(new_config);
    return new_config;
  }


  /**
   * @return Object to facilitate coordinating playback jobs among any set of engines
   */
  public EnginePlaybackManager getPlaybackManager() {
    return _playback_manager;
  }


  /* STORAGE */

  /**
   * @return File specifying permanent engine settings
   */
  static File getConfigurationFile() {
    return new File(
            SystemProperties.getPreferencesFileLocation(),
            "PlaybackEngines.properties"
    );
  }


  /**
   * Saves any remote configuration settings in the background
   */
  public static void scheduleSave() {
    // Saving runs on the task pool so callers do not wait on file IO.
    INSTANCE.submitEngineTask(new Runnable() {
              public void run() {
                try {
                  INSTANCE.saveSettings();
                }
                catch (IOException e) {
                  Debug.log.out("Error saving engine settings", e);
                }
              }
    });
  }


  synchronized void saveSettings()
  throws IOException {
    StringBuilder remotes_text = new StringBuilder(400);
    boolean local_active = false;
    for (EngineConfiguration config : _configurations) {
      // An enabled auto-enabling engine is skipped because the next announcement enables it again;
      // a disabled one is saved to keep it disabled.
      if (config.shouldAutomaticallyEnable() && config.isEnabled()) {
        // Auto-enabled engines don't need to be saved, unless the user explicitly disabled them
        continue;
      }
      if (config instanceof LocalEngineConfiguration) {
        local_active = config.isEnabled();
      }
      else if (config instanceof RemoteEngineConfiguration) {
        RemoteEngineConfiguration rconfig = (RemoteEngineConfiguration)config;
        // This format must match the pattern in restoreRemoteEngines, including the field order
        // and the trailing space.
        remotes_text.append("(Host=").append(rconfig._address.getHostName());
        remotes_text.append(", Port=").append(rconfig._address.getPort());
        remotes_text.append(", AutoDiscover=").append(rconfig.wasAutomaticallyDetected());
        remotes_text.append(", AutoEnable=").append(rconfig.shouldAutomaticallyEnable());
        remotes_text.append(", Enabled=").append(rconfig.isEnabled());
        remotes_text.append(") ");
      }
    }

    PropertyMap settings = new PropertyMap();
    settings.setBoolean(LOCAL_ENGINE_PROP, local_active);
    settings.setString(REMOTE_ENGINE_PROP, remotes_text.toString());
    settings.save(getConfigurationFile(), "Manually configured playback engines");
  }


  private void restoreSettings() {
    // Restoring runs on its own thread because enabling engines can be slow and the constructor
    // must return.
    Thread restore_thread = new Thread(

      _playback_manager._threads,

      new Runnable() {
        public void run()
        {
          File settings_file = getConfigurationFile();
          if (!settings_file.exists()) {
            return;
          }

          try {
            _props = new PropertyMap(settings_file);
          }
          catch (IOException e) {
            Debug.log.out("EngineConfigurationManager - can not restore engine settings", e);
            return;
          }

          // The local engine is restored before remote engines, and cloud instances are connected
          // last.
          restoreLocalEngine();
          restoreRemoteEngines();

          if (SystemProperties.getInstance().willAutoConnectToCloudEnginesOnStartup()) {
            _cloud_engine_manager.connectToActiveInstances();
          }
        }


        private void restoreLocalEngine() {
          if (_props.getBoolean(LOCAL_ENGINE_PROP)) {
            try {
              LocalEngineConfiguration config = LocalEngineConfiguration.INSTANCE;
              addConfiguration(config);
              config.enable();
            }
            catch (Exception e) {
              Debug.log.out("Error restoring local configuration", e);
            }
          }
        }

        private void restoreRemoteEngines() {
          // Each entry has the form "(Host=h, Port=1234, AutoDiscover=true, AutoEnable=false,
          // Enabled=true)"; the four or five letters fit "true" and "false". Malformed entries are
          // just not matched.
          Pattern property_pattern = Pattern.compile("\\(Host=(.+?), Port=(\\d+), AutoDiscover=(\\w{4,5}), AutoEnable=(\\w{4,5}), Enabled=(\\w{4,5})\\)");
          Matcher property_matcher = property_pattern.matcher(_props.getString(REMOTE_ENGINE_PROP));
          while (property_matcher.find()) {
            try {
              String host = property_matcher.group(1);
              HostPort hport = new HostPort(host, Integer.parseInt(property_matcher.group(2)));
              
              boolean auto_discover = Boolean.parseBoolean(property_matcher.group(3));
              RemoteEngineConfiguration config = getRemoteEngineConfiguration(hport, auto_discover);
              config.setAutoEnable(Boolean.parseBoolean(property_matcher.group(4)));

              updateEngine(config, Boolean.parseBoolean(property_matcher.group(5)));
            }
            catch (Exception e) {
              // A bad entry is logged and skipped so the remaining entries are still restored.
              Debug.log.out("Error parsing remote configuration " + property_matcher.group() + " - " + e.toString());
            }
          }
        }

        private void updateEngine(final RemoteEngineConfiguration config, final boolean enable_engine) {
          // Each engine is enabled or disabled on the task pool, so one slow connection does not
          // hold up the rest.
          submitEngineTask(new Runnable() {
            public void run() {
              try {
                if (enable_engine) {
                  config.enable();
                }
                else {
                  config.disable();
                }
              }
              catch (Exception e) {
                _activation_listener.engineAutoActivationFailed(config, e);
                Debug.log.out("Error restoring remote engine connection to " + config._address + " - " + e.toString());
              }
            }
          });
        }


        private PropertyMap _props = null;
      }, "Restore Manual Engine Settings"
    );
    restore_thread.setDaemon(true);
    restore_thread.setPriority(Thread.MIN_PRIORITY + 1);
    restore_thread.start();
  }


  /* PRIVATE DATA */

  /**
   * Property specifying whether or not the local playback engine should be enabled
   */
  static final String LOCAL_ENGINE_PROP = "LocalEngine"; 


  /**
   * Property specifying any remote engines which should be enabled
   */
  static final String REMOTE_ENGINE_PROP = "RemoteEngines"; 


  /**
   * Active listeners for the engine list (as a whole, not engine activity)
   */
  private final MethodDispatcher _activation_listeners = new SynchronizedMethodDispatcher(EngineActivationListener.class); 


  /**
   * Fires events to all of the engine activation listeners
   */
  final EngineActivationListener _activation_listener = (EngineActivationListener)MethodDispatcher.getImplementation(_activation_listeners);
  

  /**
   * Object that manages the execution and monitoring of all engines
   */
  private final EnginePlaybackManager _playback_manager;


  /**
   * Queue and state control for cloud-based load engines
   */
  final CloudEngineStateManager _cloud_engine_manager;


  /**
   * List of all configured playback engines
   */
  private final Collection<EngineConfiguration> _configurations = new ArrayList<EngineConfiguration>();


  /**
   * Local thread pool for tasks associated with engine configuration management
   */
  private final ListeningExecutorService _engine_task_service;


  /**
   * Central controller for loadtest engine access
   */
  public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager();


  /**
   * Flag to control debug trace output for automatic engine detection
   */
  public static boolean debug_configuration_detection = DebugProperties.getDebugState("EngineConfigurationManager.autodetect");


  /**
   * Flag to control debug trace output for errors which can cause automatic engine enabling to fail
   */
  public static boolean debug_autoenable_exceptions = DebugProperties.getDebugState("EngineConfigurationManager.auto_enable_errors");

}
