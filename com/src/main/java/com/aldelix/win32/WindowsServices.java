/*
 * Records whether the Windows system libraries have loaded, and runs the MSInfo tool to write
 * system information to a temporary file. When the loaded signal arrives and the debug property is
 * set, a background thread produces a text report of chosen categories, imports it into the debug
 * log and deletes it. SystemInfoGenerator finds MSInfo's path in the registry, creates the temp
 * file and starts the process in its constructor. Callers then call finish to wait for the
 * process, and getFile to read the result.
 */
package com.aldelix.win32;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WindowsServices {
    public static void systemLibrariesLoaded(WindowsSystem system) {
        if (system == null) {
            throw new NullPointerException();
        }
        lib_loaded = true;
        // getAndSet(false) lets only the first call emit the summary, even when calls repeat or
        // overlap across threads.
        if (EMIT_SUMMARY.getAndSet(false)) {
            emitSystemSummary();
        }
    }

    public static void winInit() {
        if (lib_loaded) {
            return;
        }

        // Only reached before the libraries are flagged as loaded; any non-Windows system is
        // rejected with UnsatisfiedLinkError.
        if (!(SystemFactory.getInstance().getSystem() instanceof WindowsSystem)) {
            // Wrong OS!
            throw new UnsatisfiedLinkError("Non windows system");
        }

        // With assertions enabled, this fails if getting the Windows system did not set the flag
        // through systemLibrariesLoaded.
        assert (lib_loaded) :
                "WindowsSystem loaded without indicating system libraries loaded";
    }

    /**
     * Volatile, so a flag set by the loading thread is seen by later winInit calls on other
     * threads.
     */
    private static volatile boolean lib_loaded = false;
    private static final AtomicBoolean EMIT_SUMMARY = new AtomicBoolean(DebugProperties.getDebugState(
            "WindowsServices.emitSystemSummary"));

    public static void emitSystemSummary() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SystemInfoGenerator info = new SystemInfoGenerator(true,
                        "+ComponentsNetAdapter+InternetSettings-IEFileVersions");
                info.finish();
                File f = info.getFile();
                if (f == null) return;
                Debug.log.importTextFile(f);
                f.delete();
            }
        }, "Windows System Summary Creator");
        // Minimum priority and its own thread keep the caller from waiting while finish blocks on
        // MSInfo.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static SystemInfoGenerator startFullInfoGenerator() {
        return new SystemInfoGenerator(false, null);
    }

    public static class SystemInfoGenerator {
        /**
         * Any failed step returns early with the process left null, so finish does nothing. With
         * report true and categories given, the command becomes the MSInfo path, "/report", the
         * temp file path, "/categories", then the categories.
         */
        SystemInfoGenerator(boolean report, String categories) {
            List<String> commandLine = new ArrayList<String>(4);
            try {
                com.dalvinia.windows.registry.RegistryKey key = RegistryRoot.HKEY_LOCAL_MACHINE.openSubKey(
                        "SOFTWARE\\Microsoft\\Shared Tools\\MSInfo",
                        1
                );
                try {
                    commandLine.add(key.resolveStringValue("Path"));
                } finally {
                    key.close();
                }
            } catch (IOException e) {
                Debug.log.out("Unable to lookup installed location of MSInfo", e);
                // A missing registry value signals MSInfo is not installed; it is logged and
                // treated as no output.
                return;
            } catch (NoSuchElementException ignored) {
                Debug.log.out("System Configuration ommitted; MSInfo not installed");
                // Not installed, simply do nothing.
                return;
            }

            try {
                String suffix = ".nfo";
                if (report) {
                    suffix = ".txt";
                }
                _generated = File.createTempFile("wpt", suffix);
            } catch (IOException e) {
                Debug.log.out("Could not create temporary file holder for MSInfo");
                return;
            }
            // Deleted at JVM exit as a fallback when callers never call deleteFile.
            _generated.deleteOnExit();

            if (report) {
                commandLine.add("/report");
            } else {
                commandLine.add("/nfo");
            }

            try {
                commandLine.add(_generated.getCanonicalPath());

                if (categories != null) {
                    commandLine.add("/categories");
                    commandLine.add(categories);
                }

                _msinfo_proc = new ProcessBuilder(commandLine)
                        .redirectErrorStream(true).start();
            } catch (Exception e) {
                Debug.log.out("Error launching MSInfo.", e);
                // Removing the file and nulling the field makes getFile return null after a failed
                // launch.
                _generated.delete();
                _generated = null;
            }
        }

        public File getFile() {
            return _generated;
        }

        public void deleteFile() {
            if (_generated != null) {
                _generated.delete();
            }
        }

        /**
         * Blocks until MSInfo exits. A nonzero exit code or an interrupt deletes the file, but
         * getFile still returns its path.
         */
        public void finish() {
            if (_msinfo_proc == null) return;
            try {
                int exit = _msinfo_proc.waitFor();
                if (exit != 0) {
                    Debug.log.out("Error while running MSInfo. Exit code=" + exit);
                    deleteFile();
                }
            } catch (InterruptedException ee) {
                Debug.log.out("Interrupted while waiting for MSInfo", ee);
                deleteFile();
            }
        }

        private File _generated = null;
        private Process _msinfo_proc = null;
    }
}
