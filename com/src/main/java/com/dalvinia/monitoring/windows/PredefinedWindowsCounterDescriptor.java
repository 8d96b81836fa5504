/*
 * Defines the fixed catalogue of Windows performance-counter descriptors (processor, memory, disk,
 * network, TCP, .NET CLR, ASP.NET and web server), each holding one or more counter object names,
 * a counter name, a path resolver, PDH format flags and an optional post-processing rule. On a
 * WindowsMonitorImp, getWindowsPaths builds one counter path per object name from the monitor's
 * host name and NLS naming rule, and the resolver expands each into concrete paths.
 * createPreferredCounterFor turns those paths into nothing, a single counter or an
 * AccumulatingDataCounter over several, and then may wrap the result in a DifferencedCounter or
 * DeltaDataCounter. The static initializer builds every constant in order, so the cache-ratio
 * descriptors can reference the hit and miss descriptors built before them, and
 * ASP_DOTNET_COUNTERS is assembled last from the finished constants. For any other monitor
 * implementation, no counter is built and path lookup falls back to the superclass.
 */
package com.dalvinia.monitoring.windows;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.AccumulatingDataCounter;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.DeltaDataCounter;
import com.dalvinia.monitoring.DependantCounterDescriptor;
import com.dalvinia.monitoring.DifferencedCounter;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Instances are only built by the private constructors inside the static initializer, so the
 * public constants are the complete set this class provides.
 */
public class PredefinedWindowsCounterDescriptor extends PredefinedCounterDescriptor {

	/**
	 * Holds either a single String, which getWindowsPaths resolves directly, or a String[], whose
	 * entries are each resolved and concatenated with missing objects skipped; every field here is
	 * transient, so none of them is part of the serialized form.
	 */
	private final transient Object /* String | String[] */ _object_name;
	/**
	 * Counter name shared by every object name in _object_name; createPath passes it through the
	 * monitor's NLS naming rule together with each object name.
	 */
	private final transient String _counter_name;
	/**
	 * Applied through setPdhFormatFlags to each WindowsPerformanceCounter this descriptor creates;
	 * it is 0 everywhere except the disk service-time descriptor.
	 */
	private final transient int _format_flags;
	/**
	 * Turns the single path built by createPath into a list of concrete paths; how many come back
	 * decides whether createPreferredCounterFor returns null, a plain counter or an accumulating
	 * one.
	 */
	private final transient WindowsCounterPathResolver _wildcard_resolver;
	/**
	 * Post-processing selector read after the counter is built: a Number wraps the counter in a
	 * DifferencedCounter against that value, Boolean.TRUE wraps it in a DeltaDataCounter, and null
	 * or Boolean.FALSE leaves the raw counter.
	 */
	private final transient Object _diff_after_collect;

	/**
	 * Shorthand for the common case: format flags 0 and no post-processing, so the raw counter
	 * value is reported.
	 */
	private PredefinedWindowsCounterDescriptor(MetricDefinition type, DataSampleType data_type, Object objectName, String counterName, WindowsCounterPathResolver wildcard_resolver) {
		this(type, data_type, objectName, counterName, wildcard_resolver, 0, null);
	}

	/**
	 * Full constructor that every other constructor delegates to; the metric definition and sample
	 * type go to the superclass and the rest is kept here.
	 */
	private PredefinedWindowsCounterDescriptor(MetricDefinition type, DataSampleType data_type, Object objectName, String counterName, WindowsCounterPathResolver wildcard_resolver, int format_flags, final Object diff_after_collect) {
		super(type, data_type);
		_object_name = objectName;
		_counter_name = counterName;
		_wildcard_resolver = wildcard_resolver;
		_format_flags = format_flags;
		_diff_after_collect = diff_after_collect;
	}

	/**
	 * Boolean form: true stores Boolean.TRUE and produces a DeltaDataCounter wrapper; false stores
	 * Boolean.FALSE, which createPreferredCounterFor treats exactly like no post-processing.
	 */
	private PredefinedWindowsCounterDescriptor(MetricDefinition type, DataSampleType data_type, Object objectName, String counterName, WindowsCounterPathResolver wildcard_resolver, boolean diff_after_collect) {
		this(type, data_type, objectName, counterName, wildcard_resolver, 0, Boolean.valueOf(diff_after_collect));
	}

	/**
	 * Sample type is fixed to INT_TYPE and the scale is boxed as an Integer so it takes the Number
	 * branch in createPreferredCounterFor; W_IO_TIME_UTILIZED uses it with 100 on the idle-time
	 * counter.
	 */
	private PredefinedWindowsCounterDescriptor(MetricDefinition type, Object objectName, String counterName, WindowsCounterPathResolver wildcard_resolver, int scale) { //counter is differenced against the given value
		this(type, DataSampleType.INT_TYPE, objectName, counterName, wildcard_resolver, 0, Integer.valueOf(scale));
	}

	/**
	 * Builds the live counter for this descriptor. Zero resolved paths give null; one path gives a
	 * plain WindowsPerformanceCounter; several paths give one counter per path, skipping paths
	 * whose object is missing, and then either the single survivor or an AccumulatingDataCounter
	 * over all survivors. The result, if any, is then wrapped according to _diff_after_collect.
	 */
	@Override
	public DataCounter createPreferredCounterFor(final SystemPerformanceMonitorImp smp_imp) throws PerformanceMonitorException {
		// A null result tells the caller this descriptor has no counter on a non-Windows monitor
		// implementation.
		if( ! (smp_imp instanceof WindowsMonitorImp) )
			return null;

		DataCounter counter = null;

		WindowsMonitorImp wimp = (WindowsMonitorImp)smp_imp;
		// Paths are resolved on each call, so the counter shape follows whatever objects and
		// instances the host exposes at that moment.
		List<String> paths = getWindowsPaths(wimp);
		switch( paths.size() ) {
		// No matching paths: counter stays null, the wrapping step is skipped and null is
		// returned.
		case 0:
			break;
		// With one path, any PdhException from createWinCounter propagates unchanged; the
		// missing-object tolerance below applies only when there are several paths.
		case 1:
			counter = createWinCounter(wimp, paths.get(0));
			break;
		default: {
			// Every counter opened so far is kept here so the catch block can close all of them if
			// a later path fails.
			List<DataCounter> counters = new ArrayList<DataCounter>(paths.size());
			try {
				// Keeps the most recent missing-object error so it can be rethrown when no path at
				// all produced a counter.
				PdhException partial_access_error = null;
				for( String path : paths ) {
					try {
						WindowsPerformanceCounter cnt = createWinCounter(wimp, path);
						counters.add(cnt);
					}
					catch( final PdhException store_error ) {
						// Only the PDH_CSTATUS_NO_OBJECT code lets a path be skipped; any other
						// PDH error is rethrown at once and aborts the whole build.
						if( store_error.ERROR_CODE == 0xC0000BB8 /* PDH_CSTATUS_NO_OBJECT */ ) {
							partial_access_error = store_error;
						}
						else
							throw store_error;
					}
				}

				// Example: three paths where two report the missing-object code leave one counter,
				// which is used directly; if all three report it, counters is empty and the saved
				// error is thrown.
				switch( counters.size() ) {
				case 0:
					if( partial_access_error != null )
						throw partial_access_error;
					break;
				case 1: //just one of the expected counters is accessible
					// A lone surviving counter is returned as is rather than wrapped in an
					// accumulator over one element.
					counter = counters.get(0);
					break;
				default:
					// The accumulator is given this descriptor and every surviving per-path
					// counter, and it becomes the single counter returned for the metric.
					counter = new AccumulatingDataCounter(smp_imp, this, counters);
					break;
				}
			}
			catch( final PerformanceMonitorException error ) {
				//close all counters on error
				for( final DataCounter cw : counters )
					((WindowsPerformanceCounter)cw).close();
				// The cast above holds because only results of createWinCounter are ever added to
				// counters; the error is rethrown after cleanup so the caller still sees it.
				throw error;
			}
		}
		break;
		}

		// Wrapping comes after the single-or-accumulated choice, so differencing or delta is
		// applied once to the combined counter rather than to each path.
		if( null != counter ) {
			// The Number test comes first; a Boolean is never a Number, so the two branches cannot
			// overlap.
			if( _diff_after_collect instanceof Number )
				counter = new DifferencedCounter(smp_imp, counter, (Number)_diff_after_collect);
			else
				if( Boolean.TRUE.equals(_diff_after_collect) )
					counter = new DeltaDataCounter(smp_imp, counter);
		}
		// May be null when no paths were resolved or the monitor is not a WindowsMonitorImp.
		return counter;
	}

	/**
	 * Creates the counter for one concrete path, passing this descriptor to it, and then applies
	 * the format flags; a PdhException from construction goes back to the caller, which decides
	 * whether to skip the path.
	 */
	private WindowsPerformanceCounter createWinCounter(final WindowsMonitorImp wimp, final String path)
	throws PdhException {
		WindowsPerformanceCounter wc = new WindowsPerformanceCounter(wimp, this, path);
		wc.setPdhFormatFlags(_format_flags);
		return wc;
	}

	/**
	 * Returns the concrete counter paths for this descriptor. A single object name returns the
	 * resolver's list directly and lets every error propagate; an array of names concatenates the
	 * lists in array order, skipping names whose object is missing. IOException from resolution is
	 * rewrapped as PerformanceMonitorException.
	 */
	@Override
	public List<String> getWindowsPaths(final SystemPerformanceMonitorImp smp_imp)
	throws PerformanceMonitorException {
		// Non-Windows monitors get the superclass behaviour instead of a Windows path lookup.
		if( ! (smp_imp instanceof WindowsMonitorImp) )
			return super.getWindowsPaths(smp_imp);

		WindowsMonitorImp wimp = (WindowsMonitorImp)smp_imp;
		try {
			// For a single object name the missing-object code is not tolerated; it propagates to
			// the caller.
			if( _object_name instanceof String ) {
				return _wildcard_resolver.resolvePaths(createPath((String)_object_name, wimp));
			}

			// The initial capacity of 5 only sizes the list; it grows as needed.
			List<String> allpaths = new ArrayList<String>(5);
			// Example with TCP_Objects {"TCP", "TCPv4", "TCPv6"}: if the host has no "TCP" object,
			// that name is skipped and the other two contribute their paths; if none exists, an
			// empty list is returned and createPreferredCounterFor yields null.
			for( String object_name : (String[])_object_name ) {
				try {
					allpaths.addAll(_wildcard_resolver.resolvePaths(createPath(object_name, wimp)));
				}
				catch( final PdhException no_object_ignore ) {
					if( no_object_ignore.ERROR_CODE == 0xC0000BB8 /* PDH_CSTATUS_NO_OBJECT */ )
						/*ignore missing counter case */;
					else
						throw no_object_ignore;
				}
			}

			return allpaths;
		}
		catch( final IOException iox ) {
			// Wrapping means callers only need to handle PerformanceMonitorException, while the
			// original IOException stays attached as the cause.
			throw new PerformanceMonitorException(iox);
		}
	}

	/**
	 * Builds the unresolved path for one object name: host name from the monitor, then object and
	 * counter names, each set together with the monitor's NLS naming rule; the resolver expands
	 * this path afterwards.
	 */
	private WindowsCounterPath createPath(final String object_name, final WindowsMonitorImp wimp)
	throws PerformanceMonitorException {
		final NlsLookupRule nlsLookup = wimp.getNlsNamingRule();
		WindowsCounterPath wpath = new WindowsCounterPath();
		wpath.setHostName(wimp.getPdhHostName());
		wpath.setObjectName(nlsLookup, object_name);
		wpath.setCounterName(nlsLookup, _counter_name);
		return wpath;
	}

	/**
	 * Builds an INT_TYPE DependantCounterDescriptor bounded to 0..100 whose dependency array lists
	 * hits, hits, misses in that order; every cache-ratio constant below is created through this
	 * one helper, so the layout stays the same for all of them.
	 */
	private static CounterDescriptor createCacheHitPercentageCounter(final MetricDefinition predefined, final CounterDescriptor hits, final CounterDescriptor misses) {
		return new DependantCounterDescriptor(predefined, DataSampleType.INT_TYPE, 0d, 100d, 1, new CounterDescriptor[]{hits, hits, misses});
	}

	/**
	 * Fixed serialization identifier; keep it unchanged so the serialized form of this class stays
	 * compatible.
	 */
	private static final long serialVersionUID = 5339410710070119978L;

	/**
	 * Each public constant is final and is assigned exactly once in the static initializer;
	 * referencing one before that block has run would see null.
	 */
	public final static PredefinedWindowsCounterDescriptor W_PROCESSOR_UTILIZATION_PDH;
	public final static PredefinedWindowsCounterDescriptor W_CONTEXT_SWITCHES_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_THREAD_QUEUE_LENGTH;

	/**
	 * Memory descriptors all read the "Memory" object with the raw counter value.
	 */
	public final static PredefinedWindowsCounterDescriptor W_MEMORY_UTILIZATION;
	public final static PredefinedWindowsCounterDescriptor W_CACHE_MEMORY_SIZE;
	public final static PredefinedWindowsCounterDescriptor W_PAGE_READS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_PAGE_WRITES_PERSEC;

	/**
	 * Physical-disk descriptors, resolved through the "_Total" instance selector.
	 */
	public final static PredefinedWindowsCounterDescriptor W_IO_TIME_UTILIZED;
	public final static PredefinedWindowsCounterDescriptor W_DSK_SERVICE_TIME;
	public final static PredefinedWindowsCounterDescriptor W_DSK_QUEUE_LENGTH;
	public final static PredefinedWindowsCounterDescriptor W_DSK_READS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_DSK_WRITES_PERSEC;

	/**
	 * Network-interface descriptors share one resolver; the two error counters are reported as
	 * deltas.
	 */
	public final static PredefinedWindowsCounterDescriptor W_NET_PACK_RX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_PACK_TX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_BYTES_RX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_BYTES_TX_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_NET_RX_ERRORS;
	public final static PredefinedWindowsCounterDescriptor W_NET_TX_ERRORS;

	/**
	 * TCP descriptors resolve against three object names at once.
	 */
	public final static PredefinedWindowsCounterDescriptor W_TCP_CONNECTIONS_ESTAB;
	public final static PredefinedWindowsCounterDescriptor W_TCP_CONNECTIONS_FAILED;
	public final static PredefinedWindowsCounterDescriptor W_TCP_SEGMENTS_RETRANSMITTED;

	//===
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_EXCEPTIONS_PERSEC;
	/**
	 * Raw exception total reported as a delta; it is not part of ASP_DOTNET_COUNTERS, unlike the
	 * per-second rate above.
	 */
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_EXCEPTIONS;

	/**
	 * CLR loading descriptors, all read through the "_Global_" instance selector.
	 */
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_APPDOMAINS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_ASSEMBLIES;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LOADER_HEAP;

	/**
	 * CLR memory descriptors; the three collection counts use a resolver that leaves out the
	 * "_Global_" instance.
	 */
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_MEMORY_BYTES;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_G0_COLLECT;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_G1_COLLECT;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_G2_COLLECT;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_GC_TIME;

	/**
	 * CLR locks-and-threads descriptors; only the contention total is reported as a delta.
	 */
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_CONTENTION_RATE;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_CONTENTION_QUEUE_LENGTH;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_CONTENTIONS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_LOGICAL_THREADS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_PHYSICAL_THREADS;
	public final static PredefinedWindowsCounterDescriptor WDN_CLR_LT_RECOGNIZED_THREADS;

	//===
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RESTARTS;
	/**
	 * ASP.NET descriptors read from the "ASP.NET" object; only application restarts are reported
	 * as deltas.
	 */
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_REJECTS;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_DISCONNECTED;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_CURRENT;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_EXEC_TIME;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_QUEUED;
	public final static PredefinedWindowsCounterDescriptor WADN_RQ_WAIT_TIME;
	/**
	 * ASP.NET application descriptors all read the "__Total__" instance; the hit and miss totals
	 * also feed WADN_APP_CACHE_HIT_RATIO.
	 */
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_TOTAL;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_CACHE_TURNOVER_RATE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_PIPELINE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_COMPILATIONS;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_UNHANDLED_EXCEPTIONS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_ERRORS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_EXECUTING;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_IN_QUEUE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_NOTFOUND;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_NOTAUTH;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_TIMEOUT;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_SUCCEEDED;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_RQ_PERSEC;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_SESSIONS_ACTIVE;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_SESSIONS_TIMED_OUT;
	public final static PredefinedWindowsCounterDescriptor WADN_APP_SESSIONS_ABANDONED;

	//===
	public final static PredefinedWindowsCounterDescriptor W_WSC_FILE_CACHE_ENTRIES;
	/**
	 * Cache hits and misses are reported as deltas and also serve as inputs to the matching
	 * hit-percentage descriptors.
	 */
	public final static PredefinedWindowsCounterDescriptor W_WSC_FILE_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor W_WSC_FILE_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_URI_CACHE_ENTRIES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_URI_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor W_WSC_URI_CACHE_MISSES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_KERNEL_URI_CACHE_ENTRIES;
	public final static PredefinedWindowsCounterDescriptor W_WSC_KERNEL_URI_CACHE_HITS;
	public final static PredefinedWindowsCounterDescriptor W_WSC_KERNEL_URI_CACHE_MISSES;

	/**
	 * Web service descriptors read the "_Total" instance, selected by first index rather than
	 * last.
	 */
	public final static PredefinedWindowsCounterDescriptor W_WS_CURRENT_CONNECTIONS;
	public final static PredefinedWindowsCounterDescriptor W_WS_ISAPI_EXTENSION_REQUESTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_METHOD_REQUESTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_CGI_REQUESTS_PERSEC;
	public final static PredefinedWindowsCounterDescriptor W_WS_CONNECTION_ATTEMPTS_PERSEC;

	/**
	 * Process descriptors limited to the web-server process instances named in the static
	 * initializer.
	 */
	public final static PredefinedWindowsCounterDescriptor W_WS_PERCENT_PROCESSOR_TIME;
	public final static PredefinedWindowsCounterDescriptor W_WS_HANDLE_COUNT;
	public final static PredefinedWindowsCounterDescriptor W_WS_PRIVATE_BYTES;
	public final static PredefinedWindowsCounterDescriptor W_WS_THREAD_COUNT;
	public final static PredefinedWindowsCounterDescriptor W_WS_VIRTUAL_BYTES;

	/**
	 * Declared as PredefinedCounterDescriptor because these are built from
	 * DependantCounterDescriptor through predefine, not by this class's constructors.
	 */
	public final static PredefinedCounterDescriptor WADN_APP_CACHE_HIT_RATIO;

	public final static PredefinedCounterDescriptor W_WSC_FILE_CACHE_HITS_PERCENT;
	public final static PredefinedCounterDescriptor W_WSC_URI_CACHE_HITS_PERCENT;
	public final static PredefinedCounterDescriptor W_WSC_KERNEL_URI_CACHE_HITS_PERCENT;

	/**
	 * Assigned a LocalProcessorUtilizationDescriptor rather than a PDH descriptor like
	 * W_PROCESSOR_UTILIZATION_PDH.
	 */
	public final static PredefinedCounterDescriptor W_PROCESSOR_UTILIZATION_LOCAL;

	/**
	 * Read-only list built at the end of the static initializer; attempts to modify it throw
	 * UnsupportedOperationException.
	 */
	public final static List<PredefinedCounterDescriptor> ASP_DOTNET_COUNTERS;

	static {
		// Shared by the processor and all physical-disk descriptors: picks the "_Total" instance
		// using LAST_INSTANCE_INDEX.
		SelectInstanceResolver select_total_instance = new SelectInstanceResolver("_Total", SelectInstanceResolver.LAST_INSTANCE_INDEX);

		// Percent values come from the "Processor" object via the "_Total" selector and are stored
		// as INT_TYPE.
		W_PROCESSOR_UTILIZATION_PDH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE, "Processor", "% Processor Time", select_total_instance);
		// System-wide counters use DEFINED_PATH_RESOLVER, as do every other descriptor below that
		// passes it, including the three TCP ones.
		W_CONTEXT_SWITCHES_PERSEC  = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC, DataSampleType.INT_TYPE, "System", "Context Switches/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		W_THREAD_QUEUE_LENGTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH, DataSampleType.INT_TYPE, "System", "Processor Queue Length", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);

		W_MEMORY_UTILIZATION = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.MEMORY_PCT, DataSampleType.INT_TYPE, "Memory", "% Committed Bytes In Use", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		W_CACHE_MEMORY_SIZE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.CACHE_MEMORY_ALLOCATION, DataSampleType.LONG_TYPE, "Memory", "Cache Bytes", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		// Per-second rates are stored as DOUBLE_TYPE while counts and percentages mostly use
		// INT_TYPE or LONG_TYPE.
		W_PAGE_READS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGE_READS_PERSEC, DataSampleType.DOUBLE_TYPE, "Memory", "Page Reads/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		W_PAGE_WRITES_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGE_WRITES_PERSEC, DataSampleType.DOUBLE_TYPE, "Memory", "Page Writes/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);

		// Uses the scale constructor, so the sample type is INT_TYPE and the idle-time value is
		// differenced against 100.
		W_IO_TIME_UTILIZED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_PCT_IOTIME, "PhysicalDisk", "% Idle Time", select_total_instance, 100/*100-IdleTimeValue*/);
		// The only descriptor with non-zero format flags; it passes null explicitly, so no
		// post-processing is applied.
		W_DSK_SERVICE_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME, DataSampleType.DOUBLE_TYPE, "PhysicalDisk", "Avg. Disk sec/Transfer", select_total_instance, 8192, null);
		W_DSK_QUEUE_LENGTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_QUEUE_LENGTH, DataSampleType.INT_TYPE, "PhysicalDisk", "Current Disk Queue Length", select_total_instance);
		W_DSK_READS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_READS_PERSEC, DataSampleType.DOUBLE_TYPE, "PhysicalDisk", "Disk Reads/sec", select_total_instance);
		W_DSK_WRITES_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DISK_WRITES_PERSEC, DataSampleType.DOUBLE_TYPE, "PhysicalDisk", "Disk Writes/sec", select_total_instance);

		// One resolver instance from the OmitInstanceResolver factory serves all six network
		// descriptors; when it yields several interface paths, each descriptor builds an
		// AccumulatingDataCounter.
		WindowsCounterPathResolver resolve_instance_name = OmitInstanceResolver.getNetworkInterfaceResolver();
		W_NET_PACK_RX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC, DataSampleType.INT_TYPE, "Network Interface", "Packets Received/sec", resolve_instance_name);
		W_NET_PACK_TX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC, DataSampleType.INT_TYPE, "Network Interface", "Packets Sent/sec", resolve_instance_name);
		W_NET_BYTES_RX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC, DataSampleType.INT_TYPE, "Network Interface", "Bytes Received/sec", resolve_instance_name);
		W_NET_BYTES_TX_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, DataSampleType.INT_TYPE, "Network Interface", "Bytes Sent/sec", resolve_instance_name);
		// The trailing true selects the Boolean constructor, so the error totals are wrapped in
		// DeltaDataCounter after collection.
		W_NET_RX_ERRORS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_RX_ERRORS, DataSampleType.INT_TYPE, "Network Interface", "Packets Received Errors", resolve_instance_name, true);
		W_NET_TX_ERRORS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.NETWORK_TX_ERRORS, DataSampleType.INT_TYPE, "Network Interface", "Packets Outbound Errors", resolve_instance_name, true);

		// Passing this array makes _object_name a String[], sending getWindowsPaths through its
		// multi-object branch that skips objects the host lacks.
		final String[] TCP_Objects = new String[]{"TCP", "TCPv4", "TCPv6"};
		W_TCP_CONNECTIONS_ESTAB = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED, DataSampleType.INT_TYPE, TCP_Objects, "Connections Established", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		// Connection failures take the delta wrapper; established connections and retransmit rate
		// are reported raw.
		W_TCP_CONNECTIONS_FAILED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTION_FAILURES, DataSampleType.INT_TYPE, TCP_Objects, "Connection Failures", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_TCP_SEGMENTS_RETRANSMITTED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC, DataSampleType.DOUBLE_TYPE, TCP_Objects, "Segments Retransmitted/sec", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);

		//==
		SelectInstanceResolver select_global_instance = new SelectInstanceResolver("_Global_", SelectInstanceResolver.FIRST_INSTANCE_INDEX);
		// Uses select_global_instance, which picks the "_Global_" instance with
		// FIRST_INSTANCE_INDEX, for the per-second exception rate.
		WDN_CLR_EXCEPTIONS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_EXCEPTIONS_PERSEC, DataSampleType.DOUBLE_TYPE, ".NET CLR Exceptions", "# of Exceps Thrown / sec", select_global_instance);
		WDN_CLR_EXCEPTIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_EXCEPTIONS, DataSampleType.INT_TYPE, ".NET CLR Exceptions", "# of Exceps Thrown", select_global_instance, true);

		// Wraps select_global_instance instead of naming an instance itself; only the three
		// generation-collection descriptors below use it.
		OmitInstanceResolver omit_global_instance = new OmitInstanceResolver(select_global_instance);
		WDN_CLR_APPDOMAINS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_APPDOMAINS, DataSampleType.INT_TYPE, ".NET CLR Loading", "Current appdomains", select_global_instance);
		WDN_CLR_ASSEMBLIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_ASSEMBLIES, DataSampleType.INT_TYPE, ".NET CLR Loading", "Current Assemblies", select_global_instance);
		WDN_CLR_LOADER_HEAP = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOADER_HEAP, DataSampleType.INT_TYPE, ".NET CLR Loading", "Bytes in Loader Heap", select_global_instance);

		WDN_CLR_MEMORY_BYTES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_BYTES, DataSampleType.LONG_TYPE, ".NET CLR Memory", "# Bytes in all Heaps", select_global_instance);
		// Several resolved paths lead to an AccumulatingDataCounter first, and the delta wrapper
		// is then applied to that combined counter.
		WDN_CLR_G0_COLLECT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_G0_COLLECTIONS, DataSampleType.INT_TYPE, ".NET CLR Memory", "# Gen 0 Collections", omit_global_instance, true);
		WDN_CLR_G1_COLLECT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_G1_COLLECTIONS, DataSampleType.INT_TYPE, ".NET CLR Memory", "# Gen 1 Collections", omit_global_instance, true);
		WDN_CLR_G2_COLLECT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_G2_COLLECTIONS, DataSampleType.INT_TYPE, ".NET CLR Memory", "# Gen 2 Collections", omit_global_instance, true);
		WDN_CLR_GC_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_MEM_PCT_GCTIME, DataSampleType.INT_TYPE, ".NET CLR Memory", "% Time in GC", select_global_instance);

		WDN_CLR_LT_CONTENTION_RATE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTION_RATE, DataSampleType.DOUBLE_TYPE, ".NET CLR LocksAndThreads", "Contention Rate / sec", select_global_instance);
		WDN_CLR_LT_CONTENTION_QUEUE_LENGTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH, DataSampleType.INT_TYPE, ".NET CLR LocksAndThreads", "Current Queue Length", select_global_instance);
		// LONG_TYPE total reported as a delta, unlike the rate and queue length next to it.
		WDN_CLR_LT_CONTENTIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_LOCK_CONTENTIONS, DataSampleType.LONG_TYPE, ".NET CLR LocksAndThreads", "Total # of Contentions", select_global_instance, true);
		WDN_CLR_LT_LOGICAL_THREADS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_THREAD_LOGICAL_COUNT, DataSampleType.LONG_TYPE, ".NET CLR LocksAndThreads", "# of current logical Threads", select_global_instance);
		WDN_CLR_LT_PHYSICAL_THREADS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_THREAD_PHYSICAL_COUNT, DataSampleType.LONG_TYPE, ".NET CLR LocksAndThreads", "# of current physical Threads", select_global_instance);
		WDN_CLR_LT_RECOGNIZED_THREADS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.DOTNET_CLR_THREAD_RECOGNIZED_COUNT, DataSampleType.LONG_TYPE, ".NET CLR LocksAndThreads", "# of current recognized threads", select_global_instance);

		//ASP.NET
		WADN_APP_RESTARTS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_RESTARTS, DataSampleType.INT_TYPE, "ASP.NET", "Application Restarts", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		// The "ASP.NET" object is resolved through DEFINED_PATH_RESOLVER, with no instance
		// selector as used for applications below.
		WADN_RQ_REJECTS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_REJECTED, DataSampleType.INT_TYPE, "ASP.NET", "Requests Rejected", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		WADN_RQ_DISCONNECTED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_DISCONNECTED, DataSampleType.INT_TYPE, "ASP.NET", "Requests Disconnected", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		WADN_RQ_CURRENT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_CURRENT, DataSampleType.INT_TYPE, "ASP.NET", "Requests Current", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		WADN_RQ_EXEC_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUEST_EXECUTION_TIME, DataSampleType.INT_TYPE, "ASP.NET", "Request Execution Time", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		WADN_RQ_QUEUED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUESTS_QUEUED, DataSampleType.INT_TYPE, "ASP.NET", "Requests Queued", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		WADN_RQ_WAIT_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_REQUEST_WAIT_TIME, DataSampleType.INT_TYPE, "ASP.NET", "Request Wait Time", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);

		//ASP.NET Applications
		final SelectInstanceResolver select_totals = new SelectInstanceResolver("__Total__", SelectInstanceResolver.FIRST_INSTANCE_INDEX);
		// select_totals picks the "__Total__" instance with FIRST_INSTANCE_INDEX and is shared by
		// every ASP.NET application descriptor.
		WADN_APP_CACHE_TOTAL = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_ENTRIES, DataSampleType.INT_TYPE, "ASP.NET Applications", "Cache Total Entries", select_totals);
		// Hits and misses must be assigned before WADN_APP_CACHE_HIT_RATIO is built further down,
		// because createCacheHitPercentageCounter captures these references.
		WADN_APP_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_HITS, DataSampleType.INT_TYPE, "ASP.NET Applications", "Cache Total Hits", select_totals, true);
		WADN_APP_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_MISSES, DataSampleType.INT_TYPE, "ASP.NET Applications", "Cache Total Misses", select_totals, true);
		WADN_APP_CACHE_TURNOVER_RATE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE, DataSampleType.DOUBLE_TYPE, "ASP.NET Applications", "Cache Total Turnover Rate", select_totals);
		WADN_APP_PIPELINE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT, DataSampleType.INT_TYPE, "ASP.NET Applications", "Pipeline Instance Count", select_totals);
		WADN_APP_COMPILATIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_COMPILATIONS_TOTAL, DataSampleType.INT_TYPE, "ASP.NET Applications", "Compilations Total", select_totals);
		WADN_APP_UNHANDLED_EXCEPTIONS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC, DataSampleType.DOUBLE_TYPE, "ASP.NET Applications", "Errors Unhandled During Execution/Sec", select_totals);
		WADN_APP_ERRORS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_TOTAL_ERROR_RATE, DataSampleType.DOUBLE_TYPE, "ASP.NET Applications", "Errors Total/Sec", select_totals);
		WADN_APP_RQ_EXECUTING = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_EXECUTING, DataSampleType.INT_TYPE, "ASP.NET Applications", "Requests Executing", select_totals);
		WADN_APP_RQ_IN_QUEUE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE, DataSampleType.INT_TYPE, "ASP.NET Applications", "Requests In Application Queue", select_totals);
		// Cumulative request-outcome totals are reported as deltas; current values such as
		// executing or queued requests stay raw.
		WADN_APP_RQ_NOTFOUND = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_FOUND, DataSampleType.INT_TYPE, "ASP.NET Applications", "Requests Not Found", select_totals, true);
		WADN_APP_RQ_NOTAUTH = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED, DataSampleType.INT_TYPE, "ASP.NET Applications", "Requests Not Authorized", select_totals, true);
		WADN_APP_RQ_TIMEOUT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_TIMED_OUT, DataSampleType.INT_TYPE, "ASP.NET Applications", "Requests Timed Out", select_totals, true);
		WADN_APP_RQ_SUCCEEDED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_SUCCEEDED, DataSampleType.INT_TYPE, "ASP.NET Applications", "Requests Succeeded", select_totals, true);
		WADN_APP_RQ_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_REQUESTS_PERSEC, DataSampleType.DOUBLE_TYPE, "ASP.NET Applications", "Requests/Sec", select_totals);
		WADN_APP_SESSIONS_ACTIVE = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_ACTIVE, DataSampleType.INT_TYPE, "ASP.NET Applications", "Sessions Active", select_totals);
		WADN_APP_SESSIONS_TIMED_OUT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_TIMED_OUT, DataSampleType.INT_TYPE, "ASP.NET Applications", "Sessions Timed Out", select_totals, true);
		WADN_APP_SESSIONS_ABANDONED = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.ASPDOTNET_APP_SESSIONS_ABANDONED, DataSampleType.INT_TYPE, "ASP.NET Applications", "Sessions Abandoned", select_totals, true);

		//Web Service Cache
		W_WSC_FILE_CACHE_ENTRIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_ENTRIES, DataSampleType.INT_TYPE, "Web Service Cache", "Current Files Cached", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		// Each hits/misses pair here is later passed to createCacheHitPercentageCounter, so these
		// assignments must stay ahead of the percentage descriptors.
		W_WSC_FILE_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS, DataSampleType.INT_TYPE, "Web Service Cache", "File Cache Hits", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_WSC_FILE_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_MISSES, DataSampleType.INT_TYPE, "Web Service Cache", "File Cache Misses", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_WSC_URI_CACHE_ENTRIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_ENTRIES, DataSampleType.INT_TYPE, "Web Service Cache", "Current URIs Cached", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		W_WSC_URI_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS, DataSampleType.INT_TYPE, "Web Service Cache", "URI Cache Hits", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_WSC_URI_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_MISSES, DataSampleType.INT_TYPE, "Web Service Cache", "URI Cache Misses", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_WSC_KERNEL_URI_CACHE_ENTRIES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_ENTRIES, DataSampleType.INT_TYPE, "Web Service Cache", "Kernel: Current URIs Cached", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER);
		W_WSC_KERNEL_URI_CACHE_HITS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS, DataSampleType.INT_TYPE, "Web Service Cache", "Kernel: URI Cache Hits", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);
		W_WSC_KERNEL_URI_CACHE_MISSES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_MISSES, DataSampleType.INT_TYPE, "Web Service Cache", "Kernel: URI Cache Misses", WindowsCounterPathResolver.DEFINED_PATH_RESOLVER, true);

		//Web Service
		SelectInstanceResolver select_total_web_instance = new SelectInstanceResolver("_Total", SelectInstanceResolver.FIRST_INSTANCE_INDEX);
		// Unlike select_total_instance, this "_Total" selector uses FIRST_INSTANCE_INDEX; it is
		// shared by all five web service descriptors.
		W_WS_CURRENT_CONNECTIONS = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_CONNECTIONS_ESTABLISHED, DataSampleType.INT_TYPE, "Web Service", "Current Connections", select_total_web_instance);
		W_WS_METHOD_REQUESTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_METHOD_REQUESTS_PERSEC, DataSampleType.DOUBLE_TYPE, "Web Service", "Total Method Requests/sec", select_total_web_instance);
		W_WS_CGI_REQUESTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_CGI_REQUESTS_PERSEC, DataSampleType.DOUBLE_TYPE, "Web Service", "CGI Requests/sec", select_total_web_instance);
		W_WS_CONNECTION_ATTEMPTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_CONNECTION_ATTEMPTS_PERSEC, DataSampleType.DOUBLE_TYPE, "Web Service", "Connection Attempts/sec", select_total_web_instance);
		W_WS_ISAPI_EXTENSION_REQUESTS_PERSEC = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_EXTENSION_REQUESTS_PERSEC, DataSampleType.DOUBLE_TYPE, "Web Service", "ISAPI Extension Requests/sec", select_total_web_instance);

		// Limits process counters to the three named instances; if several are present, each
		// descriptor gets multiple paths and an AccumulatingDataCounter.
		final InstanceSubsetResolver process_instances = new InstanceSubsetResolver("inetinfo", "aspnet_wp", "w3wp");
		W_WS_PERCENT_PROCESSOR_TIME = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_PERCENT_PROCESSOR_TIME, DataSampleType.INT_TYPE, "Process", "% Processor Time", process_instances);
		W_WS_HANDLE_COUNT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WINSERVER_HANDLE_COUNT, DataSampleType.INT_TYPE, "Process", "Handle Count", process_instances);
		W_WS_THREAD_COUNT = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_THREAD_COUNT, DataSampleType.INT_TYPE, "Process", "Thread Count", process_instances);
		W_WS_PRIVATE_BYTES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_PRIVATE_BYTES, DataSampleType.LONG_TYPE, "Process", "Private Bytes", process_instances);
		W_WS_VIRTUAL_BYTES = new PredefinedWindowsCounterDescriptor(PredefinedMetricDefinition.WEBSERVER_VIRTUAL_BYTES, DataSampleType.LONG_TYPE, "Process", "Virtual Bytes", process_instances);

		//===
		WADN_APP_CACHE_HIT_RATIO = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO, WADN_APP_CACHE_HITS, WADN_APP_CACHE_MISSES));

		// Each percentage descriptor pairs the hits and misses constants of the same cache;
		// predefine is applied to the dependant descriptor before assignment.
		W_WSC_FILE_CACHE_HITS_PERCENT = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.WEBSERVER_FILE_CACHE_HITS_PERCENT, W_WSC_FILE_CACHE_HITS, W_WSC_FILE_CACHE_MISSES));
		W_WSC_URI_CACHE_HITS_PERCENT = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.WEBSERVER_URI_CACHE_HITS_PERCENT, W_WSC_URI_CACHE_HITS, W_WSC_URI_CACHE_MISSES));
		W_WSC_KERNEL_URI_CACHE_HITS_PERCENT = predefine(createCacheHitPercentageCounter(PredefinedMetricDefinition.WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT, W_WSC_KERNEL_URI_CACHE_HITS, W_WSC_KERNEL_URI_CACHE_MISSES));

		// Built after the PDH descriptors, with no constructor arguments here.
		W_PROCESSOR_UTILIZATION_LOCAL = new LocalProcessorUtilizationDescriptor();

		// Assembled only after every constant it lists has been assigned, so no list element is
		// null; it mixes the PDH descriptors with the dependant hit-ratio descriptors.
		final List<PredefinedCounterDescriptor> wadn_counters = Collections.unmodifiableList(Arrays.asList(new PredefinedCounterDescriptor[]{
				//.NET
				WDN_CLR_EXCEPTIONS_PERSEC, WDN_CLR_APPDOMAINS, WDN_CLR_ASSEMBLIES, WDN_CLR_LOADER_HEAP,
				WDN_CLR_MEMORY_BYTES, WDN_CLR_G0_COLLECT, WDN_CLR_G1_COLLECT, WDN_CLR_G2_COLLECT, WDN_CLR_GC_TIME,
				WDN_CLR_LT_CONTENTION_RATE, WDN_CLR_LT_CONTENTION_QUEUE_LENGTH, WDN_CLR_LT_CONTENTIONS,
				WDN_CLR_LT_LOGICAL_THREADS, WDN_CLR_LT_PHYSICAL_THREADS, WDN_CLR_LT_RECOGNIZED_THREADS,

				//ASP.NET
				WADN_APP_RESTARTS, WADN_RQ_QUEUED, WADN_RQ_WAIT_TIME, WADN_RQ_CURRENT, WADN_RQ_EXEC_TIME, WADN_RQ_REJECTS, WADN_RQ_DISCONNECTED,
				//ASP.NET Applications
				WADN_APP_CACHE_TOTAL, WADN_APP_CACHE_HITS, WADN_APP_CACHE_MISSES, WADN_APP_CACHE_HIT_RATIO, WADN_APP_CACHE_TURNOVER_RATE, WADN_APP_PIPELINE, WADN_APP_COMPILATIONS,
				WADN_APP_UNHANDLED_EXCEPTIONS_PERSEC, WADN_APP_ERRORS_PERSEC, WADN_APP_RQ_EXECUTING, WADN_APP_RQ_IN_QUEUE, WADN_APP_RQ_NOTFOUND, WADN_APP_RQ_NOTAUTH, WADN_APP_RQ_TIMEOUT,
				WADN_APP_RQ_SUCCEEDED, WADN_APP_RQ_PERSEC, WADN_APP_SESSIONS_ACTIVE, WADN_APP_SESSIONS_TIMED_OUT, WADN_APP_SESSIONS_ABANDONED,

				//INETINFO / W3WP
				W_WS_CURRENT_CONNECTIONS, W_WS_ISAPI_EXTENSION_REQUESTS_PERSEC, W_WS_METHOD_REQUESTS_PERSEC, W_WS_CGI_REQUESTS_PERSEC, W_WS_CONNECTION_ATTEMPTS_PERSEC,
				W_WS_PERCENT_PROCESSOR_TIME, W_WS_HANDLE_COUNT, W_WS_PRIVATE_BYTES, W_WS_THREAD_COUNT, W_WS_VIRTUAL_BYTES,
				W_WSC_FILE_CACHE_HITS, W_WSC_FILE_CACHE_MISSES, W_WSC_FILE_CACHE_ENTRIES, W_WSC_FILE_CACHE_HITS_PERCENT,
				W_WSC_URI_CACHE_HITS, W_WSC_URI_CACHE_MISSES, W_WSC_URI_CACHE_ENTRIES, W_WSC_URI_CACHE_HITS_PERCENT,
				W_WSC_KERNEL_URI_CACHE_HITS, W_WSC_KERNEL_URI_CACHE_MISSES, W_WSC_KERNEL_URI_CACHE_ENTRIES, W_WSC_KERNEL_URI_CACHE_HITS_PERCENT,
		}));

		// Published last, so ASP_DOTNET_COUNTERS is null only while the static initializer is
		// still running.
		ASP_DOTNET_COUNTERS = wadn_counters;
	}
}
