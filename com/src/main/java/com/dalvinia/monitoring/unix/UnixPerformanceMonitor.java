/*
 * Builds and wraps a Linux performance monitor whose counter data comes from stat sources, and
 * passes the per-instance calls through to the wrapped LinuxPerformanceMonitorImp held in
 * _monitor. The folder-based createMonitor reads each .properties file from a preference folder
 * into either a command-driven or a proc-file source, adds the caller's sources, and drops every
 * source whose pruneMissingCounters reports true. The surviving sources go into one
 * CounterParserNode, and the implementation is then checked for missing counters before
 * prepareForUse readies it. When counters are missing, the proc files named by the configuration
 * are written to the log at once and again about four seconds later on a background daemon thread.
 * replicate builds a second monitor that shares this one's decoder cache and copies its active
 * counters and state parameters.
 */
package com.dalvinia.monitoring.unix;

import com.aldelix.trainer.server.LinuxSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.util.Duration;
import com.dalvinia.util.threads.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Instances come only from the static factories and replicate, so every wrapped implementation has
 * already been through prepareForUse or had its active counters copied.
 */
public class UnixPerformanceMonitor extends SystemPerformanceMonitor<LinuxPerformanceMonitorImp> {

    private UnixPerformanceMonitor(LinuxPerformanceMonitorImp imp) {
        super(imp);
    }

	//--------------------------------------------------------------------------
    
	@Override
	public void close() throws PerformanceMonitorException {
		// Closing is delegated entirely to the wrapped implementation, and finalize relies on this
		// method too.
		_monitor.close();
	}

	//--------------------------------------------------------------------------
    
    @Override
    public UnixPerformanceMonitor replicate() throws PerformanceMonitorException {
        
        // The cloned monitor reuses the decoder cache of this monitor.

        LinuxPerformanceMonitorImp imp;

        // This monitor's counter lock is held while its sources are cloned and its active counters
        // are read, so the copy sees one consistent set. The new implementation's lock is taken
        // inside it, so the lock order is always this monitor first and then the copy.
        synchronized (getCounterLock()) {
            imp = new LinuxPerformanceMonitorImp(_monitor._sources.cloneState(), _monitor.getThreadGroup(), _monitor.getIoDecoderCache());
            
            // Carry over the list of raw counters we are using.
            
            ArrayList<CounterDescriptor> raw = new ArrayList<CounterDescriptor>(30);
            // The returned definition id is passed on together with the list, so the new monitor
            // activates exactly the counters this one has collected.
            int sample_definition_id = _monitor.loadActiveCounters(raw);
            
            // And apply the active counters to the new counter which will enable
            // the new counter to be in a ready state.
            
            synchronized (imp.getCounterLock()) {
                // Setting the counters and copying the state parameters happen under the copy's
                // lock, so the copy is fully configured before replicate hands it out.
                imp.setActiveCounters(raw, sample_definition_id);
                imp.copyStateParametersFrom(_monitor);
            }
        }
        
        // The copy shares the IoDecoderCache object with this monitor but has its own cloned
        // source state.
        return new UnixPerformanceMonitor(imp);
    }
	
	//--------------------------------------------------------------------------
	
	public Long getLastValueFromRawCounter(LinuxRawCounter counter) {
        return _monitor.getLastValueFromRawCounter(counter);
	}
	
	//--------------------------------------------------------------------------
    
    public void setTestMode(boolean testing) {
        _monitor.setTestMode(testing);
    }
    
	//--------------------------------------------------------------------------
    
    public void setCounterStaleAfter(long duration, TimeUnit units) {
        _monitor.setCounterStaleAfter(duration, units);
    }

	//--------------------------------------------------------------------------
    
    public void setCounterStaleAfter(Duration duration) {
        // A Duration is split into its value and the TimeUnit held by its units, so both overloads
        // end up in the same implementation call.
        setCounterStaleAfter(duration.value, duration.units.time_unit);
    }
    
	//--------------------------------------------------------------------------
    
    @Override
	protected void finalize() throws Throwable {
		// Closing during finalization releases the implementation's resources even when a caller
		// never calls close.
		close();
		super.finalize();
	}
	
	//==========================================================================
	// Static creation
	
    private final static long MISSING_COUNTER_RESAMPLE_DELAY_MS = 4000;

	/**
     * A common name for Linux config files and folders
     */
    public final static String DEFAULT_LINUX_CONFIG_FOLDER = "perf-lin";
    
    /**
     * recommended initial construction for linux
     */
    public static UnixPerformanceMonitor createLocalLinuxMonitor() throws PerformanceMonitorException {
        // Uses the folder variant with no base directory and a single TimeStatSource as the extra
        // source. Because continue_on_error is true, a configuration file that fails to load is
        // logged and skipped instead of failing construction.
        return createMonitor(new PreferenceFolder(DEFAULT_LINUX_CONFIG_FOLDER), ThreadUtils.getWpiUtilsGroup(), null, Collections.singletonList(new TimeStatSource()), true, LinuxRawCounter.getAixSpecificCounters(), LinuxRawCounter.getLinuxOptionalCounters());
    }

	/**
	 * Builds a monitor from caller-supplied sources only, with no configuration files and a
	 * decoder cache that has no base directory. The result of the missing-counter check is not
	 * acted on here, so no proc files are dumped and no resampler thread is started.
	 */
	public static UnixPerformanceMonitor createMonitor(ThreadGroup group, List<? extends LinuxStatSource> additional_sources, boolean continue_on_error, EnumSet<LinuxRawCounter> required_counters, Set<LinuxRawCounter> optional_counters) throws PerformanceMonitorException {
        
        // Collect the data source definitions included by the caller.

        List<LinuxStatSource> sources = new ArrayList<LinuxStatSource>(additional_sources.size());

        // Sources are kept in the caller's order, and any source for which pruneMissingCounters
        // returns true is left out of the parser node.
        for (LinuxStatSource src : additional_sources) {
            if (src.pruneMissingCounters() == false) {
                sources.add(src);
            }
        }

        LinuxPerformanceMonitorImp imp = new LinuxPerformanceMonitorImp(new CounterParserNode<LinuxStatSource>(sources), group, new IoDecoderCache(null));
        // This check runs before prepareForUse, which is the same order the folder-based factory
        // uses.
        imp.isMissingCounters(required_counters, optional_counters);
        imp.prepareForUse();

        return new UnixPerformanceMonitor(imp);
    }

	//--------------------------------------------------------------------------

    public static UnixPerformanceMonitor createMonitor(PreferenceFolder folder, ThreadGroup group, File base_dir, List<? extends LinuxStatSource> additional_sources, boolean continue_on_error, EnumSet<LinuxRawCounter> required_counters, Set<LinuxRawCounter> optional_counters) throws PerformanceMonitorException {
        
        // Collect all of the configuration files in the designated folder.
        
        Collection<PreferenceFile> files = folder.listFiles(CONFIGURATION_FILE_SUFFIX);
        
        // Ensure we have room to export all the configured data sources.
        
        List<LinuxStatSource> sources = new ArrayList<LinuxStatSource>(files.size() + additional_sources.size());
        // One cache, rooted at base_dir, is handed to every configured source and to the
        // implementation, so they all decode against the same base directory.
        IoDecoderCache cache = new IoDecoderCache(base_dir);
        
        // Names of the proc files read by the configuration files; they are
        // dumped to the log when counters are missing.
        
        Set<String> forced_dump_filenames = new HashSet<String>(files.size() + 10);
        
        for (PreferenceFile file : files) {
            URL url = file.getSource();
            // A preference file with no source URL has nothing to read and is skipped without a
            // log entry.
            if (url == null) {
                continue;
            }
            if (DEBUG_LOAD_CONFIG_FILES) Debug.log.out("LinuxPerformanceMonitor: loading configuration file " + url);
            
            String url_path = url.getPath();
            // Keeps only the last path segment for log messages; for example,
            // "/a/perf-lin/cpu.properties" gives "cpu.properties". A path with no '/' gives
            // lastIndexOf -1, so the whole path is kept.
            String filename = url_path.substring(url_path.lastIndexOf('/') + 1);

            try {
                Properties props = new Properties();
                
                InputStream is = url.openStream();
                props.load(is);
                is.close();
                
                LinuxStatSource src = null;

                // A "Command" key selects a process-based source and takes priority over any
                // "File" key. Otherwise a "File" key is required, and a file with neither key is
                // skipped silently.
                if (props.containsKey("Command")) {
                    src = new LinuxStatProcess(cache, props);
                }
                else {
                    String name = props.getProperty("File");
                    if (name == null) {
                        continue;
                    }
                    
                    // The name is recorded before the source is built or pruned, so it is dumped
                    // later even if construction throws or every pattern in the file is pruned.
                    forced_dump_filenames.add(name);
                    
                    src = new LinuxProcFile(cache, props);
                }

                if (src.pruneMissingCounters() == false) {
                    sources.add(src);
                    
                    if (DEBUG_LOAD_CONFIG_FILES) Debug.log.out("LinuxPerformanceMonitor: successfully loaded file " + filename);
                }
                else if (DEBUG_LOAD_CONFIG_FILES) {
                    Debug.log.out("LinuxPerformanceMonitor: no patterns from file " + filename + " apply to current system");
                }
            }
            catch (IOException ex) {
                // I/O failures are logged whether or not debugging is on. They are rethrown
                // wrapped only when continue_on_error is false, which stops loading of any
                // remaining files.
                Debug.log.out("LinuxPerformanceMonitor: Error processing file " + filename, ex);
                if (!continue_on_error) {
                    throw new PerformanceMonitorException(ex);
                }
            }
            catch (PerformanceMonitorException pex) {
                // Monitor exceptions are logged only when config-file debugging is enabled, but
                // they are still rethrown unchanged when continue_on_error is false.
                if (DEBUG_LOAD_CONFIG_FILES) Debug.log.out("LinuxPerformanceMonitor: Error testing configuration from " + filename, pex);
                if (!continue_on_error) {
                    throw pex;
                }
            }
            catch (RuntimeException ex) {
                // With debugging on, the full stack trace is logged. Otherwise only the
                // exception's text is appended to the message.
                if (DEBUG_LOAD_CONFIG_FILES) Debug.log.out("LinuxPerformanceMonitor: Unable to process file " + filename, ex);
                else Debug.log.out("LinuxPerformanceMonitor: Unable to process file " + filename + " - " + ex);
                if (!continue_on_error) {
                    throw ex;
                }
            }
        }
        
        //------------------------------------------------------------------
        // Once the configuration files have been processed, add the sources
        // supplied by the caller.
        //------------------------------------------------------------------

        for (LinuxStatSource src: additional_sources) {
            // Caller sources are added after all configured sources, so configuration files come
            // first in the parser node's source order.
            if (src.pruneMissingCounters() == false) {
                sources.add(src);
            }
        }
        
        // All the source for requested counters have been identified so now
        // create the performance monitor that organizes the data collection.

        LinuxPerformanceMonitorImp imp = new LinuxPerformanceMonitorImp(new CounterParserNode<LinuxStatSource>(sources), group, cache);
        
        // Missing counters do not abort construction. Instead, the configured proc files are
        // logged straight away and a second copy is scheduled, so the log shows their contents at
        // two points in time.
        if (imp.isMissingCounters(required_counters, optional_counters)) {
            dumpFiles(base_dir, forced_dump_filenames);
            LinuxSystem.debugRelease();
            // The resampler runs in the caller's thread group at minimum priority, and as a daemon
            // thread it does not keep the JVM alive.
            Thread thread = new Thread(group, new MissingCounterResampler(base_dir, forced_dump_filenames), "Proc file resampler");
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.start();
        }
        
        imp.prepareForUse();
        
        return new UnixPerformanceMonitor(imp);
    }
	
	//--------------------------------------------------------------------------
	
	public static void dumpFiles(File base, Set<String> filenames) {
        for (String filename : filenames) {
            // With a null base, java.io.File resolves each name on its own, so the names from the
            // configuration are used as given.
            Debug.log.importTextFile(new File(base, filename));
        }
	}

	//--------------------------------------------------------------------------
	
	static class MissingCounterResampler implements Runnable {
        private final Set<String> _filenames;
        private final File        _base_dir;
        
        MissingCounterResampler(File base, Set<String> filenames) {
            _base_dir = base;
            _filenames = filenames;
        }

        @Override
        public void run() {
            long start = System.nanoTime();
            
            try {
                // An interrupt cuts the wait short but does not cancel the dump, and the log line
                // below shows the actual elapsed time.
                Thread.sleep(MISSING_COUNTER_RESAMPLE_DELAY_MS);
            }
            catch (InterruptedException ex) {
                Debug.log.out("LinuxPerformanceMonitor$MissingCounterResampler - interrupted during resample delay", ex);
            }
            
            // The elapsed time is measured with nanoTime, so the reported delay reflects how long
            // the thread really slept, including a shortened sleep.
            Debug.log.writeToLog("Resampling proc files after " + TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) + "ms delay");

            dumpFiles(_base_dir, _filenames);
        }
	}

	//==========================================================================

	public static boolean DEBUG_LOAD_CONFIG_FILES = DebugProperties.getDebugState("LinuxPerformanceMonitor.configFileLoading");
    /**
     * Only files in the preference folder whose names match this suffix are treated as source
     * configurations.
     */
    public final static String CONFIGURATION_FILE_SUFFIX = ".properties";

}
