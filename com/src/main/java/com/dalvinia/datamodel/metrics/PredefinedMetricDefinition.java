/*
 * Builds a fixed catalogue of built-in metric definitions keyed by small integer type ids, and
 * serves each definition's properties from parallel static arrays indexed by that id. Each
 * definition constant is created by initDefinition. It fills every array slot for its id:
 * identifier, renderer, numeric flag, chart decimal places, colour, scale, parallel and serial
 * mergers, optional storage, and localized name, description and export name. It then returns a
 * new instance that holds nothing but the id. The getters only index those arrays, so all
 * instances with the same id share the same data and compare equal. Because the arrays are filled
 * while the class initializes, they must be declared before the first definition, and any
 * definition passed into another's merger must be declared before that one.
 */
package com.dalvinia.datamodel.metrics;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.chart.WpiChartFactory;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelRenderer;
import com.dalvinia.datamodel.metrics.merging.AveragingMerger;
import com.dalvinia.datamodel.metrics.merging.ComparisonMerger;
import com.dalvinia.datamodel.metrics.merging.DurationDetailMerger;
import com.dalvinia.datamodel.metrics.merging.ErrorListMerger;
import com.dalvinia.datamodel.metrics.merging.FailureRateMerger;
import com.dalvinia.datamodel.metrics.merging.FirstValueMerger;
import com.dalvinia.datamodel.metrics.merging.LastValueMerger;
import com.dalvinia.datamodel.metrics.merging.LongAverageMerger;
import com.dalvinia.datamodel.metrics.merging.MetricMerger;
import com.dalvinia.datamodel.metrics.merging.StandardDeviationMerger;
import com.dalvinia.datamodel.metrics.merging.SummationMerger;
import com.dalvinia.datamodel.metrics.renderers.BandwidthRenderer;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DecimalRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationDetailRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;
import com.dalvinia.datamodel.metrics.renderers.ElapsedTimeRenderer;
import com.dalvinia.datamodel.metrics.renderers.PercentRenderer;
import com.dalvinia.datamodel.metrics.storage.DoubleMetricStorage;
import com.dalvinia.datamodel.metrics.storage.FloatMetricStorage;
import com.dalvinia.datamodel.metrics.storage.IntegerMetricStorage;
import com.dalvinia.datamodel.metrics.storage.LongMetricStorage;
import com.dalvinia.datamodel.metrics.storage.ObjectMetricStorage;
import com.dalvinia.util.Duration;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Keeps information about metrics (primarily) for
 * presentation to users.  Each metric keeps an internal
 * type ID and a metric name.
 *
 */
public class PredefinedMetricDefinition extends MetricDefinition
{
	/**
	 * The only per-instance state: an index into every static lookup array below, range-checked by
	 * the constructor and never changed afterwards.
	 */
	protected final int _type_id;

	/**
	 * Lower bound of the constructor's range check; it must equal the smallest TYPE_ id or the
	 * lowest definitions would be rejected.
	 */
	private static final int METRIC_TYPE_MIN = 0;

	/**
	 * Type ids double as array indexes, so each must be unique and lie between METRIC_TYPE_MIN and
	 * METRIC_TYPE_MAX. If two definitions used the same id, the later initDefinition call would
	 * overwrite the earlier one's slots, and both instances would then report the later data.
	 */
	public static final int TYPE_ELAPSED_TIME = 0;
	/**
	 * Still backed by the REPEATS definition, which several averaging and standard-deviation
	 * mergers and default lists below reference, so this id stays in use despite the deprecation.
	 */
	@Deprecated
	public static final int TYPE_REPEATS = 1;
	public static final int TYPE_HITS = 2;
	public static final int TYPE_TOTAL_USERS = 3;
	public static final int TYPE_USERS = 4;
	@Deprecated
	public static final int TYPE_TOTAL_ERRORS = 5;
	@Deprecated
	public static final int TYPE_ERRORS = 6;
	public static final int TYPE_HITS_SEC = 7;
	public static final int TYPE_INCOMING_BANDWIDTH = 8;
	public static final int TYPE_CASES_PER_MIN = 9;
	@Deprecated
	public static final int TYPE_TOTAL_REPEATS = 10;
	public static final int TYPE_SIZE_TOTAL = 11;
	public static final int TYPE_SIZE_AVG = 12;
	public static final int TYPE_AVG_SPEED = 13;
	public static final int TYPE_MIN_DUR = 14;
	public static final int TYPE_AVG_DUR = 15;
	public static final int TYPE_MAX_DUR = 16;
	public static final int TYPE_MIN_TTFB = 17;
	public static final int TYPE_AVG_TTFB = 18;
	public static final int TYPE_MAX_TTFB = 19;
	public static final int TYPE_CPU_PCT = 20;
	public static final int TYPE_MEMORY_PCT = 21;
	public static final int TYPE_ENGINE_USERS = 22;
	public static final int TYPE_ENGINE_TOTAL_CAP = 23;
	public static final int TYPE_PAGES_PER_SEC = 24;
	public static final int TYPE_MIN_PAGE_DUR = 25;
	public static final int TYPE_AVG_PAGE_DUR = 26;
	public static final int TYPE_MAX_PAGE_DUR = 27;
	public static final int TYPE_ERROR_LIST = 28;
	public static final int TYPE_CPU_CONTEXT_SWITCHES_PERSEC = 29;

	public static final int TYPE_CPU_PROCESS_QUEUE_LENGTH = 30;
	public static final int TYPE_MEMORY_PAGE_READS_PERSEC = 31;
	public static final int TYPE_MEMORY_PAGE_WRITES_PERSEC = 32;
	public static final int TYPE_DISK_PCT_IOTIME = 33;
	public static final int TYPE_DISK_AVG_SERVICE_TIME = 34;

	public static final int TYPE_DISK_READS_PERSEC = 35;
	public static final int TYPE_DISK_WRITES_PERSEC = 36;
	@Deprecated
	public static final int TYPE_PAGE_USERS = 37;
	@Deprecated
	public static final int TYPE_TXN_USERS = 38;
	public static final int TYPE_DISK_QUEUE_LENGTH = 39;

	public static final int TYPE_NETWORK_PACKETS_RX_PERSEC = 40;
	public static final int TYPE_NETWORK_PACKETS_TX_PERSEC = 41;
	public static final int TYPE_NETWORK_BYTES_RX_PERSEC = 42;
	public static final int TYPE_NETWORK_BYTES_TX_PERSEC = 43;
	public static final int TYPE_NETWORK_RX_ERRORS = 44;

	public static final int TYPE_NETWORK_TX_ERRORS = 45;
	public static final int TYPE_NETWORK_OUTGOING_COLLISIONS = 46;
	public static final int TYPE_TCP_CONNECTIONS_ESTABLISHED = 47;
	public static final int TYPE_TCP_CONNECTION_FAILURES = 48;
	public static final int TYPE_TCP_SEGMENTS_RETRANSMITTED_PERSEC = 49;

	public static final int TYPE_ENGINE_STATUS = 50;
	public static final int TYPE_PAGES_COMPLETED = 51;
	public static final int TYPE_MEMORY_MAJOR_PAGE_FAULTS_PERSEC = 52;
	public static final int TYPE_MEMORY_PAGEINS_PERSEC = 53;
	public static final int TYPE_MEMORY_PAGEOUTS_PERSEC = 54;

	public static final int TYPE_DOTNET_CLR_EXCEPTIONS_PERSEC = 55;
	public static final int TYPE_DOTNET_CLR_APPDOMAINS = 56;
	public static final int TYPE_DOTNET_CLR_ASSEMBLIES = 57;
	public static final int TYPE_DOTNET_CLR_LOADER_HEAP = 58;
	public static final int TYPE_DOTNET_CLR_MEM_BYTES = 59;

	public static final int TYPE_DOTNET_CLR_MEM_G0_COLLECTIONS = 60;
	public static final int TYPE_DOTNET_CLR_MEM_G1_COLLECTIONS = 61;
	public static final int TYPE_DOTNET_CLR_MEM_G2_COLLECTIONS = 62;
	public static final int TYPE_DOTNET_CLR_MEM_PCT_GCTIME = 63;
	public static final int TYPE_ASPDOTNET_APP_RESTARTS = 64;

	public static final int TYPE_ASPDOTNET_REQUESTS_REJECTED = 65;
	public static final int TYPE_ASPDOTNET_REQUESTS_CURRENT = 66;
	public static final int TYPE_ASPDOTNET_REQUEST_EXECUTION_TIME = 67;
	public static final int TYPE_ASPDOTNET_REQUESTS_QUEUED = 68;
	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_ENTRIES = 69;

	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO = 70;
	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE = 71;
	public static final int TYPE_ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT = 72;
	public static final int TYPE_ASPDOTNET_APP_COMPILATIONS_TOTAL = 73;
	public static final int TYPE_ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC = 74;

	public static final int TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC = 75;
	public static final int TYPE_ASPDOTNET_APP_REQUESTS_EXECUTING = 76;
	public static final int TYPE_ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE = 77;
	public static final int TYPE_ASPDOTNET_APP_REQUESTS_NOT_FOUND = 78;
	public static final int TYPE_ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED = 79;

	public static final int TYPE_ASPDOTNET_APP_REQUESTS_TIMED_OUT = 80;
	public static final int TYPE_ASPDOTNET_APP_REQUESTS_SUCCEEDED = 81;
	public static final int TYPE_ASPDOTNET_APP_REQUESTS_PERSEC = 82;
	public static final int TYPE_WEBSERVER_FILE_CACHE_HITS_PERCENT = 83;
	public static final int TYPE_WEBSERVER_CONNECTIONS_ESTABLISHED = 84;

	public static final int TYPE_WEBSERVER_EXTENSION_REQUESTS_PERSEC = 85;
	public static final int TYPE_WEBSERVER_PERCENT_PROCESSOR_TIME = 86;
	public static final int TYPE_WINSERVER_HANDLE_COUNT = 87;
	public static final int TYPE_WEBSERVER_PRIVATE_BYTES = 88;
	public static final int TYPE_WEBSERVER_THREAD_COUNT = 89;

	public static final int TYPE_WEBSERVER_VIRTUAL_BYTES = 90;
	public static final int TYPE_WEBSERVER_METHOD_REQUESTS_PERSEC = 91;
	public static final int TYPE_WEBSERVER_CGI_REQUESTS_PERSEC = 92;
	public static final int TYPE_WEBSERVER_CONNECTION_ATTEMPTS_PERSEC = 93;
	public static final int TYPE_ASPDOTNET_REQUEST_WAIT_TIME = 94;

	public static final int TYPE_DOTNET_CLR_LOCK_CONTENTION_RATE = 95;
	public static final int TYPE_DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH = 96;
	public static final int TYPE_DOTNET_CLR_LOCK_CONTENTIONS = 97;
	public static final int TYPE_DOTNET_CLR_THREAD_LOGICAL_COUNT = 98;
	public static final int TYPE_DOTNET_CLR_THREAD_PHYSICAL_COUNT = 99;

	public static final int TYPE_DOTNET_CLR_THREAD_RECOGNIZED_COUNT = 100;
	public static final int TYPE_ASPDOTNET_REQUESTS_DISCONNECTED = 101;
	public static final int TYPE_ASPDOTNET_SESSIONS_ACTIVE = 102;
	public static final int TYPE_ASPDOTNET_SESSIONS_TIMED_OUT = 103;
	public static final int TYPE_ASPDOTNET_SESSIONS_ABANDONED = 104;

	public static final int TYPE_DOTNET_CLR_EXCEPTIONS = 105;
	public static final int TYPE_WEBSERVER_FILE_CACHE_ENTRIES = 106;
	public static final int TYPE_WEBSERVER_FILE_CACHE_HITS = 107;
	public static final int TYPE_WEBSERVER_FILE_CACHE_MISSES = 108;
	public static final int TYPE_WEBSERVER_URI_CACHE_HITS_PERCENT = 109;

	public static final int TYPE_WEBSERVER_URI_CACHE_ENTRIES = 110;
	public static final int TYPE_WEBSERVER_URI_CACHE_HITS = 111;
	public static final int TYPE_WEBSERVER_URI_CACHE_MISSES = 112;
	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT = 113;
	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_ENTRIES = 114;

 	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS = 115;
	public static final int TYPE_WEBSERVER_KERNEL_URI_CACHE_MISSES = 116;
	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_HITS = 117;
	public static final int TYPE_ASPDOTNET_APP_CACHE_TOTAL_MISSES = 118;
	public static final int TYPE_BUSY_USERS = 119;

	public static final int TYPE_RESOURCE_AVERAGE_WAIT_TIME = 120;
	public static final int TYPE_PAGE_AVERAGE_WAIT_TIME = 121;
	public static final int TYPE_BUSY_PAGE_USERS = 122;
	public static final int TYPE_DURATION_STANDARD_DEVIATION = 123;
	public static final int TYPE_TTFB_STANDARD_DEVIATION = 124;

	public static final int TYPE_PAGE_DURATION_STANDARD_DEVIATION = 125;
	public static final int TYPE_PAGE_DURATION_DETAIL = 126;
	public static final int TYPE_COMPLETIONS = 127;
	public static final int TYPE_TOTAL_COMPLETIONS = 128;
	public static final int TYPE_SUCCESSES = 129;

	/**
	 * Ids need not be contiguous. A slot that no initDefinition call fills keeps the array
	 * defaults of null, false and 0, yet the constructor still accepts that id because it checks
	 * only the range.
	 */
	public static final int TYPE_FAILURES = 131;
	public static final int TYPE_TOTAL_PAGES_FAILED = 132;
	public static final int TYPE_FAILURE_RATE = 133;
	public static final int TYPE_PAGE_FAILURE_RATE = 134;

	public static final int TYPE_PAGES_FAILED = 135;
	public static final int TYPE_PAGES_SUCCEEDED = 136;
	public static final int TYPE_TRANSACTIONS_ABANDONED = 137;
	public static final int TYPE_OUTGOING_BANDWIDTH = 138;
	public static final int TYPE_USER_LEVEL = 139;

	public static final int TYPE_ATTEMPTS = 140;
	public static final int TYPE_SERVER_CACHE_SIZE = 141;
	public static final int TYPE_SERVER_CACHE_RATIO = 142;
	public static final int TYPE_CPU_STEAL_PCT = 143;
	public static final int TYPE_ENGINE_INCOMING_BANDWIDTH = 144;

	public static final int TYPE_ENGINE_OUTGOING_BANDWIDTH = 145;
	public static final int TYPE_VIRTUAL_CPU_USAGE = 146;
	public static final int TYPE_CPU_ENTITLEMENT_USAGE = 147;
	public static final int TYPE_PHYSICAL_CPU_STEAL = 148;
	public static final int TYPE_TCP_CONNECTIONS_ESTABLISHED_PERSEC = 149;

	public static final int TYPE_AVG_CAN_DUR = 150;
	public static final int TYPE_CAN_ATTEMPTS = 151;
	public static final int TYPE_AVG_WAITING_USERS = 152;
	public static final int TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC = 153;
	public static final int TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC = 154;

	/**
	 * Currently the highest id in use. A new type must be numbered above it, and METRIC_TYPE_MAX
	 * raised to match, before its definition is added.
	 */
	public static final int TYPE_VM_MEMORY_PCT = 155;

	/**
	 * Upper bound for the constructor and, through NUM_METRICS, the length of every lookup array.
	 * A definition whose id exceeds it would throw ArrayIndexOutOfBoundsException inside
	 * initDefinition, and that surfaces as an ExceptionInInitializerError the first time the class
	 * is used.
	 */
	public static final int METRIC_TYPE_MAX = 155;

	/**
	 * Ids run from 0 to METRIC_TYPE_MAX inclusive, so each array needs one more slot than the
	 * maximum: 155 + 1 = 156.
	 */
	static final int NUM_METRICS = METRIC_TYPE_MAX + 1;

	/**
	 * These lookup arrays must stay above the first definition constant. Static initializers run
	 * in textual order, so if they came later, initDefinition would find them still null and class
	 * loading would fail.
	 */
	public static final String[] METRIC_ID = new String[NUM_METRICS];
	public static final MetricRenderer[] METRIC_RENDERER = new MetricRenderer[NUM_METRICS];
	/**
	 * Slots stay null for definitions built through the nine-argument initDefinition; getStorage
	 * turns that null into ObjectMetricStorage.
	 */
	public static final MetricStorage[] METRIC_STORAGE = new MetricStorage[NUM_METRICS];
	public static final boolean[] METRIC_NUMERIC = new boolean[NUM_METRICS];
	public static final int[] METRIC_DECIMAL_PLACES = new int[NUM_METRICS];
	/**
	 * Can hold null when a definition passed no colour and the chart factory could not supply one.
	 */
	public static final Color[] METRIC_COLOR = new Color[NUM_METRICS];
	/**
	 * Multiplier reported by getDefaultScale: 100 for the two failure-rate metrics, 8 or 1 for
	 * bandwidth metrics depending on a system property read at class load, and 1 elsewhere.
	 */
	public static final float[] METRIC_SCALE = new float[NUM_METRICS];
	/**
	 * Either merger slot may be null; most server-side definitions leave the parallel slot empty,
	 * and a few definitions have neither merger.
	 */
	public static final MetricMerger[] PARALLEL_MERGER = new MetricMerger[NUM_METRICS];
	public static final MetricMerger[] SERIAL_MERGER = new MetricMerger[NUM_METRICS];
	public static final String[] METRIC_NAME = new String[NUM_METRICS];
	public static final String[] METRIC_DESC = new String[NUM_METRICS];
	/**
	 * Holds a dedicated export text when one exists, otherwise the same string as METRIC_NAME for
	 * that slot.
	 */
	public static final String[] METRIC_EXPORT_NAME = new String[NUM_METRICS];

  /**
   * Parallel merging keeps the first value and serial merging keeps the last, so combining
   * concurrent sources never adds elapsed times together; values are stored as longs.
   */
  public static final PredefinedMetricDefinition ELAPSED_TIME =
      initDefinition(TYPE_ELAPSED_TIME, "time", ElapsedTimeRenderer.INSTANCE,
      false, 0, Color.BLACK, FirstValueMerger.INSTANCE, LastValueMerger.INSTANCE,
      1f,LongMetricStorage.INSTANCE);
  /**
   * Summed in both merge directions. Averaging and standard-deviation mergers further down take
   * REPEATS together with COMPLETIONS, so it must remain declared above them.
   */
  @Deprecated
  public static final PredefinedMetricDefinition REPEATS =
      initDefinition(TYPE_REPEATS, "repeats", MetricRenderer.DEFAULT, true, 0,
	  	Color.BLACK, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f,LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition COMPLETIONS =
	  initDefinition(TYPE_COMPLETIONS, "completions", MetricRenderer.DEFAULT, true, 0,
		Color.BLACK, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * A running total: parallel sources are summed, but a serial merge keeps only the last value
   * instead of adding successive ones.
   */
  public static final PredefinedMetricDefinition TOTAL_COMPLETIONS =
	  initDefinition(TYPE_TOTAL_COMPLETIONS, "total_completions", MetricRenderer.DEFAULT, true, 0,
		Color.BLACK, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition SUCCESSES =
	  initDefinition(TYPE_SUCCESSES, "successes", MetricRenderer.DEFAULT, true, 0,
		Color.GREEN, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * The id string is used exactly as written to form the text keys
   * PredefinedMetricDefinition.attemtps.name and .desc. Changing its spelling changes which
   * localized text is found.
   */
  public static final PredefinedMetricDefinition ATTEMPTS =
	  initDefinition(TYPE_ATTEMPTS, "attemtps", MetricRenderer.DEFAULT, true, 0,
		Color.GRAY, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * Uses integer storage, unlike the long-backed completion and failure counts above.
   */
  public static final PredefinedMetricDefinition HITS =
      initDefinition(TYPE_HITS, "hits", MetricRenderer.DEFAULT, true, 0,
			Color.GRAY, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);

  /**
   * Same running-total pattern as TOTAL_COMPLETIONS: summed across parallel sources, last value
   * kept across serial ones.
   */
  public static final PredefinedMetricDefinition TOTAL_USERS =
      initDefinition(TYPE_TOTAL_USERS, "users_tot", MetricRenderer.DEFAULT, true, 0,
	  	Color.BLUE, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition USERS =
      initDefinition(TYPE_USERS, "users", MetricRenderer.DEFAULT, true, 0,
	  	Color.BLUE, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition BUSY_USERS =
	  initDefinition(TYPE_BUSY_USERS, "busy_users", MetricRenderer.DEFAULT, true, 0,
		Color.CYAN, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);
  /**
   * Created without mergers or storage, so both merger getters return null and getStorage falls
   * back to ObjectMetricStorage. Rendering goes through the user-capacity renderer.
   */
  public static final PredefinedMetricDefinition USER_LEVEL =
      initDefinition(TYPE_USER_LEVEL, "user_level", UserLevelRenderer.INSTANCE, true, 0,
	  	Color.CYAN, null, null, 1f);
  public static final PredefinedMetricDefinition BUSY_PAGE_USERS =
	  initDefinition(TYPE_BUSY_PAGE_USERS, "busy_page_users", MetricRenderer.DEFAULT, true, 0,
		Color.CYAN, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);
  /**
   * The parallel merger is built with BUSY_USERS, which must be declared above because Java
   * rejects a forward reference by simple name inside a static initializer. Serial merging simply
   * keeps the last value.
   */
  public static final PredefinedMetricDefinition RESOURCE_AVERAGE_WAIT_TIME =
	  initDefinition(TYPE_RESOURCE_AVERAGE_WAIT_TIME, "resource_average_wait", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 0,
	  	Color.GREEN.darker(), new LongAverageMerger(BUSY_USERS), LastValueMerger.INSTANCE, 1f,LongMetricStorage.INSTANCE);
  /**
   * Mirrors RESOURCE_AVERAGE_WAIT_TIME at page level: it is weighted by BUSY_PAGE_USERS, declared
   * just above, and uses 3 chart decimal places.
   */
  public static final PredefinedMetricDefinition PAGE_AVERAGE_WAIT_TIME =
	  initDefinition(TYPE_PAGE_AVERAGE_WAIT_TIME, "page_average_wait", DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3,
	  	Color.GREEN.darker(), new LongAverageMerger(BUSY_PAGE_USERS), LastValueMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * Summed across parallel sources and averaged across serial ones; stored as a float.
   */
  public static final PredefinedMetricDefinition AVERAGE_WAITING_USERS =
	  initDefinition(TYPE_AVG_WAITING_USERS, "avg_waiting_users", DecimalRenderer.INSTANCE_1PLACE, true, 3,
		Color.GREEN.brighter(), SummationMerger.INSTANCE, AveragingMerger.INSTANCE, 1f, FloatMetricStorage.INSTANCE);
  /**
   * Built without storage, so it falls back to ObjectMetricStorage. Several summary lists below
   * still include it.
   */
  @Deprecated
  public static final PredefinedMetricDefinition TOTAL_ERRORS =
	  initDefinition(TYPE_TOTAL_ERRORS, "errors_tot", MetricRenderer.DEFAULT, true, 0,
			Color.ORANGE, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f);
  /**
   * Deprecated like TOTAL_ERRORS and likewise without storage. It appears in the default profile,
   * page and transaction lists below.
   */
  @Deprecated
  public static final PredefinedMetricDefinition ERRORS =
	  initDefinition(TYPE_ERRORS, "errors", MetricRenderer.DEFAULT, true, 0,
			Color.ORANGE, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition FAILURES =
	  initDefinition(TYPE_FAILURES, "failures", MetricRenderer.DEFAULT, true, 0,
		Color.ORANGE, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * Both merge directions get their own FailureRateMerger built from SUCCESSES and FAILURES, so
   * those two must be declared first. A scale of 100 and two decimal places are recorded for
   * display.
   */
  public static final PredefinedMetricDefinition FAILURE_RATE =
	  initDefinition(TYPE_FAILURE_RATE, "failure_rate", PercentRenderer.INSTANCE_2PLACES, true, 2,
		Color.RED, new FailureRateMerger(SUCCESSES, FAILURES), new FailureRateMerger(SUCCESSES, FAILURES), 100f, FloatMetricStorage.INSTANCE);

  /**
   * A rate metric: summed across parallel sources and averaged across serial ones, stored as a
   * float with one chart decimal place.
   */
  public static final PredefinedMetricDefinition HITS_SEC =
      initDefinition(TYPE_HITS_SEC, "hitssec", DecimalRenderer.INSTANCE_1PLACE,
				true, 1, Color.RED, SummationMerger.INSTANCE, AveragingMerger.INSTANCE, 1f, FloatMetricStorage.INSTANCE);

  /**
   * The scale is chosen once, when the class loads, from SystemProperties: 8 when byte-to-bit
   * conversion is enabled, otherwise 1. Changing that property later does not alter this or the
   * other bandwidth definitions.
   */
  public static final PredefinedMetricDefinition BANDWIDTH_OUT =
      initDefinition(TYPE_INCOMING_BANDWIDTH, "transfer_out", BandwidthRenderer.INSTANCE_BYTES,
				true, 0, Color.GREEN, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
				SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f,LongMetricStorage.INSTANCE);
  /**
   * Same merger pairing and load-time bit scaling as BANDWIDTH_OUT, kept in long storage.
   */
  public static final PredefinedMetricDefinition BANDWIDTH_IN =
	  initDefinition(TYPE_OUTGOING_BANDWIDTH, "transfer_in", BandwidthRenderer.INSTANCE_BYTES,
		true, 0, Color.RED, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
		SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f, LongMetricStorage.INSTANCE);
  /**
   * Engine-side counterpart of the bandwidth pair above, with the same mergers and load-time scale
   * choice.
   */
  public static final PredefinedMetricDefinition ENGINE_BANDWIDTH_OUT =
	  initDefinition(TYPE_ENGINE_OUTGOING_BANDWIDTH, "engine_transfer_out", BandwidthRenderer.INSTANCE_BYTES,
		true, 0, Color.GREEN, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
		SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f,LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition ENGINE_BANDWIDTH_IN =
	  initDefinition(TYPE_ENGINE_INCOMING_BANDWIDTH, "engine_transfer_in", BandwidthRenderer.INSTANCE_BYTES,
		true, 0, Color.RED, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
		SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f,LongMetricStorage.INSTANCE);
  /**
   * Deprecated-era throughput rate still listed in PRE34_SUMMARY_METRICS; summed in parallel,
   * averaged serially, stored as a float.
   */
  public static final PredefinedMetricDefinition CASES_PER_MIN =
	  initDefinition(TYPE_CASES_PER_MIN, "casesmin", DecimalRenderer.INSTANCE_1PLACE,
		true, 1, Color.MAGENTA, SummationMerger.INSTANCE, AveragingMerger.INSTANCE, 1f, FloatMetricStorage.INSTANCE);
  /**
   * Deprecated and built without storage, so getStorage returns ObjectMetricStorage for it.
   */
  @Deprecated
  public static final PredefinedMetricDefinition TOTAL_REPEATS =
	  initDefinition(TYPE_TOTAL_REPEATS, "repeats_tot", MetricRenderer.DEFAULT,
	  	true, 0, Color.BLACK, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f);

  /**
   * Summed in both directions and rendered as a byte size.
   */
  public static final PredefinedMetricDefinition SIZE_TOTAL =
      initDefinition(TYPE_SIZE_TOTAL, "size_tot", BytesRenderer.INSTANCE, true, 0,
	  	Color.BLACK, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * Each merge direction receives its own LongAverageMerger over COMPLETIONS and REPEATS; both
   * must be declared above this line.
   */
  public static final PredefinedMetricDefinition SIZE_AVG =
      initDefinition(TYPE_SIZE_AVG, "size_avg", BytesRenderer.INSTANCE, true, 0,
	  	Color.CYAN.darker(), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), 1f, LongMetricStorage.INSTANCE);

  /**
   * Combines the count-weighted LongAverageMerger with the same load-time 8-or-1 bandwidth scale
   * used by the transfer metrics.
   */
  public static final PredefinedMetricDefinition AVG_SPEED =
      initDefinition(TYPE_AVG_SPEED, "transfer_avg", BandwidthRenderer.INSTANCE_BYTES,
				true, 0, Color.GREEN.darker(), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}),
				SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f,LongMetricStorage.INSTANCE);

  /**
   * Minimum comparison in both directions, so merged values keep the smallest duration seen.
   */
  public static final PredefinedMetricDefinition MIN_DUR =
      initDefinition(TYPE_MIN_DUR, "dur_min", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.MAGENTA, ComparisonMerger.MINIMUM_MERGER, ComparisonMerger.MINIMUM_MERGER, 1f, LongMetricStorage.INSTANCE);
  /**
   * Averaged over COMPLETIONS and REPEATS. DURATION_STANDARD_DEVIATION below depends on it, so
   * this must stay declared first.
   */
  public static final PredefinedMetricDefinition AVG_DUR =
      initDefinition(TYPE_AVG_DUR, "dur_avg", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.YELLOW.darker(), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}),1f,LongMetricStorage.INSTANCE);
  /**
   * Passes a null colour, so initDefinition asks the chart factory for this id's default colour.
   * The mergers take the counts plus AVG_DUR, and values are stored as doubles rather than longs.
   */
  public static final PredefinedMetricDefinition DURATION_STANDARD_DEVIATION =
	  initDefinition(TYPE_DURATION_STANDARD_DEVIATION,"dur_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS,
	  			true, 3,null, new StandardDeviationMerger(new MetricDefinition[]{COMPLETIONS,REPEATS},AVG_DUR), new StandardDeviationMerger(new MetricDefinition[]{COMPLETIONS,REPEATS},AVG_DUR)
				,1f,DoubleMetricStorage.INSTANCE);
  /**
   * Maximum comparison in both directions, the counterpart of MIN_DUR.
   */
  public static final PredefinedMetricDefinition MAX_DUR =
      initDefinition(TYPE_MAX_DUR, "dur_max", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.RED, ComparisonMerger.MAXIMUM_MERGER, ComparisonMerger.MAXIMUM_MERGER, 1f,LongMetricStorage.INSTANCE);
  /**
   * Time-to-first-byte figures follow the same minimum, average and maximum pattern as the
   * duration metrics above.
   */
  public static final PredefinedMetricDefinition MIN_TTFB =
      initDefinition(TYPE_MIN_TTFB, "TTFB_min", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.MAGENTA, ComparisonMerger.MINIMUM_MERGER, ComparisonMerger.MINIMUM_MERGER, 1f,LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition AVG_TTFB =
      initDefinition(TYPE_AVG_TTFB, "TTFB_avg", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.YELLOW.darker(), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), 1f,LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition MAX_TTFB =
      initDefinition(TYPE_MAX_TTFB, "TTFB_max", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.RED, ComparisonMerger.MAXIMUM_MERGER, ComparisonMerger.MAXIMUM_MERGER, 1f,LongMetricStorage.INSTANCE);
  /**
   * Same construction as DURATION_STANDARD_DEVIATION, but built on AVG_TTFB, which is declared
   * just above.
   */
  public static final PredefinedMetricDefinition TTFB_STANDARD_DEVIATION =
	  initDefinition(TYPE_TTFB_STANDARD_DEVIATION,"TTFB_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS,
	  			true, 3,null, new StandardDeviationMerger(new MetricDefinition[]{COMPLETIONS,REPEATS},AVG_TTFB),
	  			new StandardDeviationMerger(new MetricDefinition[]{COMPLETIONS,REPEATS},AVG_TTFB), 1f, DoubleMetricStorage.INSTANCE);

  /**
   * Page rate: summed across parallel sources, averaged across serial ones, stored as a float.
   */
  public static final PredefinedMetricDefinition PAGES_PER_SEC =
      initDefinition(TYPE_PAGES_PER_SEC, "pages_sec", DecimalRenderer.INSTANCE_1PLACE,
				true, 1, Color.PINK, SummationMerger.INSTANCE, AveragingMerger.INSTANCE, 1f, FloatMetricStorage.INSTANCE);
  /**
   * Integer-backed page count. AVG_PAGE_DUR, PAGE_FAILURE_RATE and the page standard deviation all
   * build mergers from it, so it must precede them.
   */
  public static final PredefinedMetricDefinition PAGES_COMPLETED =
	  initDefinition(TYPE_PAGES_COMPLETED, "pages_complete", MetricRenderer.DEFAULT, true, 0,
		Color.BLACK, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);

  public static final PredefinedMetricDefinition PAGES_FAILED =
	  initDefinition(TYPE_PAGES_FAILED, "pages_failed", MetricRenderer.DEFAULT, true, 0,
		Color.ORANGE, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition PAGES_SUCCEEDED =
	  initDefinition(TYPE_PAGES_SUCCEEDED, "pages_succeeded", MetricRenderer.DEFAULT, true, 0,
		Color.GREEN, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * Running total of failed pages: summed in parallel, last value kept serially.
   */
  public static final PredefinedMetricDefinition TOTAL_PAGES_FAILED =
	  initDefinition(TYPE_TOTAL_PAGES_FAILED, "total_pages_failed", MetricRenderer.DEFAULT, true, 0,
		Color.ORANGE, SummationMerger.INSTANCE, LastValueMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);
  /**
   * Page-level failure rate built from PAGES_COMPLETED and PAGES_FAILED rather than the
   * transaction-level successes and failures; uses the same scale of 100 and two decimal places.
   */
  public static final PredefinedMetricDefinition PAGE_FAILURE_RATE =
	  initDefinition(TYPE_PAGE_FAILURE_RATE, "page_failure_rate", PercentRenderer.INSTANCE_2PLACES, true, 2,
		Color.RED, new FailureRateMerger(PAGES_COMPLETED, PAGES_FAILED),
		new FailureRateMerger(PAGES_COMPLETED, PAGES_FAILED),
		100f, FloatMetricStorage.INSTANCE);
  /**
   * Summed in both directions, with integer storage.
   */
  public static final PredefinedMetricDefinition TRANSACTIONS_ABANDONED =
	  initDefinition(TYPE_TRANSACTIONS_ABANDONED, "transactions_abandoned", MetricRenderer.DEFAULT, true, 0, Color.ORANGE.darker(), SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, IntegerMetricStorage.INSTANCE);

  public static final PredefinedMetricDefinition MIN_PAGE_DUR =
      initDefinition(TYPE_MIN_PAGE_DUR, "min_page_dur", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.MAGENTA, ComparisonMerger.MINIMUM_MERGER, ComparisonMerger.MINIMUM_MERGER, 1f, LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition MAX_PAGE_DUR =
      initDefinition(TYPE_MAX_PAGE_DUR, "max_page_dur", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.RED, ComparisonMerger.MAXIMUM_MERGER, ComparisonMerger.MAXIMUM_MERGER, 1f, LongMetricStorage.INSTANCE);
  /**
   * Averaging here is weighted only by PAGES_COMPLETED, unlike the resource-level averages, which
   * use COMPLETIONS and REPEATS.
   */
  public static final PredefinedMetricDefinition AVG_PAGE_DUR =
      initDefinition(TYPE_AVG_PAGE_DUR, "avg_page_dur", DurationRenderer.INSTANCE_SHORT_MILLIS,
				true, 3, Color.YELLOW.darker(),
				new LongAverageMerger(PAGES_COMPLETED), new LongAverageMerger(PAGES_COMPLETED), 1f, LongMetricStorage.INSTANCE);
  /**
   * Uses PAGES_COMPLETED and AVG_PAGE_DUR, so both must be declared above. A null colour is
   * resolved through the chart factory.
   */
  public static final PredefinedMetricDefinition PAGE_DURATION_STANDARD_DEVIATION =
	  initDefinition(TYPE_PAGE_DURATION_STANDARD_DEVIATION,"page_dur_sdev", DurationRenderer.INSTANCE_SHORT_MILLIS,
	  			true, 3,null, new StandardDeviationMerger(PAGES_COMPLETED,AVG_PAGE_DUR), new StandardDeviationMerger(PAGES_COMPLETED,AVG_PAGE_DUR)
				,1f, DoubleMetricStorage.INSTANCE);
  /**
   * Each direction gets a separate DurationDetailMerger instance. No storage is given, so values
   * go through ObjectMetricStorage.
   */
  public static final PredefinedMetricDefinition PAGE_DURATION_DETAIL =
	  initDefinition(TYPE_PAGE_DURATION_DETAIL, "page_dur_detail", DurationDetailRenderer.INSTANCE, true, 3, Color.BLACK, new DurationDetailMerger(), new DurationDetailMerger(), 1f);
  /**
   * Marked non-numeric and merged by separate ErrorListMerger instances; also falls back to object
   * storage.
   */
  public static final PredefinedMetricDefinition ERROR_LIST =
      initDefinition(TYPE_ERROR_LIST, "error_list", MetricRenderer.DEFAULT, false, 0,
	  	Color.BLACK, new ErrorListMerger(), new ErrorListMerger(), 1f);

  /**
   * Averaged over COMPLETIONS and REPEATS like AVG_DUR, but with its own orange default colour.
   */
  public static final PredefinedMetricDefinition AVG_CAN_DUR =
	  initDefinition(TYPE_AVG_CAN_DUR, "CAN_dur_avg", DurationRenderer.INSTANCE_SHORT_MILLIS,
		true, 3, Color.ORANGE, new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), new LongAverageMerger(new MetricDefinition[]{COMPLETIONS, REPEATS}), 1f, LongMetricStorage.INSTANCE);
  public static final PredefinedMetricDefinition CAN_ATTEMPTS =
	  initDefinition(TYPE_CAN_ATTEMPTS, "CAN_attempts", MetricRenderer.DEFAULT, true, 0,
		Color.PINK, SummationMerger.INSTANCE, SummationMerger.INSTANCE, 1f, LongMetricStorage.INSTANCE);

  /**
   * Summed across parallel sources but given no serial merger, so getSerialMerger returns null for
   * it; TXN_USERS below is built the same way.
   */
  @Deprecated
  public static final PredefinedMetricDefinition PAGE_USERS =
	  initDefinition(TYPE_PAGE_USERS, "page_users", MetricRenderer.DEFAULT, true, 0,
			Color.BLUE, SummationMerger.INSTANCE, null, 1f);
  @Deprecated
  public static final PredefinedMetricDefinition TXN_USERS =
	  initDefinition(TYPE_TXN_USERS, "txn_users", MetricRenderer.DEFAULT, true, 0,
			Color.BLUE, SummationMerger.INSTANCE, null, 1f);

  /**
   * Like the deprecated user counts above, summed in parallel with no serial merger.
   */
  public static final PredefinedMetricDefinition ENGINE_USERS =
	  initDefinition(TYPE_ENGINE_USERS, "engine_users", MetricRenderer.DEFAULT, true, 0,
			Color.BLUE, SummationMerger.INSTANCE, null, 1f);

  public static final PredefinedMetricDefinition ENGINE_TOTAL_CAP =
	  initDefinition(TYPE_ENGINE_TOTAL_CAP, "engine_cap", MetricRenderer.DEFAULT, true, 0,
			Color.RED, SummationMerger.INSTANCE, null, 1f);

  /**
   * Non-numeric and without any merger, so both merger getters return null.
   */
  public static final PredefinedMetricDefinition ENGINE_STATUS =
	  initDefinition(TYPE_ENGINE_STATUS, "engine_status", MetricRenderer.DEFAULT, false, 0,
	  	Color.GREEN, null, null, 1f);

  /**
   * Server-side definitions from here on mostly pass a null parallel merger, an averaging or
   * summing serial merger and no storage. As a result, getStorage returns ObjectMetricStorage for
   * them.
   */
  public static final PredefinedMetricDefinition CPU_PCT =
	  initDefinition(TYPE_CPU_PCT, "cpu", PercentRenderer.INSTANCE, true, 0,
	  	Color.CYAN, null, AveragingMerger.INSTANCE, 1f);

  /**
   * Its resolved colour is reused later by PHYSICAL_CPU_STEAL_PCT in the closing static block.
   */
  public static final PredefinedMetricDefinition CPU_STEAL_PCT =
	  initDefinition(TYPE_CPU_STEAL_PCT, "cpusteal", PercentRenderer.INSTANCE, true, 0,
	  	Color.BLUE.brighter(), null, AveragingMerger.INSTANCE, 1f);

	/**
	 * Goes through initServerDefinition, which fixes numeric to true, scale to 1, no storage and a
	 * null parallel merger, and puts the given merger in the serial slot.
	 */
	public static final PredefinedMetricDefinition VIRTUAL_CPU_PCT =
	  initServerDefinition(TYPE_VIRTUAL_CPU_USAGE, "cpuvirtual", PercentRenderer.INSTANCE, 0, Color.RED, AveragingMerger.INSTANCE);

  /**
   * A blank final, assigned in the static block at the end of the class, because its renderer
   * comes from a percent format whose setup needs a try/catch.
   */
  public static final PredefinedMetricDefinition ENTITLEMENT_CPU_PCT;

  /**
   * Also assigned in the closing static block. It takes CPU_STEAL_PCT's resolved colour, which is
   * already set by the time that block runs.
   */
  public static final PredefinedMetricDefinition PHYSICAL_CPU_STEAL_PCT;

  public static final PredefinedMetricDefinition MEMORY_PCT =
      initDefinition(TYPE_MEMORY_PCT, "mem", PercentRenderer.INSTANCE, true, 0,
	  	Color.ORANGE, null, AveragingMerger.INSTANCE, 1f);

  /**
   * Engine-oriented memory percentage, listed in BASE_ENGINE_METRICS next to MEMORY_PCT.
   */
  public static final PredefinedMetricDefinition VM_MEMORY_PCT =
	  initDefinition(TYPE_VM_MEMORY_PCT, "vm_mem", PercentRenderer.INSTANCE, true, 0,
			Color.ORANGE, null, AveragingMerger.INSTANCE, 1f);

  /**
   * Uses the default renderer but records one chart decimal place for plotted values.
   */
  public static final PredefinedMetricDefinition CPU_CONTEXT_SWITCHES_PERSEC =
	  initDefinition(TYPE_CPU_CONTEXT_SWITCHES_PERSEC, "cpu_context_switches_persec",
			MetricRenderer.DEFAULT, true, 1,
			Color.RED, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition CPU_PROCESS_QUEUE_LENGTH =
	  initDefinition(TYPE_CPU_PROCESS_QUEUE_LENGTH, "cpu_process_queue_length",
			MetricRenderer.DEFAULT, true, 0,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition MEMORY_PAGE_READS_PERSEC =
	  initDefinition(TYPE_MEMORY_PAGE_READS_PERSEC, "memory_page_reads_persec",
			DecimalRenderer.INSTANCE_2PLACES, true, 0,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition MEMORY_PAGE_WRITES_PERSEC =
	  initDefinition(TYPE_MEMORY_PAGE_WRITES_PERSEC, "memory_page_writes_persec",
			DecimalRenderer.INSTANCE_2PLACES, true, 0,
			Color.RED, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DISK_PCT_IOTIME =
	  initDefinition(TYPE_DISK_PCT_IOTIME, "disk_pct_iotime", PercentRenderer.INSTANCE, true, 0,
			Color.MAGENTA, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DISK_AVG_SERVICE_TIME =
	  initDefinition(TYPE_DISK_AVG_SERVICE_TIME, "disk_service_time",
			DecimalRenderer.INSTANCE_2PLACES, true, 2,
			Color.ORANGE, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DISK_READS_PERSEC =
	  initDefinition(TYPE_DISK_READS_PERSEC, "disk_reads_persec",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DISK_WRITES_PERSEC =
	  initDefinition(TYPE_DISK_WRITES_PERSEC, "disk_writes_persec",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			Color.RED, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DISK_QUEUE_LENGTH =
	  initDefinition(TYPE_DISK_QUEUE_LENGTH,"disk_queue_length",
			MetricRenderer.DEFAULT, true, 0,
			Color.BLUE, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition NETWORK_PACKETS_RX_PERSEC =
	  initDefinition(TYPE_NETWORK_PACKETS_RX_PERSEC, "network_packets_rx_persec",
			MetricRenderer.DEFAULT, true, 0,
			Color.CYAN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition NETWORK_PACKETS_TX_PERSEC =
	  initDefinition(TYPE_NETWORK_PACKETS_TX_PERSEC, "network_packets_tx_persec",
			MetricRenderer.DEFAULT, true, 0,
			Color.ORANGE, null, AveragingMerger.INSTANCE, 1f);

  /**
   * Unlike the other server metrics, it carries a parallel SummationMerger and the load-time
   * 8-or-1 bandwidth scale.
   */
  public static final PredefinedMetricDefinition NETWORK_BYTES_RX_PERSEC =
	  initDefinition(TYPE_NETWORK_BYTES_RX_PERSEC, "network_bytes_rx_persec",
			BandwidthRenderer.INSTANCE_BYTES, true, 0,
			Color.GREEN, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
			  SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f);
  /**
   * Browser-engine variant with the same mergers and scaling as NETWORK_BYTES_RX_PERSEC; it
   * appears in DEFAULT_SUMMARY_METRICS.
   */
  public static final PredefinedMetricDefinition BROWSER_ENGINE_BYTES_RX_PERSEC =
	  initDefinition(TYPE_BROWSER_ENGINE_BYTES_RX_PERSEC, "browser_engine_bytes_rx_persec",
			BandwidthRenderer.INSTANCE_BYTES, true, 0,
			Color.GREEN, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
				SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f);

  public static final PredefinedMetricDefinition NETWORK_BYTES_TX_PERSEC =
	  initDefinition(TYPE_NETWORK_BYTES_TX_PERSEC, "network_bytes_tx_persec",
			BandwidthRenderer.INSTANCE_BYTES, true, 0,
			Color.RED, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
			SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f);
  public static final PredefinedMetricDefinition BROWSER_ENGINE_BYTES_TX_PERSEC =
	  initDefinition(TYPE_BROWSER_ENGINE_BYTES_TX_PERSEC, "browser_engine_bytes_tx_persec",
			BandwidthRenderer.INSTANCE_BYTES, true, 0,
			Color.RED, SummationMerger.INSTANCE, AveragingMerger.INSTANCE,
				SystemProperties.getInstance().isConvertBandwidthBytesToBitsEnabled() ? 8f : 1f);

  /**
   * Error counters are summed serially rather than averaged; there is no parallel merger.
   */
  public static final PredefinedMetricDefinition NETWORK_RX_ERRORS =
	  initDefinition(TYPE_NETWORK_RX_ERRORS, "network_rx_errors",
			MetricRenderer.DEFAULT, true, 0,
			Color.RED, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition NETWORK_TX_ERRORS =
	  initDefinition(TYPE_NETWORK_TX_ERRORS, "network_tx_errors",
			MetricRenderer.DEFAULT, true, 0,
			Color.MAGENTA, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition NETWORK_OUTGOING_COLLISIONS =
	  initDefinition(TYPE_NETWORK_OUTGOING_COLLISIONS, "network_collisions",
			MetricRenderer.DEFAULT, true, 0,
			Color.ORANGE, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition TCP_CONNECTIONS_ESTABLISHED =
	  initDefinition(TYPE_TCP_CONNECTIONS_ESTABLISHED, "tcp_connections_established",
			MetricRenderer.DEFAULT, true, 0,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);
  /**
   * Built through initServerDefinition, so its averaging merger lands in the serial slot and it
   * has no storage.
   */
  public static final PredefinedMetricDefinition TCP_CONNECTIONS_ESTABLISHED_PERSEC =
	  initServerDefinition(TYPE_TCP_CONNECTIONS_ESTABLISHED_PERSEC, "tcp_connections_established_persec",
			DecimalRenderer.INSTANCE_1PLACE, 1, Color.GREEN.darker(), AveragingMerger.INSTANCE);

  public static final PredefinedMetricDefinition TCP_CONNECTION_FAILURES =
	  initDefinition(TYPE_TCP_CONNECTION_FAILURES, "tcp_connection_failures",
			MetricRenderer.DEFAULT, true, 0,
			Color.RED, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition TCP_SEGMENTS_RETRANSMITTED_PERSEC =
	  initDefinition(TYPE_TCP_SEGMENTS_RETRANSMITTED_PERSEC, "tcp_segments_retransmitted_persec",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			Color.ORANGE, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition MEMORY_MAJOR_PAGE_FAULTS_PERSEC =
	  initDefinition(TYPE_MEMORY_MAJOR_PAGE_FAULTS_PERSEC, "memory_major_page_faults_persec",
			MetricRenderer.DEFAULT, true, 1,
			Color.RED, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition MEMORY_PAGEINS_PERSEC =
	  initDefinition(TYPE_MEMORY_PAGEINS_PERSEC, "memory_pageins_persec",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			Color.BLUE, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition MEMORY_PAGEOUTS_PERSEC =
	  initDefinition(TYPE_MEMORY_PAGEOUTS_PERSEC, "memory_pageouts_persec",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			Color.ORANGE, null, AveragingMerger.INSTANCE, 1f);
	/**
	 * A null colour is resolved from the chart factory; if that factory cannot be linked, the
	 * colour slot stays null.
	 */
	public static final PredefinedMetricDefinition CACHE_MEMORY_ALLOCATION =
		initDefinition(TYPE_SERVER_CACHE_SIZE, "cache_memory_allocation",
			BytesRenderer.INSTANCE, true, 1,
			null, null, AveragingMerger.INSTANCE, 1f);
	public static final PredefinedMetricDefinition CACHE_MEMORY_ALLOCATION_RATIO =
		initDefinition(TYPE_SERVER_CACHE_RATIO,"cache_memory_allocation_ratio",
			PercentRenderer.INSTANCE, true, 1,
			null, null, AveragingMerger.INSTANCE, 1f);

  /**
   * Null colour again; most CLR and ASP definitions below rely on chart-factory defaults this way.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_EXCEPTIONS_PERSEC =
	  initDefinition(TYPE_DOTNET_CLR_EXCEPTIONS_PERSEC, "dot_net_clr_exceptions_persec",
			DecimalRenderer.INSTANCE_2PLACES, true, 2,
			null, null, AveragingMerger.INSTANCE, 1f);

	public static final PredefinedMetricDefinition DOTNET_CLR_EXCEPTIONS =
	  initDefinition(TYPE_DOTNET_CLR_EXCEPTIONS, "dot_net_clr_exceptions",
			MetricRenderer.DEFAULT, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  /**
   * Serial merging keeps the last reading rather than averaging or summing.
   */
  public static final PredefinedMetricDefinition DOTNET_CLR_APPDOMAINS =
	  initDefinition(TYPE_DOTNET_CLR_APPDOMAINS, "dot_net_clr_appdomains",
			MetricRenderer.DEFAULT, true, 0,
			null, null, LastValueMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_ASSEMBLIES =
	  initDefinition(TYPE_DOTNET_CLR_ASSEMBLIES, "dot_net_clr_assemblies",
			MetricRenderer.DEFAULT, true, 0,
			null, null, LastValueMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_LOADER_HEAP =
	  initDefinition(TYPE_DOTNET_CLR_LOADER_HEAP, "dot_net_clr_loader_heap",
			BytesRenderer.INSTANCE, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_BYTES =
	  initDefinition(TYPE_DOTNET_CLR_MEM_BYTES, "dot_net_clr_memory_bytes",
			BytesRenderer.INSTANCE, true, 0,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_G0_COLLECTIONS =
	  initDefinition(TYPE_DOTNET_CLR_MEM_G0_COLLECTIONS, "dot_net_clr_memory_g0_collections",
			MetricRenderer.DEFAULT, true, 0,
			Color.BLACK, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_G1_COLLECTIONS =
	  initDefinition(TYPE_DOTNET_CLR_MEM_G1_COLLECTIONS, "dot_net_clr_memory_g1_collections",
			MetricRenderer.DEFAULT, true, 0,
			Color.GRAY, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_G2_COLLECTIONS =
	  initDefinition(TYPE_DOTNET_CLR_MEM_G2_COLLECTIONS, "dot_net_clr_memory_g2_collections",
			MetricRenderer.DEFAULT, true, 0,
			Color.LIGHT_GRAY, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_MEM_PCT_GCTIME =
	  initDefinition(TYPE_DOTNET_CLR_MEM_PCT_GCTIME, "dot_net_clr_memory_pct_gctime",
			PercentRenderer.INSTANCE, true, 0,
			Color.RED, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_LOCK_CONTENTION_RATE =
	  initDefinition(TYPE_DOTNET_CLR_LOCK_CONTENTION_RATE, "dot_net_clr_lock_contention_rate",
			DecimalRenderer.INSTANCE_2PLACES, true, 2,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH =
	  initDefinition(TYPE_DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH, "dot_net_clr_lock_contention_queue_length",
			MetricRenderer.DEFAULT, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_LOCK_CONTENTIONS =
	  initDefinition(TYPE_DOTNET_CLR_LOCK_CONTENTIONS, "dot_net_clr_lock_contentions",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_THREAD_LOGICAL_COUNT =
	  initDefinition(TYPE_DOTNET_CLR_THREAD_LOGICAL_COUNT, "dot_net_clr_thread_logical_count",
			MetricRenderer.DEFAULT, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_THREAD_PHYSICAL_COUNT =
	  initDefinition(TYPE_DOTNET_CLR_THREAD_PHYSICAL_COUNT, "dot_net_clr_thread_physical_count",
			MetricRenderer.DEFAULT, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition DOTNET_CLR_THREAD_RECOGNIZED_COUNT =
	  initDefinition(TYPE_DOTNET_CLR_THREAD_RECOGNIZED_COUNT, "dot_net_clr_thread_recognized_count",
			MetricRenderer.DEFAULT, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_RESTARTS =
	  initDefinition(TYPE_ASPDOTNET_APP_RESTARTS, "asp_dot_net_app_restarts",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_REJECTED =
	  initDefinition(TYPE_ASPDOTNET_REQUESTS_REJECTED, "asp_dot_net_requests_rejected",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_DISCONNECTED =
	  initDefinition(TYPE_ASPDOTNET_REQUESTS_DISCONNECTED, "asp_dot_net_requests_disconnected",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_CURRENT =
	  initDefinition(TYPE_ASPDOTNET_REQUESTS_CURRENT, "asp_dot_net_requests_current",
			MetricRenderer.DEFAULT, true, 0,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);

  /**
   * A duration reading whose serial merge keeps the last value, rendered with the short
   * millisecond duration renderer.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUEST_EXECUTION_TIME =
	  initDefinition(TYPE_ASPDOTNET_REQUEST_EXECUTION_TIME, "asp_dot_net_request_execution_time",
			DurationRenderer.INSTANCE_SHORT_MILLIS, true, 3,
			Color.YELLOW.darker(),null, LastValueMerger.INSTANCE, 1f);

	public static final PredefinedMetricDefinition ASPDOTNET_REQUESTS_QUEUED =
	  initDefinition(TYPE_ASPDOTNET_REQUESTS_QUEUED, "asp_dot_net_requests_queued",
			MetricRenderer.DEFAULT, true, 0,
			Color.RED, null, AveragingMerger.INSTANCE, 1f);
  /**
   * Also a duration reading, but averaged serially and with 0 chart decimal places, unlike the
   * execution-time metric above.
   */
  public static final PredefinedMetricDefinition ASPDOTNET_REQUEST_WAIT_TIME =
	  initDefinition(TYPE_ASPDOTNET_REQUEST_WAIT_TIME, "asp_dot_net_request_wait_time",
			DurationRenderer.INSTANCE_SHORT_MILLIS, true, 0,
			Color.YELLOW.darker(),null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_ENTRIES =
	  initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_ENTRIES, "asp_dot_net_app_cache_total_entries",
			MetricRenderer.DEFAULT, true, 0,
			Color.RED, null, LastValueMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO =
	  initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO, "asp_dot_net_cache_total_hit_ratio",
			PercentRenderer.INSTANCE, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_HITS =
	  initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_HITS, "asp_dot_net_cache_total_hits",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_MISSES =
	  initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_MISSES, "asp_dot_net_cache_total_misses",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

	public static final PredefinedMetricDefinition ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE =
	  initDefinition(TYPE_ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE, "asp_dot_net_cache_total_turnover_rate",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			null, null, AveragingMerger.INSTANCE, 1f);

	public static final PredefinedMetricDefinition ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT =
	  initDefinition(TYPE_ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT, "asp_dot_net_pipeline_instance_count",
			MetricRenderer.DEFAULT, true, 0,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_COMPILATIONS_TOTAL =
	  initDefinition(TYPE_ASPDOTNET_APP_COMPILATIONS_TOTAL, "asp_dot_net_compilations_total",
			MetricRenderer.DEFAULT, true, 0,
			null, null, SummationMerger.INSTANCE, 1f);

	public static final PredefinedMetricDefinition ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC =
	  initDefinition(TYPE_ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC, "asp_dot_net_unhandled_execution_errors_persec",
			DecimalRenderer.INSTANCE_1PLACE, true, 1,
			null, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_TOTAL_ERROR_RATE =
	  initDefinition(TYPE_ASPDOTNET_APP_TOTAL_ERRORS_PERSEC, "asp_dot_net_total_errors_persec",
		  DecimalRenderer.INSTANCE_1PLACE, true, 1,
	  null, null, AveragingMerger.INSTANCE, 1f);


	public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_EXECUTING =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_EXECUTING, "asp_dot_net_requests_executing",
			MetricRenderer.DEFAULT, true, 0,
			Color.GREEN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE, "asp_dot_net_requests_in_app_queue",
			MetricRenderer.DEFAULT, true, 0,
			Color.CYAN, null, AveragingMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_NOT_FOUND =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_NOT_FOUND, "asp_dot_net_requests_not_found",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.RED, null, SummationMerger.INSTANCE, 1f);

  public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED, "asp_dot_net_requests_not_authorized",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.ORANGE, null, SummationMerger.INSTANCE, 1f);

		public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_TIMED_OUT =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_TIMED_OUT, "asp_dot_net_requests_timed_out",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.CYAN, null, SummationMerger.INSTANCE, 1f);

 	public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_SUCCEEDED =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_SUCCEEDED, "asp_dot_net_requests_succeeded",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.ORANGE, null, SummationMerger.INSTANCE, 1f);

	public static final PredefinedMetricDefinition ASPDOTNET_APP_REQUESTS_PERSEC =
	  initDefinition(TYPE_ASPDOTNET_APP_REQUESTS_PERSEC, "asp_dot_net_requests_persec",
		  DecimalRenderer.INSTANCE_1PLACE, true, 1,
	  	Color.RED, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition ASPDOTNET_APP_SESSIONS_ACTIVE =
	  initDefinition(TYPE_ASPDOTNET_SESSIONS_ACTIVE, "asp_dot_net_sessions_active",
		  MetricRenderer.DEFAULT, true, 0,
	  	null, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition ASPDOTNET_APP_SESSIONS_ABANDONED =
	  initDefinition(TYPE_ASPDOTNET_SESSIONS_ABANDONED, "asp_dot_net_sessions_abandoned",
		  MetricRenderer.DEFAULT, true, 0,
	  	null, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition ASPDOTNET_APP_SESSIONS_TIMED_OUT =
	  initDefinition(TYPE_ASPDOTNET_SESSIONS_TIMED_OUT, "asp_dot_net_sessions_timed_out",
		  MetricRenderer.DEFAULT, true, 0,
	  	null, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_ENTRIES =
	  initDefinition(TYPE_WEBSERVER_FILE_CACHE_ENTRIES, "webserver_file_cache_entries",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GRAY, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_HITS_PERCENT =
	  initDefinition(TYPE_WEBSERVER_FILE_CACHE_HITS_PERCENT, "webserver_file_cache_hits_percent",
		  PercentRenderer.INSTANCE, true, 0,
	  	Color.CYAN, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_HITS =
	  initDefinition(TYPE_WEBSERVER_FILE_CACHE_HITS, "webserver_file_cache_hits",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GREEN, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_FILE_CACHE_MISSES =
	  initDefinition(TYPE_WEBSERVER_FILE_CACHE_MISSES, "webserver_file_cache_misses",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.RED, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_ENTRIES =
	  initDefinition(TYPE_WEBSERVER_URI_CACHE_ENTRIES, "webserver_uri_cache_entries",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GRAY, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_HITS_PERCENT =
	  initDefinition(TYPE_WEBSERVER_URI_CACHE_HITS_PERCENT, "webserver_uri_cache_hits_percent",
		  PercentRenderer.INSTANCE, true, 0,
	  	Color.CYAN, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_HITS =
	  initDefinition(TYPE_WEBSERVER_URI_CACHE_HITS, "webserver_uri_cache_hits",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GREEN, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_URI_CACHE_MISSES =
	  initDefinition(TYPE_WEBSERVER_URI_CACHE_MISSES, "webserver_uri_cache_misses",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.RED, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_ENTRIES =
	  initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_ENTRIES, "webserver_kernel_uri_cache_entries",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GRAY, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT =
	  initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS_PERCENT, "webserver_kernel_uri_cache_hits_percent",
		  PercentRenderer.INSTANCE, true, 0,
	  	Color.CYAN, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_HITS =
	  initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_HITS, "webserver_kernel_uri_cache_hits",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GREEN, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_KERNEL_URI_CACHE_MISSES =
	  initDefinition(TYPE_WEBSERVER_KERNEL_URI_CACHE_MISSES, "webserver_kernel_uri_cache_misses",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.RED, null, SummationMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_CONNECTIONS_ESTABLISHED =
	  initDefinition(TYPE_WEBSERVER_CONNECTIONS_ESTABLISHED, "webserver_connections_established",
		  MetricRenderer.DEFAULT, true, 0,
	  	Color.GREEN, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_EXTENSION_REQUESTS_PERSEC =
	  initDefinition(TYPE_WEBSERVER_EXTENSION_REQUESTS_PERSEC, "webserver_extension_requests_persec",
		  DecimalRenderer.INSTANCE_1PLACE, true, 1,
	  	Color.DARK_GRAY, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_PERCENT_PROCESSOR_TIME =
	  initDefinition(TYPE_WEBSERVER_PERCENT_PROCESSOR_TIME, "webserver_percent_processor_time",
		  PercentRenderer.INSTANCE, true, 0,
	  	null, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WINSERVER_HANDLE_COUNT =
	  initDefinition(TYPE_WINSERVER_HANDLE_COUNT, "webserver_windows_handle_count",
		  MetricRenderer.DEFAULT, true, 0,
	  	null, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_PRIVATE_BYTES =
	  initDefinition(TYPE_WEBSERVER_PRIVATE_BYTES, "webserver_private_bytes",
		  BytesRenderer.INSTANCE, true, 0,
	  	null, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_THREAD_COUNT =
	  initDefinition(TYPE_WEBSERVER_THREAD_COUNT, "webserver_thread_count",
		  MetricRenderer.DEFAULT, true, 0,
	  	null, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_VIRTUAL_BYTES =
	  initDefinition(TYPE_WEBSERVER_VIRTUAL_BYTES, "webserver_virtual_bytes",
		  BytesRenderer.INSTANCE, true, 0,
	  	null, null, AveragingMerger.INSTANCE, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_METHOD_REQUESTS_PERSEC =
	  initDefinition(TYPE_WEBSERVER_METHOD_REQUESTS_PERSEC, "webserver_method_requests_persec",
		  DecimalRenderer.INSTANCE_1PLACE, true, 1,
	  	Color.RED, null, AveragingMerger.INSTANCE, 1f);
  /**
   * Both merger slots are null here, so getParallelMerger and getSerialMerger return null for it.
   */
  public static final PredefinedMetricDefinition WEBSERVER_CGI_REQUESTS_PERSEC =
	  initDefinition(TYPE_WEBSERVER_CGI_REQUESTS_PERSEC, "webserver_cgi_requests_persec",
		  DecimalRenderer.INSTANCE_1PLACE, true, 1,
	  	Color.GREEN, null, null, 1f);
  public static final PredefinedMetricDefinition WEBSERVER_CONNECTION_ATTEMPTS_PERSEC =
	  initDefinition(TYPE_WEBSERVER_CONNECTION_ATTEMPTS_PERSEC, "webserver_connection_attempts_persec",
		  DecimalRenderer.INSTANCE_1PLACE, true, 1,
	  	Color.RED, null, AveragingMerger.INSTANCE, 1f);

  /**
   * The report summary set mixes page-level rates and durations with the deprecated TOTAL_ERRORS.
   * The elements are the shared constants themselves, not copies.
   */
  public static final PredefinedMetricDefinition[] REPORT_SUMMARY_METRICS =
      new PredefinedMetricDefinition[] { ELAPSED_TIME, TOTAL_USERS, PAGES_PER_SEC,
          														TOTAL_ERRORS, PAGE_FAILURE_RATE, HITS_SEC,
          														BANDWIDTH_OUT, MIN_PAGE_DUR, AVG_PAGE_DUR,
          														MAX_PAGE_DUR, BUSY_PAGE_USERS, PAGE_AVERAGE_WAIT_TIME };

  /**
   * Same members as REPORT_SUMMARY_METRICS, except that USER_LEVEL replaces ELAPSED_TIME and
   * TOTAL_USERS at the front.
   */
  public static final PredefinedMetricDefinition[] REPORT_SUMMARY_USERLEVEL_METRICS =
      new PredefinedMetricDefinition[] { USER_LEVEL, PAGES_PER_SEC,
          														TOTAL_ERRORS, PAGE_FAILURE_RATE, HITS_SEC,
          														BANDWIDTH_OUT, MIN_PAGE_DUR, AVG_PAGE_DUR,
          														MAX_PAGE_DUR, BUSY_PAGE_USERS, PAGE_AVERAGE_WAIT_TIME };

  /**
   * The broadest summary set: page counts and durations, the duration detail, both bandwidth
   * directions and the browser-engine byte rates, and the CAN metrics.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_SUMMARY_METRICS =
      new PredefinedMetricDefinition[] { ELAPSED_TIME, TOTAL_USERS, HITS, HITS_SEC,
			TOTAL_ERRORS, PAGES_COMPLETED, PAGES_SUCCEEDED, PAGES_FAILED, PAGE_FAILURE_RATE,
			TOTAL_PAGES_FAILED, PAGES_PER_SEC, MIN_PAGE_DUR, AVG_PAGE_DUR, MAX_PAGE_DUR,
			PAGE_DURATION_STANDARD_DEVIATION, BUSY_PAGE_USERS, PAGE_AVERAGE_WAIT_TIME, PAGE_DURATION_DETAIL,
			BANDWIDTH_OUT, BANDWIDTH_IN, BROWSER_ENGINE_BYTES_RX_PERSEC,BROWSER_ENGINE_BYTES_TX_PERSEC, TRANSACTIONS_ABANDONED,
			CAN_ATTEMPTS, AVG_CAN_DUR
      };

  /**
   * Typed as the base MetricDefinition array, unlike the sibling summary lists, and built from the
   * older rate and error metrics.
   */
  public static final MetricDefinition[] PRE34_SUMMARY_METRICS =
      new MetricDefinition[] { ELAPSED_TIME, TOTAL_USERS, HITS_SEC,
																TOTAL_ERRORS, BANDWIDTH_OUT, CASES_PER_MIN  };

  /**
   * The profile-entry default set. DEFAULT_PAGE_METRICS below is this list without USERS,
   * CAN_ATTEMPTS and AVG_CAN_DUR.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_PROFILE_ENTRY_METRICS =
      new PredefinedMetricDefinition[] { ELAPSED_TIME, USERS, REPEATS, ERRORS, COMPLETIONS, SUCCESSES,
			FAILURES, FAILURE_RATE, TOTAL_COMPLETIONS, AVG_SPEED, SIZE_AVG, SIZE_TOTAL, MIN_DUR,
			AVG_DUR, MAX_DUR, DURATION_STANDARD_DEVIATION, BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME, PAGE_DURATION_DETAIL, CAN_ATTEMPTS, AVG_CAN_DUR
      };
  public static final PredefinedMetricDefinition[] DEFAULT_PAGE_METRICS =
      new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS, COMPLETIONS, SUCCESSES,
          FAILURES, FAILURE_RATE, TOTAL_COMPLETIONS, AVG_SPEED, SIZE_AVG, SIZE_TOTAL, MIN_DUR,
          AVG_DUR, MAX_DUR, DURATION_STANDARD_DEVIATION, BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME, PAGE_DURATION_DETAIL};
  /**
   * REPORT_PAGE_USERCAP_METRICS below holds the same members with USER_LEVEL in place of
   * ELAPSED_TIME.
   */
  public static final PredefinedMetricDefinition[] REPORT_PAGE_METRICS =
      new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS, SUCCESSES, FAILURES,
          FAILURE_RATE, AVG_SPEED,
          SIZE_AVG,  MIN_DUR, AVG_DUR, MAX_DUR,
          BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME, DURATION_STANDARD_DEVIATION};
  public static final PredefinedMetricDefinition[] REPORT_PAGE_USERCAP_METRICS =
    new PredefinedMetricDefinition[] { USER_LEVEL, REPEATS, ERRORS, SUCCESSES, FAILURES,
        FAILURE_RATE, AVG_SPEED,
        SIZE_AVG,  MIN_DUR, AVG_DUR, MAX_DUR,
        BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME, DURATION_STANDARD_DEVIATION};
  /**
   * The transaction default set adds the four TTFB metrics and the CAN metrics, and leaves out
   * SIZE_AVG and PAGE_DURATION_DETAIL.
   */
  public static final PredefinedMetricDefinition[] DEFAULT_TXN_METRICS =
	  new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS, COMPLETIONS, SUCCESSES,
		  FAILURES, FAILURE_RATE, TOTAL_COMPLETIONS, AVG_SPEED,
		  SIZE_TOTAL, MIN_DUR, AVG_DUR, MAX_DUR, DURATION_STANDARD_DEVIATION,
		  BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME,
		  MIN_TTFB, AVG_TTFB, MAX_TTFB, TTFB_STANDARD_DEVIATION, CAN_ATTEMPTS, AVG_CAN_DUR};

  /**
   * The user-capacity variant below drops ELAPSED_TIME, REPEATS and ERRORS and starts with
   * USER_LEVEL instead.
   */
  public static final PredefinedMetricDefinition[] REPORT_TXN_METRICS =
	  new PredefinedMetricDefinition[] { ELAPSED_TIME, REPEATS, ERRORS, SUCCESSES, FAILURES,
		  FAILURE_RATE,
		  SIZE_AVG, AVG_SPEED,
		  MIN_DUR, AVG_DUR, MAX_DUR,
		  BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME };
  public static final PredefinedMetricDefinition[] REPORT_TXN_USERCAP_METRICS =
    new PredefinedMetricDefinition[] { USER_LEVEL, SUCCESSES, FAILURES,
      FAILURE_RATE,
      SIZE_AVG, AVG_SPEED,
      MIN_DUR, AVG_DUR, MAX_DUR,
      BUSY_USERS, RESOURCE_AVERAGE_WAIT_TIME };
  /**
   * Server, CLR, ASP and web-server panel groups are typed as base MetricDefinition arrays and
   * refer only to definitions declared above.
   */
  public static final MetricDefinition[] SERVER_SUMMARY_METRICS =
			new MetricDefinition[] { CPU_PCT, MEMORY_PCT, DISK_PCT_IOTIME, NETWORK_BYTES_TX_PERSEC };
  public static final MetricDefinition[] SERVER_PROCESSOR_METRICS =
			new MetricDefinition[] { CPU_PCT, CPU_CONTEXT_SWITCHES_PERSEC, CPU_PROCESS_QUEUE_LENGTH };
  public static final MetricDefinition[] SERVER_MEMORY_METRICS =
			new MetricDefinition[] { MEMORY_PCT, MEMORY_PAGE_READS_PERSEC, MEMORY_PAGE_WRITES_PERSEC };
  public static final MetricDefinition[] SERVER_DISK_METRICS =
			new MetricDefinition[] { DISK_PCT_IOTIME, DISK_AVG_SERVICE_TIME, DISK_QUEUE_LENGTH,
	  													DISK_READS_PERSEC, DISK_WRITES_PERSEC};
  public static final MetricDefinition[] SERVER_BANDWIDTH_METRICS =
			new MetricDefinition[] { NETWORK_BYTES_RX_PERSEC, NETWORK_BYTES_TX_PERSEC,
	  													NETWORK_PACKETS_RX_PERSEC, NETWORK_PACKETS_TX_PERSEC };
  public static final MetricDefinition[] SERVER_CONNECTION_METRICS =
			new MetricDefinition[] { TCP_CONNECTIONS_ESTABLISHED, TCP_CONNECTION_FAILURES };
  public static final MetricDefinition[] SERVER_NETWORK_ERROR_METRICS =
			new MetricDefinition[] { NETWORK_RX_ERRORS, NETWORK_TX_ERRORS,
	  													NETWORK_OUTGOING_COLLISIONS, TCP_SEGMENTS_RETRANSMITTED_PERSEC };
  public static final MetricDefinition[] CLR_MEMORY_USAGE_METRICS =
			new MetricDefinition[] { DOTNET_CLR_MEM_BYTES, DOTNET_CLR_LOADER_HEAP };
  public static final MetricDefinition[] CLR_MEMORY_GC_METRICS =
			new MetricDefinition[] { DOTNET_CLR_MEM_G0_COLLECTIONS, DOTNET_CLR_MEM_G1_COLLECTIONS,
	  													DOTNET_CLR_MEM_G2_COLLECTIONS, DOTNET_CLR_MEM_PCT_GCTIME };
	/**
	 * Same as CLR_MEMORY_GC_METRICS without the percentage-of-GC-time entry.
	 */
	public static final MetricDefinition[] CLR_GC_COLLECTION_METRICS =
		new MetricDefinition[] { DOTNET_CLR_MEM_G0_COLLECTIONS, DOTNET_CLR_MEM_G1_COLLECTIONS,
			DOTNET_CLR_MEM_G2_COLLECTIONS };
  public static final MetricDefinition[] CLR_LOADING_METRICS =
			new MetricDefinition[] { DOTNET_CLR_APPDOMAINS, DOTNET_CLR_ASSEMBLIES,
	  													ASPDOTNET_APP_RESTARTS };
	public static final MetricDefinition[] CLR_ERROR_METRICS =
		new MetricDefinition[] { DOTNET_CLR_EXCEPTIONS_PERSEC, DOTNET_CLR_EXCEPTIONS };
	public static final MetricDefinition[] CLR_LOCK_METRICS =
		new MetricDefinition[] { DOTNET_CLR_LOCK_CONTENTION_RATE, DOTNET_CLR_LOCK_CONTENTION_QUEUE_LENGTH,
																		DOTNET_CLR_LOCK_CONTENTIONS};
	public static final MetricDefinition[] CLR_THREAD_METRICS =
		new MetricDefinition[] { DOTNET_CLR_THREAD_LOGICAL_COUNT, DOTNET_CLR_THREAD_PHYSICAL_COUNT,
																			DOTNET_CLR_THREAD_RECOGNIZED_COUNT};
  public static final MetricDefinition[] ASP_REQ_METRICS =
			new MetricDefinition[] { ASPDOTNET_APP_REQUESTS_PERSEC, ASPDOTNET_REQUEST_EXECUTION_TIME,
			  													ASPDOTNET_REQUESTS_CURRENT };
	public static final MetricDefinition[] ASP_QUEUE_METRICS =
		new MetricDefinition[] { ASPDOTNET_REQUESTS_QUEUED, ASPDOTNET_REQUEST_WAIT_TIME };
  public static final MetricDefinition[] ASP_CACHE_METRICS =
			new MetricDefinition[] { ASPDOTNET_APP_CACHE_TOTAL_HIT_RATIO, ASPDOTNET_APP_CACHE_TOTAL_TURNOVER_RATE,
	  													ASPDOTNET_APP_CACHE_TOTAL_ENTRIES };
  public static final MetricDefinition[] ASP_ERROR_METRICS =
			new MetricDefinition[] { ASPDOTNET_REQUESTS_REJECTED, ASPDOTNET_REQUESTS_DISCONNECTED};

  public static final MetricDefinition[] ASP_APP_REQ_METRICS =
			new MetricDefinition[] { ASPDOTNET_APP_REQUESTS_EXECUTING, ASPDOTNET_APP_REQUESTS_IN_APP_QUEUE,
	  														 ASPDOTNET_APP_REQUESTS_SUCCEEDED };
	public static final MetricDefinition[] ASP_APP_REQ_FAIL_METRICS =
		new MetricDefinition[] { ASPDOTNET_APP_REQUESTS_TIMED_OUT, ASPDOTNET_APP_REQUESTS_NOT_AUTHORIZED,
																	ASPDOTNET_APP_REQUESTS_NOT_FOUND};

  public static final MetricDefinition[] ASP_APP_ERROR_METRICS =
			new MetricDefinition[] { ASPDOTNET_APP_TOTAL_ERROR_RATE, ASPDOTNET_APP_UNHANDLED_EXECUTION_ERRORS_PERSEC};

	public static final MetricDefinition[] ASP_APPLICATION_METRICS =
		new MetricDefinition[] { ASPDOTNET_APP_PIPELINE_INSTANCE_COUNT, ASPDOTNET_APP_COMPILATIONS_TOTAL};
  public static final MetricDefinition[] ASP_SESSION_METRICS =
		new MetricDefinition[] { ASPDOTNET_APP_SESSIONS_ACTIVE, ASPDOTNET_APP_SESSIONS_TIMED_OUT,
																ASPDOTNET_APP_SESSIONS_ABANDONED };

	/**
	 * The web-server summary pairs processor time with private bytes; the lists that follow split
	 * processor, memory, connection and request counters.
	 */
	public static final MetricDefinition[] IIS_SUMMARY_METRICS =
			new MetricDefinition[] { WEBSERVER_PERCENT_PROCESSOR_TIME, WEBSERVER_PRIVATE_BYTES };
  public static final MetricDefinition[] IIS_PROCESSOR_METRICS =
			new MetricDefinition[] { WEBSERVER_PERCENT_PROCESSOR_TIME, WEBSERVER_THREAD_COUNT };
  public static final MetricDefinition[] IIS_MEMORY_METRICS =
			new MetricDefinition[] { WEBSERVER_PRIVATE_BYTES, WEBSERVER_VIRTUAL_BYTES,
	  													WINSERVER_HANDLE_COUNT };
  public static final MetricDefinition[] IIS_CONNECTION_METRICS =
			new MetricDefinition[] { WEBSERVER_CONNECTIONS_ESTABLISHED, WEBSERVER_CONNECTION_ATTEMPTS_PERSEC };
  public static final MetricDefinition[] IIS_REQUEST_METRICS =
			new MetricDefinition[] { WEBSERVER_METHOD_REQUESTS_PERSEC, WEBSERVER_CGI_REQUESTS_PERSEC,
			  											 WEBSERVER_EXTENSION_REQUESTS_PERSEC };

  /**
   * Engine monitoring set: elapsed time, the machine percentages, engine user counts and capacity,
   * and engine bandwidth in both directions.
   */
  public static final PredefinedMetricDefinition[] BASE_ENGINE_METRICS =
		  new PredefinedMetricDefinition[] { ELAPSED_TIME, CPU_PCT, VM_MEMORY_PCT, MEMORY_PCT, DISK_PCT_IOTIME,
	                                        ENGINE_USERS, ENGINE_TOTAL_CAP, ENGINE_BANDWIDTH_IN, ENGINE_BANDWIDTH_OUT};

  private static final long serialVersionUID = 3897376115953149991L;

	/**
	 * Resolved once at class load through TextFactory, with the abbreviated seconds unit passed as
	 * the format argument.
	 */
	public static final String GENERAL_DURATION_TITLE_IN_SECONDS = TextFactory.getText("Duration_(min:sec)", new Object[]{Duration.Unit.SECONDS.abbreviatedString()});

  /**
   * Checks only the range, so -1 or 156 throws IllegalArgumentException while any id from 0 to 155
   * is accepted. It fills no arrays, so an id never passed to initDefinition yields null, false or
   * 0 from the getters; getStorage still returns ObjectMetricStorage.
   */
  public PredefinedMetricDefinition(int type)
  {
  	if (type < METRIC_TYPE_MIN || type > METRIC_TYPE_MAX) {
  		throw new IllegalArgumentException(type + " is not a pre-defined metric");
		}
      _type_id = type;
  }

  /**
   * Returns the localized text looked up under the .name key during class initialization; toString
   * returns the same string.
   */
  public String getName()
  {
    return METRIC_NAME[_type_id];
  }

  public String getDescription()
  {
    return METRIC_DESC[_type_id];
  }

  /**
   * The identifier string given to initDefinition, which is also the middle part of every text key
   * for this definition.
   */
  @Override
  public String getId() {
  	 return METRIC_ID[_type_id];
  }

  @Override
  public MetricRenderer getRenderer()
	{
		return METRIC_RENDERER[_type_id];
	}

  /**
   * Null slots come from the nine-argument initDefinition; returning ObjectMetricStorage means
   * callers always receive a storage object.
   */
  @Override
  public MetricStorage getStorage() {
  	MetricStorage storage = METRIC_STORAGE[_type_id];
  	if(storage == null){
  		return ObjectMetricStorage.INSTANCE;
		}else {
			return storage;
		}
  }

  @Override
  public boolean isNumeric() {
  	return METRIC_NUMERIC[_type_id];
  }

  /**
   * May be null when no colour was passed and the chart factory could not be loaded.
   */
  @Override
	public Color getDefaultColor()
	{
		return METRIC_COLOR[_type_id];
	}

  @Override
  public int getDefaultChartDecimalPlaces() {
  	return METRIC_DECIMAL_PLACES[_type_id];
  }

  /**
   * For example, 100 for FAILURE_RATE, and 8 for bandwidth definitions when the bit-conversion
   * property was on at class load.
   */
  @Override
  public float getDefaultScale() {
  	return METRIC_SCALE[_type_id];
  }

  /**
   * Can return null, as it does for most server-side definitions and for those built with
   * initServerDefinition.
   */
  @Override
	public MetricMerger getParallelMerger()
	{
		return PARALLEL_MERGER[_type_id];
	}

  /**
   * Can return null for definitions built without a serial merger, such as ENGINE_USERS or
   * ENGINE_STATUS.
   */
  @Override
	public MetricMerger getSerialMerger()
	{
		return SERIAL_MERGER[_type_id];
	}

  /**
   * Either the dedicated export text or, when no such text exists, the display name.
   */
  @Override
	public String getExportName() {
		return METRIC_EXPORT_NAME[_type_id];
	}

  public int getType()
	{
		return _type_id;
	}

	/**
	 * Equality depends only on the type id. A freshly constructed instance therefore equals the
	 * shared constant with the same id, and a subclass instance with a matching id also compares
	 * equal.
	 */
	public boolean equals(Object obj)
	{
		if(obj instanceof PredefinedMetricDefinition)
			return (_type_id == ((PredefinedMetricDefinition)obj)._type_id);
		return false;
	}

	/**
	 * XORs the id into the class's hash so that equal ids give equal hashes, as equals requires.
	 * For example, ids 2 and 3 produce results that differ only in the lowest bit.
	 */
	public int hashCode()
	{
		return PredefinedMetricDefinition.class.hashCode()^_type_id;
	}

  /**
   * Returns the localized display name, so logs and lists show user-facing text rather than the
   * id.
   */
  public String toString()
  {
    return getName();
  }

  /**
   * Shorthand for machine-level counters: numeric, scale 1, no storage, a null parallel merger,
   * and the supplied merger stored as the serial one despite the parameter name.
   */
  private static PredefinedMetricDefinition initServerDefinition(final int typeId, final String id, final MetricRenderer renderer, final int decimalPlaces, final Color color, final MetricMerger parallelMerger) {
  	return initDefinition(typeId, id, renderer, true, decimalPlaces, color, null, parallelMerger, 1f);
	}

  /**
   * Sets the storage slot first and then delegates. The nine-argument form never writes
   * METRIC_STORAGE, so only this overload gives a definition explicit storage.
   */
  private static PredefinedMetricDefinition initDefinition(final int typeId,
																													 final String id,
																													 final MetricRenderer renderer,
																													 final boolean numeric,
																													 final int decimalPlaces,
																													 final Color color,
																													 final MetricMerger parallelMerger,
																													 final MetricMerger serialMerger,
																													 final float scale,
																													 MetricStorage storage
	) {
		METRIC_STORAGE[typeId] = storage;
		return initDefinition(typeId, id, renderer, numeric, decimalPlaces, color, parallelMerger, serialMerger, scale);
	}


  /**
   * Fills the remaining slots for typeId and returns a fresh instance holding only that id.
   * Calling it again with the same id would overwrite the earlier data for every instance of that
   * id.
   */
  private static PredefinedMetricDefinition initDefinition(final int typeId,
																													 final String id,
																													 final MetricRenderer renderer,
																													 final boolean numeric,
																													 final int decimalPlaces,
																													 Color color,
																													 final MetricMerger parallelMerger,
																													 final MetricMerger serialMerger,
																													 final float scale)
{
	METRIC_ID[typeId] = id;
	METRIC_RENDERER[typeId] = renderer;
	METRIC_NUMERIC[typeId] = numeric;
	METRIC_DECIMAL_PLACES[typeId] = decimalPlaces;

	// A null colour means no fixed choice was made, so the chart factory is asked for this id's
	// default colour.
	if(color == null)
	{
		try
		{
			// A LinkageError is caught because the chart factory may fail to load or link. The
			// failure is logged and the colour stays null, so one missing chart class does not
			// abort initialization of the whole catalogue.
			color = WpiChartFactory.getDefaultColor(typeId);
		}
		catch (LinkageError e)
		{
			Debug.log.out(
			"PredefinedmetricDefinition.initDefinition() - error in classpath", e);
		}
	}
	METRIC_COLOR[typeId] = color;
	METRIC_SCALE[typeId] = scale;
	PARALLEL_MERGER[typeId] = parallelMerger;
	SERIAL_MERGER[typeId] = serialMerger;

	// Localized text is looked up by a key built from the id; for example, id "hits" gives
	// "PredefinedMetricDefinition.hits.name" and, below, "PredefinedMetricDefinition.hits.desc".
	METRIC_NAME[typeId] = TextFactory.getText("PredefinedMetricDefinition."+id+".name");

  METRIC_DESC[typeId] = TextFactory.getText("PredefinedMetricDefinition."+id+".desc");

  String exportNameKey = "PredefinedMetricDefinition."+id+".export_name";
  // The export name is optional text: when the .export_name key is absent, the already-resolved
  // display name is reused.
  if(TextFactory.isTextExists(exportNameKey)) {
  	METRIC_EXPORT_NAME[typeId] = TextFactory.getText(exportNameKey);
	} else {
		METRIC_EXPORT_NAME[typeId] = METRIC_NAME[typeId];
	}
  // The instance carries only typeId; everything recorded above is reached through the arrays.
  return new PredefinedMetricDefinition(typeId);
}
  /**
   * Runs after every field initializer above, in textual order, so CPU_STEAL_PCT and all the
   * arrays are already set when this block reads or writes them.
   */
  static
  {

    MetricRenderer renderer;
    try
    {
      // getPercentInstance is declared to return NumberFormat, so the cast to DecimalFormat on the
      // next line can fail for some locales' implementations.
      NumberFormat percentage = NumberFormat.getPercentInstance();

      // make this like the way a person would display the percentage
      // so 20% would actually be 20% instead of what the default
      // percent instance does which is take 20 and multiply by 100 to get 2000%
			((DecimalFormat)percentage).setMultiplier(1);

      // With the multiplier set to 1, the wrapped format prints the value 20 as "20%", matching
      // percentages that arrive already scaled.
      renderer = new TextFormatRenderer(percentage);
    }
    catch (ClassCastException e)
    {
      // If the cast failed, logging the problem and falling back to PercentRenderer keeps class
      // initialization going.
      Debug.log.out("PredefinedMetricDefintion - unexpected implementation of percent format", e);
      renderer = PercentRenderer.INSTANCE;
    }

		// Receives whichever renderer the try/catch above produced; everything else matches the
		// other initServerDefinition calls.
		ENTITLEMENT_CPU_PCT =
			initServerDefinition(TYPE_CPU_ENTITLEMENT_USAGE, "cpuentitlement", renderer, 0, Color.GREEN, AveragingMerger.INSTANCE);

		// Reuses CPU_STEAL_PCT's resolved colour, which might be null if the chart factory was
		// unavailable when that definition was created.
		PHYSICAL_CPU_STEAL_PCT =
			initServerDefinition(TYPE_PHYSICAL_CPU_STEAL, "cpuphysicalsteal", PercentRenderer.INSTANCE, 0, CPU_STEAL_PCT.getDefaultColor(), AveragingMerger.INSTANCE);

  }
}
