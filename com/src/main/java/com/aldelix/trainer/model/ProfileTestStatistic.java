package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Timed;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.util.Vector;

/**
 * This class stores the statistics for a single time interval during 
 * a load test.  There is currently no means of differentiating statistics
 * for two different test cases, or for two working threads in the same
 * test case.
 * <p>
 * To further complicate things, some of the statistics are total values for each 
 * interval (hits, errors, and time), and other are per-second values (e.g., 
 * hits/second, bytes/second, and cases/minute).
 * <p>
 * The ProfileTestStatistic class also carries server statistics (CPU and
 * memory usage) and engine statistics, stored on a per-server and a per-engine
 * basis.</p>
 */
@Deprecated
public class ProfileTestStatistic implements Timed, Serializable, iStatistic
{
	/*
	* For backward binary compatibility, we store the server stats as a separate
	* array.  Indexing begins at 1000.
	*/
	private static final int SERVER_STAT_START_INDEX = 1000;
	/**
	 * Each server owns a block of ten ids starting at 1000, so server 2's memory statistic is 1000
	 * + 10*2 + 1 = 1021.
	 */
	private static final int SERVER_STAT_OFFSET = 10;

	/**
	 * Engine ids start at 5000, which leaves room for 400 servers before the engine range begins.
	 */
	private static final int ENGINE_STAT_START_INDEX = SERVER_STAT_START_INDEX + 4000;
	/**
	 * Each engine owns a block of fifteen ids, so engine 1, statistic 3 is 5000 + 15*1 + 3 = 5018.
	 */
	private static final int ENGINE_STAT_OFFSET = 15;

	/**
	 * @param   time            Time of sample
	 * @param   hits            Number of web pages fetched
	 * @param   hits_sec        Number of web pages fetched per second
	 * @param   bytes_sec       Number of bytes per second
	 * @param   cases_min       Number of test cases per minute
	 * @param   errors          Number of errors
	 * @param   users			Total number of working threads
	 */
	public ProfileTestStatistic(
		long time,
		long hits,
		long hits_sec,
		long bytes_sec,
		int cases_min,
		int errors,
		int users)
	{
		super();
		_lTime = time;
		_lTotalHits = hits;
		_lHitsPerSec = hits_sec;
		_lBytesPerSec = bytes_sec;
		_iCasesPerMin = cases_min;
		_iErrors = errors;
		_iUsers = users;
	}

	public void merge(iStatistic stat)
	{
		// Throws ClassCastException if the argument is any other kind of iStatistic.
		ProfileTestStatistic s = (ProfileTestStatistic) stat;

		/*
		 * _lTime remains the same because it is common to all merged statistics
		 */

		//Add the numeric values together...
		_lTotalHits += s._lTotalHits;
		// Per-second rates are summed here, unlike merge(Vector), which averages them.
		_lHitsPerSec += s._lHitsPerSec;
		_lBytesPerSec += s._lBytesPerSec;
		_iCasesPerMin += s._iCasesPerMin;
		_iErrors += s._iErrors;
		_iUsers += s._iUsers;

	}

	
 	/**
 	 * Merge an array of statistics into a single aggregate. The method
 	 * assumes that all of the supplied statistics represent
 	 * different sources for equivalent information (on the server's side,
 	 * for instance) and averages the respective values rather than sums
 	 * them.
 	 */
	public void merge(Vector v)
	{
		// An empty vector leaves the values unchanged, because the divisor becomes 1.
		final int total_num_entries = v.size();

		/*
		 * The total hit count is not duplicated here.
		 */
		Vector children = v;
		// The total hits, errors and users are not touched; only the three rate values are
		// averaged.
		for (int i = 0; i < total_num_entries; i++)
		{
			ProfileTestStatistic ths = (ProfileTestStatistic) children.elementAt(i);
			_lHitsPerSec += ths._lHitsPerSec;
			_lBytesPerSec += ths._lBytesPerSec;
			_iCasesPerMin += ths._iCasesPerMin;
		}

		/*
		 * Average the sums over the supplied statistics plus this one.
		 */
		_lHitsPerSec = Math.round((float) _lHitsPerSec / (float) (total_num_entries + 1));
		_lBytesPerSec = Math.round((float) _lBytesPerSec / (float) (total_num_entries + 1));
		_iCasesPerMin = Math.round((float) _iCasesPerMin / (float) (total_num_entries + 1));

		if (_debug_calc_stats)
		{
			Debug.log.out("PTS.merge(): hits=" + _lTotalHits);
			Debug.log.out("PTS.merge(): hits/sec=" + _lHitsPerSec);
			Debug.log.out("PTS.merge(): bytes/sec=" + _lBytesPerSec);
			Debug.log.out("PTS.merge(): cases/min=" + _iCasesPerMin);
		}

	}

	
	/**
	* Used to determine whether this stat
	* is a non-null entry in an array of
	* statistics. ProfileTestStatistic objects will 
	* always return <code>false</code>.
	*/
	public boolean isZero()
	{
		// Returns false even when every value is zero, so callers never skip this statistic as an
		// empty slot.
		return false;
	}

	/**
	 * Returns the encoded sample time.
	 */
	public long getTime()
	{
		return _lTime;
	}

	public void setTime(long time)
	{
		_lTime = time;
	}

	/**
	 * Returns the total number of web pages fetched.
	 */
	public long getTotalHits()
	{
		return _lTotalHits;
	}

	/**
	 * Returns the number of web pages fetched per second.
	 */
	public long getHitsPerSec()
	{
		return _lHitsPerSec;
	}

	void setHitsPerSec(long hits_per_sec)
	{
		_lHitsPerSec = hits_per_sec;
	}

	/**
	 * Returns the number of bytes per second.
	 */
	public long getBytesPerSec()
	{
		return _lBytesPerSec;
	}

	void setBytesPerSec(long bytes_per_sec)
	{
		_lBytesPerSec = bytes_per_sec;
	}

	/**
	 * Returns the number of test cases per minute.
	 */
	public int getCasesPerMin()
	{
		return _iCasesPerMin;
	}

	void setCasesPerMin(int cases_per_min)
	{
		_iCasesPerMin = cases_per_min;
	}

	/**
	 * Returns the number of errors.
	 */
	public int getNumErrors()
	{
		return _iErrors;
	}

	/**
	 * Returns the total number of active users
	 */
	public int getUsers()
	{
		return _iUsers;
	}

	/**
	 * Only the first non-null server is used. An empty placeholder is returned when none exists,
	 * and its values read as NO_DATA.
	 */
	private ServerStatistic getFirstServerStatistic()
	{
		if (null != _server_stats)
		{
			for (ServerStatistic s : _server_stats)
			{
				if (null != s) return s;
			}
		}
		return new ServerStatistic();
	}

	/**
	 * 
	 * @return -1 if there is no data, else a value between 0 and 100, reflecting
	 *         a percentage of CPU utilization
	 */
	public short getCpuUsage()
	{
		return (short) getFirstServerStatistic().getPercentCpuUtilization();
	}

	public String getCpuUsageString()
	{
		return getUsageString(getCpuUsage());
	}

	private static String getUsageString(short s)
	{
		// A negative value is the NO_DATA marker from ServerStatistic, not a real percentage.
		if (s < 0)
		{
			return "n/a";
		}
		return String.valueOf(s);
	}

	/**
	 * 
	 * @return -1 if there is no data, else a value between 0 and 100, reflecting
	 *         a percentage of memory utilization
	 */
	public short getMemUsage()
	{
		return (short) getFirstServerStatistic().getPercentMemoryUtilization();
	}

	public String getMemUsageString()
	{
		return getUsageString(getMemUsage());
	}

	//----------  iStatistic interface implementation --------------------------------------------------------
	public synchronized String[] getNames()
	{
		return _arrStrNames;
	}

	public String getErrors()
	{
		return null;
	}
	
	public synchronized int getNameIndex(String in_str)
	{
		for (int i = 0; i < _arrStrNames.length; i++)
		{
			// Throws NullPointerException on a null name; an unknown name returns -1.
			if (in_str.compareTo(_arrStrNames[i]) == 0)
			{
				return i;
			}
		}
		return -1;
	}

	public synchronized Number getStatistic(int n_stat) throws ArrayIndexOutOfBoundsException
	{
		// The engine range is checked first because engine ids are also at least
		// SERVER_STAT_START_INDEX.
		if (n_stat >= ENGINE_STAT_START_INDEX) return getEngineStatistic(n_stat);

		if (n_stat >= SERVER_STAT_START_INDEX) return getServerStatistic(n_stat);

		switch (n_stat)
		{
			case STAT_HITS :
				return new Long(_lTotalHits);
			case STAT_HITS_SEC :
				return new Long(_lHitsPerSec);
			case STAT_BYTES_SEC :
				return new Long(_lBytesPerSec);
			case STAT_CASES_MIN :
				return new Integer(_iCasesPerMin);
			case STAT_ERRORS :
				return new Integer(_iErrors);
			case STAT_USERS :
				return new Integer(_iUsers);
			// Index 6 is the time, matching "Time" in _arrStrNames. There is no named constant for
			// it.
			case 6 :
				return new Long(_lTime);
			// Indices 7 and 8 are beyond _arrStrNames, so getNames() never lists them.
			case STAT_SERVER_CPU :
				return new Short(getCpuUsage());
			case STAT_SERVER_MEM :
				return new Short(getMemUsage());
			default :
				throw new ArrayIndexOutOfBoundsException("Parameter " + n_stat + " not found.");
		}
	}

	public synchronized float getDefaultScale(int n_stat) throws ArrayIndexOutOfBoundsException
	{
		return 1;
	}

	public void setServerStatistics(ServerStatistic[] serverStats)
	{
		_server_stats = serverStats;
	}

	public ServerStatistic[] getServerStatistics()
	{
		return _server_stats;
	}

	private Number getServerStatistic(int n_stat)
	{
		// Calculate which server we are looking at
		n_stat -= SERVER_STAT_START_INDEX;
		ServerStatistic serverStat = null;
		if (_server_stats != null)
		{
			// A server number beyond the array length throws ArrayIndexOutOfBoundsException. A
			// null array or a null slot falls back to the omitted value.
			serverStat = _server_stats[n_stat / SERVER_STAT_OFFSET];
		}
		int statIndex = n_stat % SERVER_STAT_OFFSET;
		if (serverStat == null)
		{
			// A missing server still reports this interval's time, with -1 for its other values.
			return ServerStatistic.getOmittedStatistic(this, statIndex);
		}
		return serverStat.getStatistic(statIndex);
	}

	static int getServerStatisticId(int server_n, int stat_n)
	{
		// stat_n must stay below SERVER_STAT_OFFSET, or the id will decode to the next server.
		return SERVER_STAT_START_INDEX + SERVER_STAT_OFFSET * server_n + stat_n;
	}

	public EngineStatistic[] getEngineStatistics()
	{
		return _engine_stats;
	}

	public void setEngineStatistics(EngineStatistic... engineStats)
	{
		_engine_stats = engineStats;
	}

	private Number getEngineStatistic(int n_stat)
	{
		// Calculate which engine we are looking at
		n_stat -= ENGINE_STAT_START_INDEX;
		EngineStatistic engineStat = null;
		if (_engine_stats != null)
		{
			engineStat = _engine_stats[n_stat / ENGINE_STAT_OFFSET];
		}
		int statIndex = n_stat % ENGINE_STAT_OFFSET;
		if (engineStat == null)
		{
			return EngineStatistic.getOmittedStatistic(this, statIndex);
		}
		return engineStat.getStatistic(statIndex);
	}

	public static int getEngineStatisticId(int engine_n, int stat_n)
	{
		// stat_n must stay below ENGINE_STAT_OFFSET, or the id will decode to the next engine.
		return ENGINE_STAT_START_INDEX + ENGINE_STAT_OFFSET * engine_n + stat_n;
	}

	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder(1024);
		// Leaves out the last two names, so "Time" and "Users" are not printed. The separator test
		// uses the same bound to avoid a trailing comma.
		for (int i = 0; i < _arrStrNames.length - 2; i++)
		{
			b.append(_arrStrNames[i]).append('=');
			b.append(getStatistic(i));
			if (i<_arrStrNames.length-3)
			{
				b.append(", ");
			}
		}
		b.append("\nServer statistics:");
		if (_server_stats == null)
		{
			// Appends the text "null".
			b.append(_server_stats);
		}
		else
		{
			for (ServerStatistic s : _server_stats)
			{
				b.append("\n\t").append(s);
			}
		}
		b.append("\nEngine statistics:");
		if (_engine_stats == null)
		{
			b.append(_engine_stats);
		}
		else
		{
			for (EngineStatistic s : _engine_stats)
			{
				b.append("\n\t").append(s);
			}
		}
		return b.toString();
	}

	private void readObject(ObjectInputStream ois) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		ObjectInputStream.GetField fields = ois.readFields();

		_lTime = fields.get(TIME_FIELD, 0L);
		_lTotalHits = fields.get(TOTAL_HITS_FIELD, 0L);
		_lHitsPerSec = fields.get(HITS_PER_SEC_FIELD, 0L);
		_lBytesPerSec = fields.get(BYTES_PER_SEC_FIELD, 0L);
		_iCasesPerMin = fields.get(CASES_PER_MIN_FIELD, 0);
		_iErrors = fields.get(ERRORS_FIELD, 0);
		_iUsers = fields.get(USERS_FIELD, 0);
		// Fields absent from older streams take the given defaults: zero, or null for the arrays.
		_engine_stats = (EngineStatistic[]) fields.get(ENGINE_STATS_FIELD, null);
		_server_stats = (ServerStatistic[]) fields.get(SERVER_STATS_FIELD, null);

		/*
		 * If we found server statistics in the new format, we have no more
		 * work to do. Otherwise continue by reading the legacy fields.
		 */
		if (!fields.defaulted(SERVER_STATS_FIELD))
		{
			return;
		}

		/*
		 * Only build a server statistic from the legacy fields if both of
		 * them are present in the stream.
		 */
		ObjectStreamClass osc = fields.getObjectStreamClass();
		// defaulted() cannot be used here because this class declares these fields. The stream's
		// own class descriptor shows whether they were actually written.
		if (osc.getField(LEGACY_CPU_USAGE_FIELD) == null || osc.getField(LEGACY_MEM_USAGE_FIELD) == null)
		{
			return;
		}

		final short oldCpuUsage = fields.get(LEGACY_CPU_USAGE_FIELD, (short) -1);
		final short oldMemUsage = fields.get(LEGACY_MEM_USAGE_FIELD, (short) -1);
		// The bitwise AND of two shorts is negative only when both are negative. A stat is
		// therefore built when at least one value is known, for example cpu 40 and mem -1.
		if ((oldCpuUsage & oldMemUsage) >= 0)
		{
			// Narrowing to byte keeps 0..100 and -1 unchanged.
			ServerStatistic newStat = new ServerStatistic((byte) oldCpuUsage, (byte) oldMemUsage);
			// The legacy format had no per-server time, so the interval's time is used.
			newStat.setTime(_lTime);
			_server_stats = new ServerStatistic[] { newStat };
		}
	}

	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		ObjectOutputStream.PutField fields = oos.putFields();

		fields.put(TIME_FIELD, _lTime);
		fields.put(TOTAL_HITS_FIELD, _lTotalHits);
		fields.put(HITS_PER_SEC_FIELD, _lHitsPerSec);
		fields.put(BYTES_PER_SEC_FIELD, _lBytesPerSec);
		fields.put(CASES_PER_MIN_FIELD, _iCasesPerMin);
		fields.put(ERRORS_FIELD, _iErrors);
		fields.put(USERS_FIELD, _iUsers);
		fields.put(ENGINE_STATS_FIELD, _engine_stats);
		fields.put(SERVER_STATS_FIELD, _server_stats);

		/*
		 * Also write the legacy fields if there are server statistics and
		 * legacy file attributes are to be preserved.
		 */
		if ((_server_stats == null) || _server_stats.length < 1 || (!SystemProperties.getInstance().willPreserveLegacyFileAttributes()))
		{
			oos.writeFields();
			return;
		}

		ServerStatistic serverStat = getFirstServerStatistic();
		fields.put(LEGACY_CPU_USAGE_FIELD, (short) serverStat.getPercentCpuUtilization());
		fields.put(LEGACY_MEM_USAGE_FIELD, (short) serverStat.getPercentMemoryUtilization());

		oos.writeFields();
	}

	private long _lTime, _lTotalHits, _lHitsPerSec, _lBytesPerSec;
	private int _iCasesPerMin, _iErrors, _iUsers;

	private ServerStatistic[] _server_stats = null;
	private EngineStatistic[] _engine_stats = null;

	static final long serialVersionUID = -8997789724164351767L;
	/**
	 * The order must match the STAT_* constants and the cases in getStatistic. Entries are public
	 * and mutable, and getNames returns this same array.
	 */
	public static String[] _arrStrNames = {"Hits", "Hits/Sec", "Bytes/s", "Cases/Min", "Errors", "Users", "Time" };
	/**
	 * Colors are matched to statistics by position in _arrStrNames.
	 */
	public static Color[] PREFERRED_COLOR = 
		{ Color.BLACK, Color.RED, Color.GREEN, Color.MAGENTA, Color.YELLOW.darker(), Color.BLUE, Color.GRAY };
	public static final int STAT_HITS = 0;
	public static final int STAT_HITS_SEC = 1;
	public static final int STAT_BYTES_SEC = 2;
	public static final int STAT_CASES_MIN = 3;
	public static final int STAT_ERRORS = 4;
	public static final int STAT_USERS = 5;
	public static final int STAT_SERVER_CPU = 7;
	public static final int STAT_SERVER_MEM = 8;

	private static final String SERVER_STATS_FIELD = "_server_stats";
	private static final String ENGINE_STATS_FIELD = "_engine_stats";
	private static final String LEGACY_MEM_USAGE_FIELD = "_sMemUsage";
	private static final String LEGACY_CPU_USAGE_FIELD = "_sCpuUsage";
	private static final String USERS_FIELD = "_iUsers";
	private static final String ERRORS_FIELD = "_iErrors";
	private static final String CASES_PER_MIN_FIELD = "_iCasesPerMin";
	private static final String BYTES_PER_SEC_FIELD = "_lBytesPerSec";
	private static final String HITS_PER_SEC_FIELD = "_lHitsPerSec";
	private static final String TOTAL_HITS_FIELD = "_lTotalHits";
	private static final String TIME_FIELD = "_lTime";

	/**
	 * These fields define the stream format. The legacy short fields stay listed so both old and
	 * new readers can find them, even though no instance field holds them.
	 */
	private static final ObjectStreamField[] serialPersistentFields =
	{
		new ObjectStreamField(TIME_FIELD, Long.TYPE),
		new ObjectStreamField(TOTAL_HITS_FIELD, Long.TYPE),
		new ObjectStreamField(HITS_PER_SEC_FIELD, Long.TYPE),
		new ObjectStreamField(BYTES_PER_SEC_FIELD, Long.TYPE),
		new ObjectStreamField(CASES_PER_MIN_FIELD, Integer.TYPE),
		new ObjectStreamField(ERRORS_FIELD, Integer.TYPE),
		new ObjectStreamField(USERS_FIELD, Integer.TYPE),
		new ObjectStreamField(LEGACY_CPU_USAGE_FIELD, Short.TYPE),
		new ObjectStreamField(LEGACY_MEM_USAGE_FIELD, Short.TYPE),
		new ObjectStreamField(SERVER_STATS_FIELD, ServerStatistic[].class),
		new ObjectStreamField(ENGINE_STATS_FIELD, EngineStatistic[].class) 
	};

	public static boolean _debug_calc_stats = DebugProperties.getDebugState("ProfileTestStatistic.calc_stats");
}
