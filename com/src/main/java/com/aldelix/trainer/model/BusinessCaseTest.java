/*
 * Holds the state of one playback run of an HTTP test case against a host: the test case, host and
 * test id given at construction, nested statistic arrays, hit and byte counters, timing extremes
 * and error-recording limits. Statistic slots are addressed by the int constants at the end, and
 * errors go into a time series built on first request.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.DebugProperties;
import com.aldelix.util.TimeSeries;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;

import java.io.Serializable;

@Deprecated
public class BusinessCaseTest extends TimedDataSource implements Serializable, Cloneable
{
  private long _arrUrlStats[][][];

  private long _arrUrlStatsLast[][][];

  private StringBuffer _arrErrors[][];

  public BusinessCaseTest(HTTPTestCase bc, int iNumWebPages, String strHost, int iTestId)
  {
    super("BusinessCaseTest");
    _testId = iTestId;
    _bc = bc;
    _strHost = strHost;
  }

  /**
   * @return the BusinessCase object which defines the test
   */
  public synchronized HTTPTestCase getBusinessCase()
  {
    return _bc;
  }

  public synchronized boolean isErrorPageSavingEnabled()
  {
    // Saving stays enabled while fewer than _error_page_limit pages have been recorded: with the
    // default limit of 10, counts 0 through 9 give true and 10 gives false.
    return _error_pages_recorded < _error_page_limit;
  }

  private TimeSeries _seriesErrors = null;
  /**
   * @return the _seriesErrors
   */
  public TimeSeries getErrors()
  {
    // Double-checked creation: the unlocked test skips the lock once the series exists, and the
    // second test inside the lock stops two threads that both saw null from each building a
    // series.
    if (_seriesErrors == null)
    {
      synchronized (this)
      {
        if (_seriesErrors == null)
        {
          _seriesErrors = new TimeSeries();
          // The series is anchored to this test's start time as read on the first call.
          _seriesErrors.setStartTime(getStartTime());
        }
      }
    }
    return _seriesErrors;
  }

  private long _arrWebpageStats[][] = (long[][]) null;

  private long _arrWebpageStatsLast[][] = (long[][]) null;

  private long _arrBCStats[] = null;

  private long _arrBCStatsLast[] = null;

  private long _lFirstTimeSaved = 0;

  private volatile long _lNextSaveTime = 0;

  private long _lLastTimeSaved = 0;

  private long _lLastBpsRequest = 0, _lLastHpsRequest = 0;

  private long _lHitsTotal = 0;

  private long _lHits = 0;

  private long _lTotalBytes = 0;

  private long _lLastInterval = 0;

  static final long serialVersionUID = 1184120485511809000L;

  private HTTPTestCase _bc;

  public long _lCasesPerMin = 0;

  public long _lBcRepeats = 0;

  public long _lBcRepeatsTotal = 0;

  public int _iNumConnections = 2;

  public int _iNumUsers = 0;

  /**
   * The complete playback runtime for the test case in ms.
   */
  private long _lTotalTime = 0;

  /**
   * Seeded with the opposite extremes so that any real time compares as a new maximum or minimum.
   */
  private long lMaximumTime = Long.MIN_VALUE;

  private long lMinimumTime = Long.MAX_VALUE;

  private int _iBandwidth = -1;

  /**
   * An array of long values. Each index of _lURLCount refers to a different WebPage.
   */
  private long _lURLCount[];

  private String _strHost;

  private long _lRepeatDelay = 0;

  /**
   * At most this many error pages are saved; isErrorPageSavingEnabled compares against it.
   */
  private int _error_page_limit = 10;

  private int _error_pages_recorded = 0;

  private int _error_recording_limit = 100;

  private int _errors_recorded = 0;

  private int _iPacing = 0;

  public static final int CONSECUTIVE = 0;

  public static final int RECORDED = 1;

  private boolean _bFinalSavePerformed = false;

  private String _strBrowser;

  private boolean _bRandomStart = false;

  private transient volatile boolean _accepts_stats;

  private int _testId = 0;

  private iProxyAddressFactory _proxy_config;

  private int _parallel_mode = 1;

  // debug dev switches
  public static boolean _debug_fillSkipData = DebugProperties.getDebugState("BusinessCaseTest.fillSkipData");

  /**
   * Each debug switch is read once, at class load, from the key "BusinessCaseTest." plus its
   * suffix; being public and non-final, it can also be set directly.
   */
  public static boolean _debug_saveData = DebugProperties.getDebugState("BusinessCaseTest.saveData");

  public static boolean _debug_saveNode = DebugProperties.getDebugState("BusinessCaseTest.saveNode");

  public static boolean _debug_recordURL = DebugProperties.getDebugState("BusinessCaseTest.recordURL");

  public static boolean _debug_recordWP = DebugProperties.getDebugState("BusinessCaseTest.recordWP");

  public static boolean _debug_recordBC = DebugProperties.getDebugState("BusinessCaseTest.recordBC");

  public static boolean _debug_errors = DebugProperties.getDebugState("BusinessCaseTest.errors");

  public static boolean _debug_stats = DebugProperties.getDebugState("BusinessCaseTest.stats");

  public static boolean _debug_users = DebugProperties.getDebugState("BusinessCaseTest.users");

  /**
   * Indices 0 to 10 of a statistic row: REPEATS 0, REPEATS_TOTAL 1, TTFB_TOTAL/MIN/MAX 2–4,
   * TTLB_TOTAL/MIN/MAX 5–7, BYTES 8, ERRORS 9 and USERS 10, so NUM_STATS of 11 gives one slot each
   * even though they are declared out of order.
   */
  public static final int TTLB_MIN = 6;

  public static final int NUM_STATS = 11;

  public static final int REPEATS = 0;

  public static final int TTFB_TOTAL = 2;

  public static final int TTFB_MIN = 3;

  public static final int TTFB_MAX = 4;

  public static final int TTLB_TOTAL = 5;

  public static final int ERRORS = 9;

  public static final int REPEATS_TOTAL = 1;

  public static final int TTLB_MAX = 7;

  public static final int BYTES = 8;

  /** The current number of scripts running. */
  public static final int USERS = 10;
}
