package com.dalvinia;

import com.aldelix.browser.IePmLaunchSupport;
import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.LicenseDisabledEvent;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseMonitor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/** WPI Utilities plug-in initialization. */
public class WpiUtils extends Plugin {
    /** Directory where reports are stored */
    public static final String REPORT_DIRECTORY = "/config/reports";

    /** The plug-in's ID within the OSGi framework. */
    public static final String ID = "com.dalvinia.util";

    /** The shared plug-in instance for convenient default lookups. */
    private static WpiUtils plugin;

    /**
     * Retrieves the shared instance of the singleton plug-in class,
     * creating it if none exists yet.
     */
    public static WpiUtils getDefault() {
        // Falls back to creating an instance when the framework has not yet built one; the
        // constructor stores itself.
        if (plugin == null) {
            new WpiUtils(); // set the static instance
        }
        return plugin;
    }

    //--------------------------------------------------------------------------
    /**
     * Creates the plug-in instance and assigns it to the static instance
     * variable.
     */
    public WpiUtils() {
        super();
        plugin = this;
    }

    /**
     * Called on plug-in load by the OSGi framework. This overloaded method
     * initializes the console writer and logger along with all other plug-in
     * resources maintained by the SystemProperties class.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);

        //Initialize SystemProperties static data and log.
        SystemProperties.setPreferencesFileLocation(getStateLocation().toString());
        // getPath may return null if the config entry is absent or cannot be resolved.
        SystemProperties.setConfigFileLocation(getPath("config"));
        SystemProperties.setWorkspaceLocation(Platform.getLocation().toString());
        SystemProperties.setUtilsLocation(FileLocator.getBundleFile(getBundle()).toString());

        // The logger and cloud account logs need this location, so preferences must be set before
        // them.
        File save_location = new File(SystemProperties.getPreferencesFileLocation());

        Debug.setLogger(new FileAndConsoleLogger(save_location));

        CloudAccounts.initLogFolder(save_location);

        //Initialize multicast system-properties.
        SystemProperties props = SystemProperties.getInstance();
        props.initializeMulticastProperties();

        // Make available the locations of the utils jar file and the plug-in root.
        setClasspathLocation("com.dalvinia.util_" + getPluginVersion() + ".jar",
                UtilsClasspath.JAR_FILE);
        setClasspathLocation(".", UtilsClasspath.PLUGIN_ROOT);

        props.setEngineVersion(getLocalEngineVersion());

        //Initialize VmProperties.
        VmProperties.initialize();

        configureIePmSupport();
        FeatureFaultLog.checkAndDisableFaults();
        initializeLicenseListeners();
    }

    /**
     * Called programmatically or by the OSGi framework on plug-in shutdown.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        EngineConfigurationManager.INSTANCE.shutDown();
    }

    /**
     * Attempts to get a fully qualified path to a resource included in the
     * plugin. Errors are logged but not thrown
     * @param resourceName resource directory
     */
    private String getPath(String resourceName) {
        URL url = getBundle().getEntry(resourceName);
        String result = null;
        if (url != null) {
            try {
                result = Platform.resolve(url).getPath();
            } catch (IOException e) {
                Debug.log.out("WpiCore.getFileHandle()", e);
            }
        }
        return result;
    }

    /**
     * returns a string containing the version of the plug-in
     */
    public String getPluginVersion() {
        // Throws if the manifest lacks a Bundle-Version header.
        return getBundle().getHeaders().get("Bundle-Version").toString();
    }

    /**
     * Lazily parsed once and cached; synchronized so concurrent callers share one Version.
     */
    private synchronized Version getLocalEngineVersion() {
        if (_local_engine_version == null) {
            _local_engine_version = new Version(getPluginVersion());
        }
        return _local_engine_version;
    }

    private void setClasspathLocation(String path, UtilsClasspath setting) {
        URL entry = getBundle().getEntry(path);
        if (entry == null) {
            return;
        }

        try {
            // Converts the bundle URL to a file URL, which may extract it to disk, so a File can
            // be built.
            entry = FileLocator.toFileURL(entry);
            try {
                setting.setLocalLocation(new File(entry.toURI()));
            } catch (URISyntaxException e) {
                // Falls back to the raw path when the URL is not a valid URI, e.g. unescaped
                // spaces.
                setting.setLocalLocation(entry.getPath());
            }
        } catch (IOException ioe) {
            Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve " + "location for resource", ioe);
        }
    }

    private void configureIePmSupport() {
        URL entry = FileLocator.find(getBundle(), new Path("InetWipe.exe"), null);
        if (entry == null) {
            return;
        }

        try {
            entry = FileLocator.toFileURL(entry);
            try {
                // A URISyntaxException from converting the URL falls back to a File built from the
                // raw path.
                IePmLaunchSupport.setWiperLocation(entry);
            } catch (URISyntaxException e) {
                IePmLaunchSupport.setWiperLocation(new File(entry.getPath()));
            }
        } catch (IOException ioe) {
            Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve " + "location for resource", ioe);
        }
    }

    private Version _local_engine_version = null;

    //-- License Listener Setup ------------------------------
    public void logLicenseCancellation(final LicenseDisabledEvent event) {
        IStatus status;

        // Locking the event and clearing its stack trace makes each event log only once even if
        // delivered twice.
        synchronized (event) {
            if (event.getStackTrace() == null) {
                return;
            }

            String message = event.getMessage();
            message = (message != null) ? message : TextFactory.getText(
                    "WpiUtils.license_disabled", new Object[]{event.getPrivilegeSet().getSerial()}
            );

            status = new Status(IStatus.INFO, WpiUtils.ID, 1, message,
                    event.getStackTrace()
            );
            event.setStackTrace(null);
        }
        getLog().log(status);
    }

    /** Registers a listener that logs license cancellations and announces the
     * license monitor on a background thread. */
    private void initializeLicenseListeners() {

        PrivilegeManager.PostponedLicenseDisabledDispatcher disabler =
                new PrivilegeManager.PostponedLicenseDisabledDispatcher() {
                    @Override
                    public void licenseDisabled(LicenseDisabledEvent ldee) {
                        // Keeps the dispatcher's own handling before logging.
                        super.licenseDisabled(ldee);
                        WpiUtils.this.logLicenseCancellation(ldee);
                    }
                };

        Runnable runner = new Runnable() {
            public void run() {
                PrivilegeManager synch_mgr = PrivilegeManager.getInstance();
                try {
                    LicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
                    ServerMonitorConfigurationManager.attachLicenseListener(monitor);
                    EngineConfigurationManager.attachLicenseListener(monitor);
                    // Listeners are attached before the monitor is announced so they see its
                    // events.
                    synch_mgr.announce(monitor);
                    DemoConflictMonitor.setup();
                } catch (Exception e) {
                    Debug.log.out("WpiUtils.initializeLicenseListeners() - " + "license broadcast failed", e);
                    // Reports the failure to the privilege manager so waiters are not left
                    // pending.
                    synch_mgr.licenseAnnouncementFailed(e);
                }
            }
        };

        ThreadGroup wgroup = ThreadUtils.getWpiUtilsGroup();
        // Registered before the background thread starts so disables during announcement are
        // already caught.
        PrivilegeManager.getInstance().setLicenseDisabledListener(disabler);
        Thread license_init = new Thread(wgroup, runner, "License Listener Initializer");
        // Daemon so a pending license broadcast never keeps the VM alive.
        license_init.setDaemon(true);
        license_init.setPriority(Thread.NORM_PRIORITY - 1);
        license_init.start();
    }
}
