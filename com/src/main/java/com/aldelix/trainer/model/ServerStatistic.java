/*
 * Holds one server's CPU and memory utilization as percentage bytes, where NO_DATA (-1) marks a
 * missing sample, together with a sample timestamp. The iStatistic methods expose these by index
 * (STAT_CPU 0, STAT_MEM 1, STAT_TIME 2), and NAMES is built in that same order so a name's
 * position doubles as its statistic index. merge fills gaps from another sample of the same
 * server, and getOmittedStatistic answers for a server that has no statistic object at all.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

@Deprecated
public class ServerStatistic implements iStatistic, Serializable
{
	public ServerStatistic()
	{
		super();
	}

	public ServerStatistic(byte cpu, byte mem)
	{
		super();
		setPercentCpuUtilization(cpu);
		setPercentMemoryUtilization(mem);
	}

	// ---------- iStatistic interface implementation
	// ---------------------------------------------------------------
	public String[] getNames()
	{
		return NAMES.toArray(new String[NAMES.size()]);
	}

	public int getNameIndex(String name)
	{
		return NAMES.indexOf(name);
	}

	// For use in generating ProfileTestStatistic statistics.
	static Number getOmittedStatistic(ProfileTestStatistic pts, int index)
	{
		// Only indexes 0 to 2 are accepted, the same range getStatistic accepts, so both calls
		// fail alike on a bad index.
		if (0 <= index && index <= 2)
		{
			/*
			 * We make an exception for STAT_TIME because it is an essential piece
			 * of information for representing any meaningful server-side statistic.
			 */
			Number omitted;
			if (index == STAT_TIME)
			{
				omitted = pts.getTime();
			}
			else
			{
				// The cast makes this a Byte of NO_DATA, the same boxed type getStatistic returns
				// for CPU and memory.
				omitted = (byte) -1;
			}
			return omitted;
		}
		throw new IndexOutOfBoundsException(Integer.toString(index));
	}

	public Number getStatistic(int index)
	{
		switch (index)
		{
			case STAT_CPU :
				return new Byte(_cpu_utilization);
			case STAT_MEM :
				return new Byte(_mem_utilization);
			case STAT_TIME :
				return new Long(_timestamp);
			default :
				throw new IndexOutOfBoundsException(Integer.toString(index));
		}
	}

	public float getDefaultScale(int index)
	{
		return 1f;
	}

	/*
	 * This implementation of merge allows us to aggregate multiple
	 * statistics about the same server together.  Values missing from
	 * this statistic (NO_DATA) are taken from the merged statistic.
	 */
	public void merge(iStatistic merging_stat)
	{
		final ServerStatistic additional_stat = (ServerStatistic) merging_stat;
		// OR-ing two bytes is negative when either is -1, so this logs only when both sides have a
		// CPU sample; for example 40 | -1 gives -1 and nothing is logged.
		if ((additional_stat._cpu_utilization | _cpu_utilization) >= 0)
		{
			Debug.log.out("ServerStatistic.merge()- merging two server statistics with cpu samples");
		}
		// An existing value is kept rather than averaged; only a missing one is taken from the
		// other statistic, which may itself be NO_DATA.
		if (_cpu_utilization == NO_DATA)
		{
			_cpu_utilization = additional_stat._cpu_utilization;
		}

		if ((additional_stat._mem_utilization | _mem_utilization) >= 0)
		{
			Debug.log.out("ServerStatistic.merge()- merging two server statistics with memory samples");
		}
		if (_mem_utilization == NO_DATA)
		{
			_mem_utilization = additional_stat._mem_utilization;
		}

	}

	public String getErrors()
	{
		return null;
	}

	public boolean isZero()
	{
		// AND-ing the two bytes is negative only when both are negative, so -1 & -1 reports zero,
		// while 40 & -1 gives 40 and does not.
		return ((0x00 | _cpu_utilization & _mem_utilization) < 0x0);
	}

	// ================================================================

	/**
	 * Returns the encoded sample time.
	 */
	public long getTime()
	{
		return _timestamp;
	}

	public void setTime(long timestamp)
	{
		_timestamp = timestamp;
	}

	public int getPercentCpuUtilization()
	{
		return _cpu_utilization;
	}

	public void setPercentCpuUtilization(byte value)
	{
		_cpu_utilization = value;
	}

	public int getPercentMemoryUtilization()
	{
		return _mem_utilization;
	}

	public void setPercentMemoryUtilization(byte value)
	{
		_mem_utilization = value;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(100);
		ListIterator<String> iter = NAMES.listIterator();
		while (iter.hasNext())
		{
			sb.append(iter.next()).append('=');
			// After next(), previousIndex() is the position of the name just appended, which
			// matches the STAT_ constant for that value.
			sb.append(getStatistic(iter.previousIndex()));
			if (iter.hasNext())
			{
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	/*
	 * Data members
	 */

	public static final byte NO_DATA = -1;

	private byte _cpu_utilization = NO_DATA;
	private byte _mem_utilization = NO_DATA;
	/**
	 * Defaults to the creation time; callers that rebuild a sample from older data replace it
	 * through setTime.
	 */
	private long _timestamp = System.currentTimeMillis();

	public static final List<String> NAMES;

	private static final long serialVersionUID = 1778855766813910604L;

	static
	{
		String[] names =
		{
			"cpu",
			"memory",
			"time" };
		// Each key such as "ServerStatistics.cpu" is replaced in place by its localized text, so
		// getNameIndex expects the translated name.
		for (int n = names.length - 1; n >= 0; --n)
		{
			names[n] = TextFactory.getText("ServerStatistics." + names[n]).intern();
		}
		NAMES = Collections.unmodifiableList(Arrays.asList(names));
	}

	public static final int STAT_CPU = 0;
	public static final int STAT_MEM = 1;
	public static final int STAT_TIME = 2;

}
