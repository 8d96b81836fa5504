/*
 * Runs the playback engine as an RMI server and provides client helpers to reach it. main sets up
 * logging and an uncaught-exception handler, then calls init to create or reuse an RMI registry
 * and bind the engine plus an exported agent-application object. It then enables command-line
 * restart features, sends a license announcement, prints the ready message and starts a daemon
 * exit watcher. Remote callers can push or pull files, change idle-termination settings kept in
 * SystemProperties, and start or stop the engine, which toggles the agent's non-idle request.
 */
package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.agent.ExitWatcher;
import com.dalvinia.agent.IAgentApplication;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.OverwriteApplicationFilesOnRebootPolicy;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.TempFilePath;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.util.Duration;
import com.dalvinia.vm.VmProperties;
import com.dalvinia.windows.ui.Desktop;
import com.dalvinia.windows.ui.WindowsUISupport;
import com.dalvinia.windows.ui.devicecontext.DeviceMode;
import com.dalvinia.windows.ui.devicecontext.DisplayDevice;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jtools.license.EngineLicenseMonitor;
import jtools.license.LicenseMonitorMemento;

/***********************************************************
  This is the Playback Engine object (singleton) that
  runs as a RMI server listening to the iPlaybackEngine
  remote interface.
 ***********************************************************/
@SuppressWarnings("serial")
public class RemotePlaybackEngine extends LocalPlaybackEngine
{
  /**
   * Checked by enableCommandLineFeatures as whole arguments, so each word must appear as its own
   * command-line argument.
   */
  public static final String AUTORESTART_PARAM = "autorestart";
  public static final String AUTOREBOOT_PARAM = "autoreboot";

  /**************************************************************************/
  /** <p> Engine automatically exits after a period of idle time. </p> */
  private IdleEngineTerminator _idle_engine_terminator = new IdleEngineTerminator(this);

  /**
   * Exported and bound into the registry by init under its own name, next to the engine.
   */
  private final AgentApplication _application_control = AgentApplication.getLocalInstance();


  /***********************************************************
    Constructor.
   ***********************************************************/
  private RemotePlaybackEngine(final EngineClientSocketFactory sf) throws RemoteException
  {
    // Private so instances come only from init, which binds the new engine into the registry.
    super(sf);
  }

  /***********************************************************
    Update properties affecting thresholds for engine capacity
   ***********************************************************/
  protected void readEngineCapacityProperties(final SystemProperties props)
  {
    // Takes the three inherited capacity thresholds from system properties.
    _max_user_capacity = props.getEngineUserCapacity();
    _max_real_user_capacity = props.getEngineRealUserCapacity();
    _starting_user_capacity = props.getStartingRemoteEngineUserCapacity();
  }


  /***********************************************************
   * Logs uncaught exceptions from all threads, except ThreadDeath.
   ***********************************************************/
  private static void configureDefaultExceptionHandler()
  {
    // Applies to threads without their own handler; ThreadDeath is skipped since Thread.stop
    // raises it on purpose.
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      public void uncaughtException(Thread t, Throwable e)
      {
        if(!(e instanceof ThreadDeath)) // include OutOfMemoryError, StackOverflowError, etc.
          Debug.log.out("Uncaught exception on thread "+t, e);
      }
    });
  }

  /***********************************************************
    main() function: Starts the engine. An RMI registry is
    created (or an existing one is used) and the engine RMI
    server object is registered into the RMI registry.
   ***********************************************************/
  public static void main(final String[] args) throws RemoteException
  {
    // The logger goes in first so the handler installed next, and every later step, can log.
    Debug.setLogger(new FileAndConsoleLogger());
    configureDefaultExceptionHandler();

    VmProperties.initialize();

    final List<String> command_line_args = Arrays.asList(args);

// create the RMI server -------------------------

    try
    {
      // A failure is logged and rethrown, so main ends with the exception instead of running
      // without a bound server.
      init();
    }
    catch(RemoteException e)
    {
      Debug.log.out(TextFactory.getText("console.LoadEngine.initialization_error"),e);
      throw e;
    }

// Initialize anything that depends on the SystemFactory singleton
    enableCommandLineFeatures(command_line_args);

    final SystemProperties properties = SystemProperties.getInstance();

    final String jtools_name = "ENGINE";
    // The announcement carries a name, the registry port as text (port 1099 gives "1099"), and a
    // version label.
    final String voucher_string = properties.getRmiRegistryPort()+"";
    final String jtools_version = "engine";

    try
    {
      final LicenseMonitorMemento memento = new LicenseMonitorMemento(jtools_name,voucher_string,jtools_version);
      final EngineLicenseMonitor engine_license_monitor = new EngineLicenseMonitor(memento);
      // A failed broadcast is only logged; startup goes on so the engine stays usable.
      engine_license_monitor.sendAnnouncement();
    }
    catch(IOException e)
    {
      Debug.log.out(TextFactory.getText("console.LoadEngine.broadcast_failed"),e);
      // and continue
    }

    // Printed only after binding and the announcement, so it marks the engine as reachable.
    printReadyMessage();

// Register our exit listener.
    final Thread watcher = new Thread(new ExitWatcher(TextFactory.getText("console.LoadEngine.appname")));
    // Daemon so the watcher never keeps the JVM alive by itself once main returns.
    watcher.setDaemon(true);
    watcher.start();
  }

  /** <p> Initialize command line features that utilize the {@link SystemFactory} singleton. </p> */
  private static void enableCommandLineFeatures(final List<String> command_line_args)
  {
    // Records whether autoreboot installed a restart handler, so that autorestart does not replace
    // it.
    boolean restart_handler_set = false;

    if(command_line_args.contains(AUTOREBOOT_PARAM))
    {
      // Autoreboot works only on Windows; on other platforms, or when setup throws, the flag stays
      // false and autorestart, if also given, still applies.
      if(SystemFactory.getInstance().getSystem().isWindows())
        try
        {
          // The redirection policy is added before the handler; if either call throws, the
          // exception is logged and no handler counts as set.
          SerializableFile.addRedirectionPolicy(new OverwriteApplicationFilesOnRebootPolicy());
          AgentApplication.getLocalInstance().setAutoRestartHandler(new AutoRebootHandler());
          if(DEBUG_COMMAND_LINE)
          {
            Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - autoreboot support enabled");
          }
          restart_handler_set = true;
        }
        catch(Exception e)
        {
          Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - unable to enable autoreboot policy", e);
        }
      else
      {
        Debug.log.out("\"autoreboot\" feature not supported on this platform, and will be ignored.");
      }
    }

    // With both arguments on Windows, autoreboot wins; otherwise the plain restart handler is
    // installed.
    if(!restart_handler_set && command_line_args.contains(AUTORESTART_PARAM))
    {
      AgentApplication.getLocalInstance().setAutoRestartHandler(new AgentApplication.RestartHandler());
      if(DEBUG_COMMAND_LINE)
        Debug.log.out("RemotePlaybackEngine.enableCommandLineFeatures - autoreboot support enabled");
    }
  }

  /**
   * Logs the default screen's current and available modes and, when more than one exists, switches
   * to the highest-ranked mode on the default device and on each desktop display. The system is
   * cast to XPSystem; any other system throws there, and that error, like every other failure
   * here, is logged by the outer catch and not thrown.
   */
  private static void analyzeDisplay()
  {
    try
    {
      final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
      final GraphicsDevice default_device = env.getDefaultScreenDevice();
      Debug.log.out("RemotePlaybackEngine.analyzeDisplay - current mode:"+label(default_device.getDisplayMode()));
      Debug.log.out("RemotePlaybackEngine.analyzeDisplay - available modes:");
      final DisplayMode[] modes = default_device.getDisplayModes();
      for(DisplayMode mode : modes)
      {
        Debug.log.out(label(mode));
      }
      // Zero or one mode leaves nothing to choose.
      if(modes.length <= 1)
      {
        Debug.log.out("Only one mode supported, no need to change");
      }
      else
      {
        Arrays.sort(modes,new DisplayModeComparator()); // sorts from "worst" to "best" mode

        // After the ascending sort, the last entry ranks highest.
        final DisplayMode best = modes[modes.length-1];

        Debug.log.out("Determined \"best\" mode: "+label(best));

// manually set the default device mode -------------------------

        final XPSystem win = (XPSystem) SystemFactory.getInstance().getSystem();
        final WindowsUISupport desktop = win.getUiSupport();

        final List<DisplayDevice> devices = desktop.getDisplayDevices(0);
        Debug.log.out("Available Displays: "+devices);

        // only bother with desktop displays (i.e., any visual componenets that might be running on these devices).
        final List<DisplayDevice> desktop_devices = new ArrayList<DisplayDevice>(devices);
        // Filters a copy so the full device list logged above stays intact; devices without state
        // flag 1 are removed.
        for(Iterator<DisplayDevice> iter = desktop_devices.iterator() ; iter.hasNext() ; )
          if(!iter.next().hasStateFlag(1)) // attached to desktop
            iter.remove();
        Debug.log.out("Desktop displays: "+desktop_devices);

        // The thread's desktop is saved before switching to the input desktop so it can be
        // restored after the mode changes.
        final Desktop current_desktop = desktop.getCurrentThreadDesktop(); // record current desktop
        final Desktop input_desktop = desktop.openInputDesktop(0, false, Integer.MIN_VALUE);
        input_desktop.setThreadDesktop();
        final DeviceMode mode = new DeviceMode();
        mode.setHeightPixels(best.getHeight());
        mode.setWidthPixels(best.getWidth());
        // BIT_DEPTH_MULTI means no single depth, so the depth is left unset in that case.
        if(best.getBitDepth() != DisplayMode.BIT_DEPTH_MULTI)
          mode.setBitDepth(best.getBitDepth());
        // A failed default-device change is logged, and the per-device attempts still run.
        try
        {
          Debug.log.out("Attempting to set default device mode.");
          desktop.changeDisplaySettings(mode, 0);
          Debug.log.out("Display mode changed!");
        }
        catch(Throwable e)
        {
          Debug.log.out("Display setting change failed:",e);
        }
        // The labeled block lets the empty case skip the loop yet still reach the desktop restore
        // below.
        this_desktop: {
          if(desktop_devices.isEmpty())
          {
            // not possible?
            Debug.log.out("No display devices attached to this desktop?!");
            break this_desktop;
          }
          for(DisplayDevice device : desktop_devices)
          {
            // Each device is tried separately so one failure does not stop the rest.
            try
            {
              Debug.log.out("Attempting to set device mode on "+device);
              desktop.changeDisplaySettings(device._device_name,mode, 0);
              Debug.log.out("Display mode changed!");
            }
            catch(Throwable e)
            {
              Debug.log.out("Display setting change failed:",e);
            }
          }
        }
        // Runs after both attempts; a throw from the setup steps above goes to the outer catch and
        // skips this restore.
        current_desktop.setThreadDesktop(); // and restore thread desktop
        input_desktop.close();
      }
    }
    catch(Throwable e)
    {
      Debug.log.out("RemotePlaybackEngine.analyzeDisplay", e);
    }
  } // analyzeDisplay()

  /**
   * Orders modes by pixel area, then by bit depth: 1024x768 (786432) sorts before 1280x1024
   * (1310720); at equal area 16-bit sorts before 32-bit, and BIT_DEPTH_MULTI, being negative,
   * sorts below any fixed depth.
   */
  private static class DisplayModeComparator implements Comparator<DisplayMode>
  {
    DisplayModeComparator() {}

    public int compare(DisplayMode mode1, DisplayMode mode2)
    {
      int area1 = mode1.getWidth() * mode1.getHeight();
      int area2 = mode2.getWidth() * mode2.getHeight();

      if(area1 != area2)
        return area1-area2;

      return mode1.getBitDepth() - mode2.getBitDepth();
    }

  }

  /**
   * Builds a log label such as [width=1024,height=768,depth=32,refresh=60], writing MULTI or
   * UNKNOWN for the special depth and refresh values.
   */
  private static String label(final DisplayMode mode)
  {
    final StringBuilder b = new StringBuilder(64);
    b.append("[");
    b.append("width=");
    b.append(mode.getWidth());
    b.append(",height=");
    b.append(mode.getHeight());
    b.append(",depth=");
    final int d = mode.getBitDepth();
    if(d == DisplayMode.BIT_DEPTH_MULTI)
      b.append("MULTI");
    else
      b.append(d);
    b.append(",refresh=");
    final int r = mode.getRefreshRate();
    if(r == DisplayMode.REFRESH_RATE_UNKNOWN)
      b.append("UNKNOWN");
    else
      b.append(r);
    b.append("]");
    return b.toString();
  }

  /**
   * Shared by main and stop, so the ready message appears again each time the engine stops.
   */
  private static void printReadyMessage()
  {
    Debug.log.out(TextFactory.getText("console.LoadEngine.ready"));
  }

/** <i>static</i> <p> This method provides a convenient way to immediately create and bind the local engine, using defaults from system properties, though you may still further customize the engine later using the standard RMI binding mechanism. </p> */
  public static void init() throws RemoteException, IllegalStateException
  {
    // The same client socket factory serves the registry and both exported objects.
    EngineClientSocketFactory csf = createDefaultRmiClientSocketFactory();

    Registry registry;

    final int registry_port = SystemProperties.getInstance().getRmiRegistryPort();
    final int application_port = SystemProperties.getInstance().getRmiEnginePort();

    try
    {
      // If creating the registry fails, for instance because one already uses the port, a stub to
      // the existing registry is used; if that also fails, the first exception is rethrown.
      registry = LocateRegistry.createRegistry(registry_port,csf,LOCAL_SERVER_FACTORY);
    }
    catch(RemoteException e)
    {
      try
      {
        // ok, it may be that an RMI registry is already running at the specified port
        registry = LocateRegistry.getRegistry(null,registry_port,csf);
      }
      catch(RemoteException fallthrough)
      {
        // hmm, it seems to really be some other problem?
        throw e; // throw the original problem
      }
    }

    final StringBuilder startup_message = new StringBuilder();
    startup_message.append(TextFactory.getText("console.LoadEngine.listeningOn")).append(' ');

    try
    {
      // When the binding address cannot be resolved, the host is left out and the message carries
      // only the port.
      startup_message.append(LOCAL_SERVER_FACTORY.getBindingAddressName());
    }
    catch(UnknownHostException e)
    {
    }

    startup_message.append(':').append(registry_port);

    Debug.log.out(startup_message.toString());

// make sure that user knows about hostname override
    Debug.log.setEchoToConsole(true);
    {
      // The java.rmi.server.hostname system property sets the host name RMI writes into exported
      // stubs.
      String hostname_override = System.getProperty("java.rmi.server.hostname");

      if(hostname_override != null)
        Debug.log.out(TextFactory.getText("console.hostname_override",new Object[]{hostname_override}));
    }

    // Created only after the registry is available, so a registry failure leaves no engine behind.
    RemotePlaybackEngine server = new RemotePlaybackEngine(csf);

// bind the RMI server objects---------------------------------------------
    try
    {
      // The engine is bound first, then the agent application is exported on application_port and
      // bound.
      registry.bind(RMI_SERVER_NAME,server);

      registry.bind("PeltaNorAgentApplication",
                    UnicastRemoteObject.exportObject(server._application_control,
                                                     /* port to export on (anonymous port if zero) */ application_port,
                                                     csf,
                                                     LOCAL_SERVER_FACTORY));
    }
    catch(AlreadyBoundException e)
    {
      // each RMI server stub should be bound only once

      // free resources
      server.stop();
      // A forced unexport drops the engine even with calls in progress, so no live stub outlives
      // the failed start.
      UnicastRemoteObject.unexportObject(server,true);

      final String error = TextFactory.getText("console.LoadEngine.already_bound");

      Debug.log.out(error);

      // Reported as IllegalStateException since the registry name is already taken.
      throw new IllegalStateException(error);
    }
    catch(RemoteException e)
    {
      // free resources
      server.stop();
      // Other remote failures stop the engine and pass the exception on unchanged.
      throw e;
    }

// --------------------------
    Debug.log.out(TextFactory.getText("console.LoadEngine.started"));

    // Runs last, only after both bindings succeeded.
    NetworkAddressFactory.externalInitialize();
  }

  /***********************************************************
    Writes the received bytes to the given relative path,
    overwriting any file that already exists there.
   ***********************************************************/
  public void sendFile(final byte[] file, final String dst_relative_path) throws RemoteException, IOException, FileNotFoundException
  {
    Debug.log.out(TextFactory.getText("console.LoadEngine.receiving",new Object[]{dst_relative_path}));

    final File dst_file;
    { // the path uses '/' separators; convert them to this platform's separator
      // Canonical form resolves "..", so "data/../../x" lands outside the working directory and is
      // rejected by the check below.
      dst_file = new File(dst_relative_path.replace('/',File.separatorChar)).getCanonicalFile();
    }

    // The base is the process's current directory, canonicalised the same way so the prefix test
    // compares like with like.
    if(!isWithinDirectory(new File(".").getCanonicalFile(), dst_file))
      throw new IOException("destination path is outside the engine directory: "+dst_relative_path);

    // Missing parent directories are created; if mkdirs fails, the failure surfaces as an
    // exception from createNewFile or the stream below.
    if(!dst_file.exists())
    {
      final File dst_file_parent = dst_file.getParentFile();

      if(dst_file_parent != null && !dst_file_parent.exists())
        dst_file_parent.mkdirs();
    }

    // overwrite any file that already exists ----------------------------
    dst_file.delete();
    // Deleting then creating gives an empty file even if one existed; the whole byte array is then
    // written in one call.
    dst_file.createNewFile();

    FileOutputStream fos = new FileOutputStream(dst_file);
     fos.write(file);
    fos.close();
  }

  /**
   * Appends a separator before the prefix test so a sibling such as /opt/engine2/f is not taken as
   * inside /opt/engine. The base directory itself never passes, since its path lacks the trailing
   * separator.
   */
  private static boolean isWithinDirectory(final File canonical_base, final File canonical_file)
  {
    String base_path = canonical_base.getPath();
    if(!base_path.endsWith(File.separator))
      base_path = base_path + File.separator;
    return canonical_file.getPath().startsWith(base_path);
  }

  /**
   * Read once at class load from debug properties; turns on extra logging of command-line
   * features.
   */
  public static boolean DEBUG_COMMAND_LINE = DebugProperties.getDebugState("RemotePlaybackEngine.command_line_args");

  public void sendFile(final SerializableFile file_data) throws RemoteException, IOException
  {
    // Logging comes after the superclass call, so a file is logged only if receiving it raised no
    // exception.
    super.sendFile(file_data);

    if(_debug_sendFile)
      Debug.log.out(TextFactory.getText("console.LoadEngine.receiving",new Object[]{file_data.getFile()}));
  }

  /***********************************************************
    @return a serialized copy of the requested file
    @param path the file to send
   ***********************************************************/
  public SerializableFile downloadFile(final IFilePath path) throws IOException
  {
    // "report.csv" gives the suffix ".csv", and a name without a dot gives null; the suffix goes
    // to the temporary file along with the prefix wplt_download.
    final String filename = path.getFile().getName();

    final int idx = filename.lastIndexOf('.');
    final String suffix;
    if(idx >= 0)
      suffix = filename.substring(idx);
    else
      suffix = null;

    final SerializableFile file = new SerializableFile(path, new TempFilePath("wplt_download", suffix, true));

    if(_debug_sendFile)
      Debug.log.out(TextFactory.getText("console.LoadEngine.sending",new Object[]{file.getFile()}));

    return file;
  }

  public Collection<FileMetaInfo> filterOutAvailableFiles(final Collection<FileMetaInfo> requested_files)
  {
    return UploadFileManager.removeAvailableFilesFrom(requested_files);
  }

  /**
   * A null period is allowed only when termination is disabled. The settings are saved before the
   * terminator is reset; a failed save is only logged, and the terminator still takes the new
   * setting for this run.
   */
  public void setIdleTermination(final boolean allow_termination, final Duration period)
  {
    if(allow_termination && period==null)
      throw new IllegalArgumentException("duration cannot be null if enabled is true");

    SystemProperties.getInstance().setIdleEngineTerminationDuration(period);
    SystemProperties.getInstance().setIdleEngineTerminationEnabled(allow_termination);
    try
    {
      SystemProperties.getInstance().save();
    }
    catch(IOException e)
    {
      Debug.log.out("RemotePlaybackEngine.setIdleTermination() - unable to save system properties",e);
    }

    _idle_engine_terminator.reset(allow_termination);
  }

  /**
   * Read straight from SystemProperties, so it reports what setIdleTermination stored.
   */
  public Duration getIdleTerminationDuration()
  {
    return SystemProperties.getInstance().getIdleEngineTerminationDuration();
  }

  public boolean isIdleTerminationEnabled()
  {
    return SystemProperties.getInstance().isIdleEngineTerminationEnabled();
  }

  /**
   * After the superclass starts, the agent is asked to count the engine as busy; stop releases
   * that request, so the two calls pair up.
   */
  public void start() throws RemoteException, IllegalArgumentException
  {
    super.start();
    AgentApplication.getLocalInstance().requestNonIdle(this);
  }

  public void stop()
  {
    super.stop();
    // Released after the superclass stop, so the engine counts as busy until it has fully stopped.
    AgentApplication.getLocalInstance().releaseNonIdle(this);
    printReadyMessage();
  }

  /** <i>client</i> */
  public static iPlaybackEngine getInstance(final String hostname, final int rmi_registry_port, final Proxy proxy) throws RemoteException, NotBoundException
  {
    // Client side: looks up the name init binds the engine under and casts the stub to
    // iPlaybackEngine.
    return (iPlaybackEngine) lookup(hostname,rmi_registry_port,proxy,RMI_SERVER_NAME);
  }

  /** <i>client</i> */
  public static IAgentApplication getAgentControl(final String hostname, final int rmi_registry_port, final Proxy proxy) throws RemoteException, NotBoundException
  {
    // Client side: looks up the name init binds the agent application under.
    return (IAgentApplication) lookup(hostname,rmi_registry_port,proxy,"PeltaNorAgentApplication");
  }

  /**
   * Builds a socket factory using the proxy and temporarily overrides the default connection for
   * incoming factories; the finally block restores it even when the lookup fails or the name is
   * unbound.
   */
  private static Remote lookup(final String hostname, final int rmi_registry_port, final Proxy proxy, final String resource_name) throws RemoteException, NotBoundException
  {
    final EngineClientSocketFactory socket_factory = createDefaultRmiClientSocketFactory();
    socket_factory.setProxy(proxy);

    EngineClientSocketFactory.OverrideConnectionRequest override_request = EngineClientSocketFactory.setDefaultConnectionForIncomingFactory(proxy,hostname);

    try
    {
      Registry r = LocateRegistry.getRegistry(hostname,rmi_registry_port,socket_factory);

      return r.lookup(resource_name);
    }
    finally
    {
      override_request.restore();
    }
  } // static utillity for fetching registry stubs from a local or remote registry


}// end RemotePlaybackEngine class
