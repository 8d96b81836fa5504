/*
 * Holds one sampling interval's timing, size, user and error figures for a transaction and exposes
 * them by numeric index for display. Samples are combined in place: merge folds another sample in
 * with repeat-weighted averages and true minima and maxima, add sums duration and size figures
 * from a sample that has users, and copy overwrites the counters. Integer.MAX_VALUE in a minimum
 * and Integer.MIN_VALUE in a maximum mark no data; the getters report those as 0, and merge avoids
 * averaging across them. The STAT_ constants index getStatistic, getDefScale and the parallel
 * name, unit and colour tables.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Timed;

import java.awt.Color;
import java.io.Serializable;

/**
 * Template for stat system
 */
@Deprecated
public class URLStatistic
    implements Timed, iStatistic, Serializable
{
    /**
     * Values arrive in the fields' declaration order: time, last time, repeats, total repeats,
     * TTFB avg/min/max, TTLB avg/min/max, bytes, users, errors. The error text starts as null.
     */
    public
    URLStatistic(long _lT, long _lLastTime, long _lR, long _lTR, int _iATTFB, int _iMinTTFB,
        int _iMaxTTFB, int _iATTLB, int _iMinTTLB, int _iMaxTTLB,
        long _lB, int _iU, int _iE)
    {
        this._lTime = _lT;
        this._lLastTime = _lLastTime;
        this._lRepeats = _lR;
		this._lTotalRepeats = _lTR;
        this._iAvgTTFB = _iATTFB;
        this._iMinTTFB = _iMinTTFB;
        this._iMaxTTFB = _iMaxTTFB;
        this._iAvgTTLB = _iATTLB;
        this._iMinTTLB = _iMinTTLB;
        this._iMaxTTLB = _iMaxTTLB;
        this._lBytes = _lB;
        this._iUsers = _iU;
        this._iErrors = _iE;
    }

    // URLStatistic is zero if no repeats are present
    @Override
    public boolean
    isZero()
    {
        return _lRepeats == 0;
    }

    /**
     * Copies every counter and both timestamps from the source but not its error text, which stays
     * null here.
     */
    public
    URLStatistic(URLStatistic _statSys)
    {
        _lTime = _statSys._lTime;
        _lLastTime = _statSys._lLastTime;
        _lRepeats = _statSys._lRepeats;
        _lTotalRepeats = _statSys._lTotalRepeats;
        _iAvgTTFB = _statSys._iAvgTTFB;
        _iAvgTTLB = _statSys._iAvgTTLB;
        _iMinTTFB = _statSys._iMinTTFB;
        _iMaxTTFB = _statSys._iMaxTTFB;
        _iMinTTLB = _statSys._iMinTTLB;
        _iMaxTTLB = _statSys._iMaxTTLB;
        _lBytes = _statSys._lBytes;
        _iUsers = _statSys._iUsers;
        _iErrors = _statSys._iErrors;
    }

    @Override
    public String
    toString()
    {
        // Space-separated values in the order time, last time, users, repeats, total repeats,
        // errors, bytes, then TTFB min/avg/max and TTLB min/avg/max; u, r, t, e and b suffixes
        // mark the counters, and a trailing space ends the text.
        String str = "" + _lTime + " ";
        str += _lLastTime + " ";
        str += _iUsers + "u ";
        str += _lRepeats + "r ";
        str += _lTotalRepeats + "t ";
        str += _iErrors + "e ";
        str += _lBytes + "b ";
        str += _iMinTTFB + " ";
        str += _iAvgTTFB + " ";
        str += _iMaxTTFB + " ";
        str += _iMinTTLB + " ";
        str += _iAvgTTLB + " ";
        str += _iMaxTTLB + " ";
        return str;
    }

    /**
     * Only the two timestamps are set; every counter, minimum and maximum starts at 0, not at the
     * MAX_VALUE/MIN_VALUE markers.
     */
    public
    URLStatistic(long lTime, long lLastTime)
    {
        _lTime = lTime;
        _lLastTime = lLastTime;
    }

    public void
    add(URLStatistic newStat)
    {
        // A sample with zero or negative users leaves this object unchanged, including its error
        // text.
        if(newStat._iUsers <= 0)
            return;
        // Average, minimum and maximum TTLB are summed rather than compared; repeats, total
        // repeats and the TTFB figures are not touched.
        _iAvgTTLB += newStat._iAvgTTLB;
        // Marker values are skipped so Integer.MAX_VALUE or MIN_VALUE is never added into the
        // running figure, where it would overflow.
        if(newStat._iMinTTLB != Integer.MAX_VALUE)
            _iMinTTLB += newStat._iMinTTLB;
        if(newStat._iMaxTTLB != Integer.MIN_VALUE)
            _iMaxTTLB += newStat._iMaxTTLB;
        _lBytes += newStat._lBytes;
        _iErrors += newStat._iErrors;
        // Users takes the incoming count rather than a sum; merge sums it instead.
        _iUsers = newStat._iUsers;
        // Concatenate the earlier errors
        if((_strError != null) || (newStat._strError != null))
        {
            if(_strError == null)
                _strError = newStat._strError;
            else if(newStat._strError != null)
            {
                StringBuffer sbMessage = new StringBuffer(_strError);
                sbMessage.append(newStat._strError);
                _strError = sbMessage.toString();
            }
        }
    }

    @Override
    public void
    merge(iStatistic newStatIn)
    {
        // The cast throws ClassCastException if another iStatistic implementation is passed.
        URLStatistic newStat = (URLStatistic)newStatIn;
        // Total repeats and users are summed even when the incoming sample has no repeats; every
        // other counter changes only when it has some.
        _lTotalRepeats += newStat._lTotalRepeats;
        _iUsers += newStat._iUsers;
        if(newStat._lRepeats > 0)
        {
            // If there have been repeats previously, add all stats
            if(_lRepeats > 0)
            {
                // Weighted averages use the repeat counts before merging
                if((_iMinTTFB == Integer.MAX_VALUE) || (_iMaxTTFB == Integer.MIN_VALUE))
                    _iAvgTTFB = newStat._iAvgTTFB;
                else if((newStat._iMinTTFB != Integer.MAX_VALUE) && (newStat._iMaxTTFB != Integer.MIN_VALUE))
                {
                    // Example: current average 100 over 2 repeats and incoming 200 over 3 give
                    // (200*3 + 100*2) / 5 = 160. The int-times-long products are computed in long,
                    // and the quotient truncates.
                    _iAvgTTFB = (int)((newStat._iAvgTTFB * newStat._lRepeats +
                        _iAvgTTFB * _lRepeats) /
                        (newStat._lRepeats + _lRepeats));
                }
                if((_iMinTTLB == Integer.MAX_VALUE) || (_iMaxTTLB == Integer.MIN_VALUE))
                    _iAvgTTLB = newStat._iAvgTTLB;
                else if((newStat._iMinTTLB != Integer.MAX_VALUE) && (newStat._iMaxTTLB != Integer.MIN_VALUE))
                {
                    _iAvgTTLB = (int)((newStat._iAvgTTLB * newStat._lRepeats +
                        _iAvgTTLB * _lRepeats) /
                        (newStat._lRepeats + _lRepeats));
                }
                _lRepeats += newStat._lRepeats;
                // Minima and maxima are plain comparisons, so an incoming marker never replaces a
                // real value, while a real incoming value replaces a marker held here.
                if(newStat._iMinTTFB < _iMinTTFB)
                    _iMinTTFB = newStat._iMinTTFB;
                if(newStat._iMaxTTFB > _iMaxTTFB)
                    _iMaxTTFB = newStat._iMaxTTFB;
                if(newStat._iMinTTLB < _iMinTTLB)
                    _iMinTTLB = newStat._iMinTTLB;
                if(newStat._iMaxTTLB > _iMaxTTLB)
                    _iMaxTTLB = newStat._iMaxTTLB;
                _lBytes += newStat._lBytes;
                _iErrors += newStat._iErrors;
            } else {
                // First data for a new item, copy it all from newStat
                _lRepeats = newStat._lRepeats;
                _iAvgTTFB = newStat._iAvgTTFB;
                _iAvgTTLB = newStat._iAvgTTLB;
                _iMinTTFB = newStat._iMinTTFB;
                _iMaxTTFB = newStat._iMaxTTFB;
                _iMinTTLB = newStat._iMinTTLB;
                _iMaxTTLB = newStat._iMaxTTLB;
                _lBytes = newStat._lBytes;
                _iErrors = newStat._iErrors;
            }
        }
        // Concatenate the earlier errors
        if((_strError != null) || (newStat._strError != null))
        {
            if(_strError == null)
                _strError = newStat._strError;
            else if(newStat._strError != null)
            {
                StringBuffer sbMessage = new StringBuffer(_strError);
                sbMessage.append(newStat._strError);
                _strError = sbMessage.toString();
            }
        }
    }

    /**
     * Overwrites every counter from newStat but keeps this object's timestamps and error text.
     */
    public void
    copy(URLStatistic newStat)
    {
        _lRepeats = newStat._lRepeats;
		_lTotalRepeats = newStat._lTotalRepeats;
        _iAvgTTFB = newStat._iAvgTTFB;
        _iAvgTTLB = newStat._iAvgTTLB;
        _iMinTTFB = newStat._iMinTTFB;
        _iMaxTTFB = newStat._iMaxTTFB;
        _iMinTTLB = newStat._iMinTTLB;
        _iMaxTTLB = newStat._iMaxTTLB;
        _lBytes = newStat._lBytes;
        _iErrors = newStat._iErrors;
        _iUsers = newStat._iUsers;
    }

    @Override
    public long
    getTime()
    {
        return _lTime;
    }

    @Override
    public void
    setTime(long lMsecs)
    {
        _lTime = lMsecs;
    }

    public long
    getLastTime()
    {
        return _lLastTime;
    }

    public void
    setLastTime(long lLastMsecs)
    {
        _lLastTime = lLastMsecs;
    }

    public long
    getRepeats()
    {
        return _lRepeats;
    }

    public long
    getTotalRepeats()
    {
        return _lTotalRepeats;
    }

    public void
    setRepeats(long lRepeats)
    {
        _lRepeats = lRepeats;
    }

    public void
    setTotalRepeats(long lRepeats)
    {
        _lTotalRepeats = lRepeats;
    }

    public long
    getBytesPerSec()
    {
        // Bytes times 1000 over total milliseconds (repeats times average TTLB) gives bytes per
        // second: 5000 bytes over 2 repeats averaging 250 ms gives 5000000 / 500 = 10000. Division
        // is in floating point, so a zero denominator throws nothing: positive bytes give
        // infinity, which rounds to Integer.MAX_VALUE, and zero bytes give NaN, which rounds to 0.
        return Math.round((float)((float)_lBytes * 1000.0 / (float)(_lRepeats * _iAvgTTLB)));
    }

    public long
    getAverageBytes()
    {
        // Zero repeats return 0 instead of dividing; otherwise integer division truncates, so 1001
        // bytes over 2 repeats gives 500.
        if(_lRepeats == 0) return 0;
        return _lBytes / _lRepeats;
    }

    public long
    getBytes()
    {
        return _lBytes;
    }

    public void
    setBytes(long lBytes)
    {
        _lBytes = lBytes;
    }


    public int
    getAverageTTFB()
    {
        return _iAvgTTFB;
    }

    public void
    setAverageTTFB(int iTTFB)
    {
        _iAvgTTFB = iTTFB;
    }

    public int
    getMinTTFB()
    {
        // Reports 0 while the minimum still holds the no-data marker, so callers never see
        // Integer.MAX_VALUE.
        if(_iMinTTFB == Integer.MAX_VALUE)
            return 0;
        else
            return _iMinTTFB;
    }

    public void
    setMinTTFB(int iTTFB)
    {
        _iMinTTFB = iTTFB;
    }

    public int
    getMaxTTFB()
    {
        if(_iMaxTTFB == Integer.MIN_VALUE)
            return 0;
        else
            return _iMaxTTFB;
    }
    public void
    setMaxTTFB(int iTTFB)
    {
        _iMaxTTFB = iTTFB;

    }
    /**
     * TTLB is exposed as the duration; the int average is widened to long.
     */
    public long
    getAverageDuration()
    {
        return _iAvgTTLB;
    }

    // Protect it in case the min/max TTLB is still Int.MAX/MIN (meaning there
    // were no repeats)
    public long
    getMinDuration()
    {
        if(_iMinTTLB == Integer.MAX_VALUE)
            return 0;
        else
            return _iMinTTLB;
    }

    public long
    getMaxDuration()
    {
        if(_iMaxTTLB == Integer.MIN_VALUE)
            return 0;
        else
            return _iMaxTTLB;
    }

    public int
    getNumErrors()
    {
        return _iErrors;
    }

    public void
    setNumErrors(int iErrors)
    {
        _iErrors = iErrors;

    }
    public int
    getUsers()
    {
        return _iUsers;
    }
    public void
    setUsers(int iUsers)
    {
        _iUsers = iUsers;
    }

    @Override
    public String[]
    getNames()
    {
        // Returns the shared static array itself, so a caller's changes are seen by every instance
        // and by getNameList.
        return _arrStrNames;
    }

    /**
     * These lookups take a STAT_ constant; an index outside 0 to 14 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String
    getName(int i)
    {
        return _arrStrNames[i];
    }

    public static String
    getLongName(int i)
    {
        return _STAT_NAME_LONG[i];
    }

    public static String
    getShortName(int i)
    {
        return _STAT_NAME_SHORT[i];
    }

    public static String
    getUnits(int i)
    {
        return _STAT_UNITS[i];
    }

    public static Color
    getDefaultColor(int i)
    {
        return _STAT_DEFAULT_COLOR[i];
    }

    public static int
    getNumberStats()
    {
        // Equals 15, one entry per STAT_ constant from STAT_REPEATS (0) to STAT_TIME_LAST (14).
        return _arrStrNames.length;
    }

    public static String[]
    getNameList()
    {
        return _arrStrNames;
    }

    @Override
    public int
    getNameIndex(String strName)
    {
        return getIndexForName(strName);
    }

    public static int
    getIndexForName(String strName)
    {
        // Matches the exact display name, case-sensitively: "Users" gives 10 (STAT_USERS), while
        // "users" gives -1. A null name throws NullPointerException.
        for(int i = 0; i < _arrStrNames.length; i++)
            if(strName.compareTo(_arrStrNames[i]) == 0)
                return i;
        return -1;
    }

    @Override
    public synchronized String
    getErrors()
    {
        return _strError;
    }

    public synchronized void
    setError(String strError)
    {
        _strError = strError;
    }


    /**
     * Returns a Number for the requested URLStatistic value.  Throws
     * ArrayIndexOutOfBoundsException for an unknown statistic number.
     */
    @Override
    synchronized public Number
    getStatistic(int iStatisticNum)
        throws ArrayIndexOutOfBoundsException
    {
        // Each case boxes the current value; TTFB and duration extremes go through the getters so
        // markers read as 0, and STAT_SPEED repeats the getBytesPerSec formula with its
        // zero-denominator behaviour.
        switch(iStatisticNum)
        {
        case STAT_REPEATS: return new Long(_lRepeats);
        case STAT_TOTAL_REPEATS: return new Long(_lTotalRepeats);
        case STAT_TTFB_AVG: return new Integer(_iAvgTTFB);
        case STAT_TTFB_MIN: return new Integer(getMinTTFB());
        case STAT_TTFB_MAX: return new Integer(getMaxTTFB());
        case STAT_DUR_AVG: return new Long(getAverageDuration());
        case STAT_DUR_MIN: return new Long(getMinDuration());
        case STAT_DUR_MAX: return new Long(getMaxDuration());
        case STAT_SIZE_TOTAL: return new Long(_lBytes);
        case STAT_SPEED: return new Long(Math.round((float)((float)_lBytes * 1000.0 / (float)(_lRepeats * _iAvgTTLB))));
        case STAT_USERS: return new Integer(_iUsers);
        case STAT_ERRORS: return new Integer(_iErrors);
        case STAT_TIME: return new Long(_lTime);
        case STAT_SIZE_AVG: return new Long(getAverageBytes());
        case STAT_TIME_LAST: return new Long(_lLastTime);
        default: throw new ArrayIndexOutOfBoundsException("URLStatisic stat " + iStatisticNum + " not found.");
        }
    }

    @Override
    public float
    getDefaultScale(int iStatisticNum)
    {
        return getDefScale(iStatisticNum);
    }

    public static float
    getDefScale(int iStatisticNum)
    {
        // Scales turn stored values into the units in _STAT_UNITS: millisecond durations times
        // 0.001 give seconds, so 2500 ms shows as 2.5, and byte figures times 0.001 give kBytes.
        // TTFB stays at 1.0 because its unit is msec.
        switch(iStatisticNum)
        {
        case STAT_REPEATS: return 1.0f;
        case STAT_TOTAL_REPEATS: return 1.0f;
        case STAT_TTFB_AVG: return 1.0f;
        case STAT_TTFB_MIN: return 1.0f;
        case STAT_TTFB_MAX: return 1.0f;
        case STAT_DUR_AVG: return 0.001f;
        case STAT_DUR_MIN: return 0.001f;
        case STAT_DUR_MAX: return 0.001f;
        case STAT_SIZE_TOTAL: return 0.001f;
        case STAT_SPEED: return 0.001f;
        case STAT_USERS: return 1.0f;
        case STAT_ERRORS: return 1.0f;
        case STAT_TIME: return 1.0f;
        case STAT_SIZE_AVG: return 0.001f;
        case STAT_TIME_LAST: return 1.0f;
        default: throw new ArrayIndexOutOfBoundsException("URLStatisic stat " + iStatisticNum + " not found.");
        }
    }

    private long _lTime;            // Time of sample start
    private long _lLastTime;        // Time of last transaction in sampler
    private long _lRepeats;         // Number of times transaction fired in sampler
    private long _lTotalRepeats;    // Cumulative count of times transaction has fired
    private int _iAvgTTFB;          // Time to first byte
    /**
     * Min fields use Integer.MAX_VALUE and max fields Integer.MIN_VALUE as no-data markers, which
     * the getters read as 0.
     */
    private int _iMinTTFB;
    private int _iMaxTTFB;
    private int _iAvgTTLB;          // Time to last byte
    private int _iMinTTLB;
    private int _iMaxTTLB;
    private long _lBytes;
    private int _iBytesPerSec;      // Not used
    private int _iUsers;
    private int _iErrors;
    private String _strError;

    /**
     * The tables below are parallel: entry i in each describes the STAT_ constant with value i. A
     * new statistic therefore needs a constant, a case in getStatistic and getDefScale, and an
     * entry in every table.
     */
    public static String[] _arrStrNames =
    {
        "Repeats",
        "TotalRepeats",
        "Average TTFB (ms)",
        "Min TTFB (ms)",
        "Max TTFB (ms)",
        "Average Duration (ms)",
        "Min Duration (ms)",
        "Max Duration (ms)",
        "Total Bytes",
        "Average Bytes/s",
        "Users",
        "Errors",
        "Time",
        "Average Bytes",
        "Sample start time"
    };

    private static String[] _STAT_NAME_LONG =
    {
        "Repeats",
        "Total Repeats",
        "Average TTFB",
        "Minimum TTFB",
        "Maximum TTFB",
        "Average Duration",
        "Minimum Duration",
        "Maximum Duration",
        "Total Size",
        "Average Speed",
        "Users",
        "Errors",
        "Time",
        "Average Size",
        "Sample start time"
    };

    private static String[] _STAT_NAME_SHORT =
    {
        "Repeats",
        "Tot Rep.",
        "Avg TTFB",
        "Min TTFB",
        "Max TTFB",
        "Ave Dur",
        "Min Dur",
        "Max Dur",
        "Tot Size",
        "Avg Speed",
        "Users",
        "Errors",
        "Time",
        "Avg Size",
        "Samp st"
    };

    /**
     * Null marks unitless counts.
     */
    private static String[] _STAT_UNITS =
    {
        null,
        null,
        "msec",
        "msec",
        "msec",
        "seconds",
        "seconds",
        "seconds",
        "kBytes",
        "kBytes/sec",
        null,
        null,
        "HH:MM:SS",
        "kBytes",
        "HH:MM:SS"
    };

    private static Color[] _STAT_DEFAULT_COLOR =
    {
        Color.black,
        Color.black,
        Color.black,
        Color.black,
        Color.black,
        Color.orange.darker(),
        Color.magenta,
        Color.red,
        Color.black,
        Color.green.darker(),
        Color.blue,
        Color.yellow.darker(),
        Color.black,
        Color.cyan.darker(),
        Color.black
    };

    /**
     * Number of repeats for this URL in the sample interval
     */
    public static final int STAT_REPEATS = 0;
    /**
     * Each constant is the previous one plus one, so the indices run 0 to 14 without gaps and
     * match the table positions.
     */
    public static final int STAT_TOTAL_REPEATS = STAT_REPEATS + 1;
    public static final int STAT_TTFB_AVG = STAT_TOTAL_REPEATS + 1;
    public static final int STAT_TTFB_MIN = STAT_TTFB_AVG + 1;
    public static final int STAT_TTFB_MAX = STAT_TTFB_MIN + 1;
    public static final int STAT_DUR_AVG = STAT_TTFB_MAX + 1;
    public static final int STAT_DUR_MIN = STAT_DUR_AVG + 1;
    public static final int STAT_DUR_MAX = STAT_DUR_MIN + 1;
    public static final int STAT_SIZE_TOTAL = STAT_DUR_MAX + 1;
    public static final int STAT_SPEED = STAT_SIZE_TOTAL + 1;
    public static final int STAT_USERS = STAT_SPEED + 1;
    public static final int STAT_ERRORS = STAT_USERS + 1;
    public static final int STAT_TIME = STAT_ERRORS + 1;
    public static final int STAT_SIZE_AVG = STAT_TIME + 1;
    public static final int STAT_TIME_LAST = STAT_SIZE_AVG + 1;
    static final long serialVersionUID = 3811749599275288006L;
}
