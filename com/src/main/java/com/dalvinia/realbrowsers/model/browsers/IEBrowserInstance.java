package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.browser.Browser;
import com.aldelix.browser.InternetExplorer;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.ie.IEWebdriverProperties;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserProcessMonitor;
import com.dalvinia.realbrowsers.model.exceptions.BrowserSetupFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.windows.registry.CachedParameterValue;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryReference;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.registry.RegistryType;
import com.dalvinia.windows.registry.SubKeyReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerDriverLogLevel;
import org.openqa.selenium.ie.InternetExplorerDriverService;
import org.openqa.selenium.os.CommandLine;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.service.DriverService;

public class IEBrowserInstance extends BrowserInstance {

    /**
     * Services that depend on the changed registry values; the values are restored once none of
     * these is still running.
     */
    private static final Collection<InternetExplorerDriverService> ACTIVE_SERVICES = new LinkedList<InternetExplorerDriverService>();

    /**
     * Non-empty means the registry has already been changed and backed up; the restore clears it
     * again.
     */
    private static Set<CachedParameterValue<?>> SAVED_REGISTRY_SETTINGS = new HashSet<CachedParameterValue<?>>();

    private static final String IE_TAB_PROC_PARAMETER = "TabProcGrowth";
    private static final String PROTECTED_MODE_KEY = "2500";
    private static boolean SHUTDOWN_HOOK_REGISTERED = false;
    /**
     * The pool is used only if ie-servers.txt exists in the working directory and reads without
     * error; otherwise this stays null.
     */
    private static final RemoteBrowserInstancePool PREPARED_INSTANCE_POOL = loadPool(new File("ie-servers.txt"));

	private InternetExplorerDriverService _service;
	private File _log_file;
    private BrowserProcessMonitor _monitor;

    public IEBrowserInstance(boolean monitorProcess) {
        if (monitorProcess) {
            _monitor = new BrowserProcessMonitor("iexplore.exe");
        }
        Debug.log.out("IEBrowserInstance launching with IEWebdriverProperties:\n----------\n" + IEWebdriverProperties.getInstance() + "\n--------");
	}

    public static BrowserInstance createInstance(BrowserContext processContext) {
        // Interactive replay always gets a local instance with process monitoring; a local
        // instance is also used when there is no pool or the pool is turned off.
        if (processContext.getReplayMode().equals(ReplayMode.INTERACTIVE) || (PREPARED_INSTANCE_POOL == null) || !IEWebdriverProperties.getInstance().isUsePreparedInstancePool()) {
            return new IEBrowserInstance(processContext.getReplayMode().equals(ReplayMode.INTERACTIVE));
        } else {
            return PREPARED_INSTANCE_POOL.createInstance();
        }
    }

    private static DesiredCapabilities createDesiredCapabilities() {
        IEWebdriverProperties props = IEWebdriverProperties.getInstance();
        DesiredCapabilities result = DesiredCapabilities.internetExplorer();
        result.setCapability("ignoreZoomSetting", props.isIgnoreZoomSettings());
	    result.setCapability("ensureCleanSession", props.isEnsureCleanSession());
	    result.setCapability("ie.forceCreateProcessApi", props.isForceCreateProcess());
        if (props.isUsePrivateMode()) {
            result.setCapability("ie.browserCommandLineSwitches", "-private");
        }
        return result;
    }

	@Override
	protected WebDriver createDriver() throws Exception {
		if (!SystemFactory.getInstance().getSystem().isWindows()) {
			throw new IllegalArgumentException("IE can only run on Windows");
		}

		// The driver binary path is set as a JVM-wide system property before the service is built.
		System.setProperty("webdriver.ie.driver", getServerExecutable().getAbsolutePath());
        DesiredCapabilities capabilities = createDesiredCapabilities();

        InternetExplorerDriverService.Builder serviceBuilder = new InternetExplorerDriverService.Builder();
        serviceBuilder.withHost("127.0.0.1");
        serviceBuilder.withLogLevel(InternetExplorerDriverLogLevel.valueOf(IEWebdriverProperties.getInstance().getLoggingLevel()));
        try {
            _log_file = File.createTempFile("IEDriverServer", ".log");
        } catch (IOException e) {
            // A null log file is passed to the builder, and captureLogs reports no log.
            _log_file = null;
            Debug.log.out("IEBrowserInstance.createDriver()", e);
        }
        serviceBuilder.withLogFile(_log_file);

        _service = serviceBuilder.build();
        DriverServiceIPv6Fixer.fixForIPv6Localhost(_service);

        // Must run before the driver is created so the browser starts with the changed registry
        // values.
        prepareRegistryForService(_service);

        try {
            return new InternetExplorerDriver(_service, capabilities);
        } catch (Exception ex) {
            // Failures whose message mentions zoom are rethrown as a setup failure with a
            // user-facing message; all other failures are rethrown unchanged.
            if (ex.getMessage().contains("zoom")) {
				throw new BrowserSetupFailure(TextFactory.getText("BrowserInstance.ie_zoom"), ex);
			}

			throw ex;
        }
	}

	private static synchronized File getServerExecutable() {
		// 64-bit Windows uses the 64-bit server unless the properties force the 32-bit one.
		if (((WindowsSystem) SystemFactory.getInstance().getSystem()).is64bit() && !IEWebdriverProperties.getInstance().isForce32bitOn64bitSystems()) {
			return SystemProperties.getUtilsFile("webdriver/IEDriverServer64.exe");
		} else {
			return SystemProperties.getUtilsFile("webdriver/IEDriverServer.exe");
		}
	}

	/**
	 * Synchronized with the poll and restore methods so registering a service and restoring the
	 * registry cannot interleave.
	 */
	private static synchronized void prepareRegistryForService(InternetExplorerDriverService service) {
		IEWebdriverProperties props = IEWebdriverProperties.getInstance();

		if (!props.isZeroTabGrowth() && !props.isChangeProtectedMode()) {
			return;
		}

		// Every service is tracked, but the registry is backed up and changed only by the first
		// one, while the saved settings are empty.
		ACTIVE_SERVICES.add(service);
        if (SAVED_REGISTRY_SETTINGS.size() > 0) {
			// If we've already set up the registry values just return because we've added to the ACTIVE_SERVICES
			return;
		}

        try {
            RegistryKey key = null;
            RegistryKey[] keys = null;
            try {
                if (props.isZeroTabGrowth()) {
                    final RegistryReference TAB_MAIN_REFERENCE = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Internet Explorer\\Main");

                    // Backup the existing IE registry parameter and set TabProcGrowth to 0.
                    key = TAB_MAIN_REFERENCE.openKey(3);
                    // The original value is captured before it is overwritten, so
                    // restoreIeProcessSetting can put it back.
                    SAVED_REGISTRY_SETTINGS.add(CachedParameterValue.captureValue(TAB_MAIN_REFERENCE, key, IE_TAB_PROC_PARAMETER, RegistryType.TYPE_DWORD));
                    key.setIntValue(IE_TAB_PROC_PARAMETER, 0);
                }

                if (props.isChangeProtectedMode()) {
                    /*
                     * Back up and set the protected mode value for all four security zones.
                     */
                    int newZoneValue = 0;
                    // The zone value is 0 when the protected-mode property is true and 3 when it
                    // is false.
                    if (!props.getProtectedModeValue()) {
                        newZoneValue = 3;
                    }

                    RegistryReference[] refs = new RegistryReference[4];
                    keys = new RegistryKey[4];
                    // Zones are numbered 1 to 4 in the key path, so zone index 0 maps to subkey
                    // "1".
                    for (int zone = 0; zone < 4; zone++) {
                        refs[zone] = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Zones\\" + (zone + 1));
                        keys[zone] = refs[zone].openKey(3);

                        SAVED_REGISTRY_SETTINGS.add(CachedParameterValue.captureValue(refs[zone], keys[zone], PROTECTED_MODE_KEY, RegistryType.TYPE_DWORD));
                        keys[zone].setIntValue(PROTECTED_MODE_KEY, newZoneValue);
                    }
                }

                Thread registryMonitorThread = new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable() {

                    @Override
                    public void run() {
                        while (true) {
                            try {
                                // Polls once a minute; an interrupt only shortens that wait.
                                Thread.sleep(60000);
                            } catch (InterruptedException e) {
                                Debug.log.out("IEBrowserInstance$poller.run() - interrupted between polling cycles", e);
                            }

                            // if there are no more active services we need to return the registry to its default value
                            if (!pollActiveServices()) {
                                // The thread ends once the registry has been restored; if the
                                // restore fails it keeps polling.
                                break;
                            }
                        }
                    }
                }, "IE Registry Restore");
                registryMonitorThread.setPriority(Thread.MIN_PRIORITY + 1);
                // A daemon thread, so it does not keep the JVM alive; the shutdown hook handles
                // the restore at exit.
                registryMonitorThread.setDaemon(true);

                // The hook is added once per JVM, but each new round of registry changes starts
                // another poller thread.
                if (!SHUTDOWN_HOOK_REGISTERED) {
                    Thread hook = new Thread(ThreadUtils.getWpiUtilsGroup(), new Runnable() {
                        @Override
                        public void run() {
                            try {
                                restoreIeProcessSetting();
                            } catch (IOException e) {
                                Debug.log.out("IEBrowserInstance - unable to restore IE registry settings");
                            }
                        }
                    }, "IE Registry Restore Shutdown Hook");
                    Runtime.getRuntime().addShutdownHook(hook);
                    SHUTDOWN_HOOK_REGISTERED = true;
                }

                registryMonitorThread.start();
            } finally {
                if (key != null) {
                    key.close();
                }
                if (keys != null) {
                    for (RegistryKey k : keys) {
                        if (k != null) {
                            k.close();
                        }
                    }
                }
            }
        } catch (IOException e) {
            Debug.log.out("IEBrowserInstance - unable to backup or prepare IE TabProcGrowth setting. Manual registry configuration of this setting may be necessary.", e);
        }
	}

	/**
	 * Clears the saved values after restoring, so the next prepare call backs them up again.
	 */
	static synchronized void restoreIeProcessSetting() throws IOException {
        for (CachedParameterValue value : SAVED_REGISTRY_SETTINGS) {
            value.restoreValue();
        }

		SAVED_REGISTRY_SETTINGS.clear();
	}

	static synchronized boolean pollActiveServices() {
		for (Iterator<InternetExplorerDriverService> it = ACTIVE_SERVICES.iterator(); it.hasNext();) {
			InternetExplorerDriverService service = it.next();
			// Stopped services are removed, so the restore waits only on services that are still
			// running.
			if (!service.isRunning()) {
				it.remove();
			}
		}

		if (ACTIVE_SERVICES.isEmpty()) {
			try {
				restoreIeProcessSetting();
				// Returns false only after a successful restore; on failure it returns true so the
				// poller tries again.
				return false;
			} catch (IOException e) {
				Debug.log.out("IEBrowserInstance.pollActiveServices - unable to restore IE registry", e);
			}
		}

		return true;
	}

    private static RemoteBrowserInstancePool loadPool(File poolFile) {
        if (!poolFile.exists()) {
            return null;
        }

        try {
            ArrayList<String> lines = FileUtilities.readTextLines(poolFile);
            // Each line of the file is passed to the pool as it stands.
            return new RemoteBrowserInstancePool(lines, createDesiredCapabilities(), true);
        } catch (IOException ex) {
            Debug.log.out("IEBrowserInstance.loadPool - error reading instance file:", ex);
            return null;
        }
    }

    @Override
	protected String getName() {
		return "Internet Explorer";
	}

    @Override
    public BrowserInstanceCloseMonitor getCloseMonitor() {
        return _monitor;
    }

    @Override
    public List<BrowserTestcaseLog> captureLogs(SteppedTestcaseExecutionContext context) {
        List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();
        if ((_log_file != null) && _log_file.exists()) {
            logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver, _log_file));
        } else {
            Debug.log.out("IEBrowserInstance.captureLogs() - Unable to capture logs - not available.");
        }
        return logs;
    }

	@Override
	public synchronized void close() {
        CommandLine commandLine = null;
        try {
            // The service process handle is read by reflection before super.close(), so the server
            // process can be killed if stop() leaves it running.
            Field process = DriverService.class.getDeclaredField("process");
            process.setAccessible(true);
            commandLine = (CommandLine) process.get(_service);
        } catch (Exception e1) {
            Debug.log.out("IEBrowserInstance.close()", e1);
        }

		super.close();

		if (_service != null) {
			try {
                _service.stop();
			} catch (RuntimeException ex) {
				// Interrupted stops are expected during shutdown and are not logged.
				if (!(ex.getCause() instanceof InterruptedException)) {
					Debug.log.out("IEBrowserInstance.close()", ex);
				}
			} finally {
                if ((commandLine != null) && commandLine.isRunning()) {
                    commandLine.destroy();
                }
                // Cleared even on failure, so a second close does nothing more with the service.
                _service = null;
			}
		}
	}

    public static boolean  isEpmSettingCorrect() {
        try {
            RegistryKey IE_MAIN_KEY = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Internet Explorer\\Main").openKey(3);
            try {
                // Only the exact value "PMIL" passes; a missing value also counts as correct, and
                // an unreadable key counts as incorrect.
                return IE_MAIN_KEY.getStringValue("Isolation").equals("PMIL");
            } catch (NoSuchElementException ex) {
                // a missing isolation setting is treated as correct
            }
            return true;
        } catch (IOException e2) {
            Debug.log.out("IEBrowserInstance.isEpmSettingCorrect()", e2);
            return false;
        }
    }

    public static boolean isBfCacheSettingCorrect() {
        if (!(SystemFactory.getInstance().getSystem() instanceof WindowsSystem)) {
            return true;
        }

        IEWebdriverProperties props = IEWebdriverProperties.getInstance();
        // Uses the first installation found; the check applies only to IE 11 and later.
        Browser ie = InternetExplorer.findInstallations().get(0);
        if (!InternetExplorer.extractVersion(ie.getVersion()).atLeast(11, 0, 0)) {
            return true;
        }

        // we have IE 11 or later, now we're just looking for the value under the FEATURE_BFCACHE key
        if (props.isChangeBfCache()) {
            RegistryReference SETTING_KEY = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, getBfCacheKeyName(false));
            RegistryKey registryKey = null;
            try {
                // Any read failure or a missing value counts as incorrect, so the caller can offer
                // setBfCacheSetting.
                registryKey = SETTING_KEY.openKey(1);
                int cacheValue = registryKey.getIntValue("iexplore.exe");
                if (cacheValue == 0) {
                    return true;
                }

                Debug.log.out("IEBrowserInstance.isBfCacheSettingCorrect() - the value is set to the wrong value");
                return false;
            } catch (java.io.IOException ex) {
                return false;
            } catch (NoSuchElementException ex) {
                return false;
            } finally {
                if (registryKey != null) {
                    try {
                        registryKey.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } else {
            return true;
        }
    }

    public static boolean setBfCacheSetting() {
        RegistryReference SETTING_KEY = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, getBfCacheKeyName(false));
        RegistryKey registryKey = null;
        try {
            // try to open the FEATURE_BFCACHE key, if it doesn't exist create it under FeatureControl
            try {
                // Writes under HKEY_LOCAL_MACHINE, so this can fail with false without enough
                // rights.
                registryKey = SETTING_KEY.openKey(3);
            } catch (NoSuchElementException ex) {
                // When FEATURE_BFCACHE is missing, its FeatureControl parent is opened and the
                // subkey is created under it.
                SETTING_KEY = new SubKeyReference(RegistryRoot.HKEY_LOCAL_MACHINE, getBfCacheKeyName(true));
                try {
                    registryKey = SETTING_KEY.openKey(RegistryKey.KEY_CREATE_SUB_KEY);
                    RegistryKey baseKey = registryKey;
                    registryKey = baseKey.createAndGetSubKey("FEATURE_BFCACHE", false, 3);
                    try {
                        baseKey.close();
                    } catch (java.io.IOException ex3) {
                        // we don't really care if the base Key can't be closed
                    }
                } catch (java.io.IOException ex2) {
                    return false;
                }
            }

            try {
                registryKey.setIntValue("iexplore.exe", 0);
            } catch (java.io.IOException ex) {
                return false;
            }
            return true;
        } catch (java.io.IOException ex) {
            return false;
        } finally {
            if (registryKey != null) {
                try {
                    registryKey.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private static String getBfCacheKeyName(boolean win7) {
        String wow6432 = "";
        // On 64-bit Windows the Wow6432Node path is used.
        if (((WindowsSystem) SystemFactory.getInstance().getSystem()).is64bit()) {
            wow6432 = "Wow6432Node\\";
        }

        String result = "Software\\" + wow6432 + "Microsoft\\Internet Explorer\\MAIN\\FeatureControl";
        // false gives the full FEATURE_BFCACHE key, and true gives only its FeatureControl parent.
        if (!win7) {
            result += "\\FEATURE_BFCACHE";
        }

        return result;
    }

    public static boolean setEpmDisabled() {
        try {
            RegistryKey IE_MAIN_KEY = new SubKeyReference(RegistryRoot.HKEY_CURRENT_USER, "Software\\Microsoft\\Internet Explorer\\Main").openKey(3);
            try {
                // Returns what deleteValue reports; a value that is already missing counts as
                // success.
                return IE_MAIN_KEY.deleteValue("Isolation");
            } catch (NoSuchElementException ex) {
                // if the isolation setting is missing, there is nothing to delete
            }
            return true;
        } catch (IOException e2) {
            Debug.log.out("IEBrowserInstance.isEpmSettingCorrect()", e2);
            return false;
        }
    }
}
