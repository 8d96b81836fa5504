package com.dalvinia.util;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * An immutable length of time: a whole number of some unit.  The value is kept in the unit it was
 * given in (30 minutes stays 30 minutes), so it can be shown and edited in that unit.
 */
public final class Duration
	implements Serializable, Comparable<Duration>
{
	/**
	 * The units a duration can be expressed in, smallest first.
	 */
	public enum Unit
	{
		MILLISECONDS(TimeUnit.MILLISECONDS, "ms"),
		SECONDS(TimeUnit.SECONDS, "s"),
		MINUTES(TimeUnit.MINUTES, "min"),
		HOURS(TimeUnit.HOURS, "h");
		
		Unit(TimeUnit unit, String abbreviation)
		{
			time_unit = unit;
			_abbreviation = abbreviation;
		}
		
		/**
		 * The length of one of this unit in milliseconds, e.g. 60000 for MINUTES.
		 */
		public long getMilliSeconds()
		{
			return time_unit.toMillis(1);
		}
		
		/**
		 * The unit symbol, e.g. "s" for seconds.
		 */
		public String abbreviatedString()
		{
			return _abbreviation;
		}
		
		public final TimeUnit time_unit;
		private final String _abbreviation;
	}
	
	public Duration(long value, Unit units)
	{
		if (units == null)
			throw new NullPointerException("units");
		this.value = value;
		this.units = units;
	}
	
	public Duration(Duration other)
	{
		this(other.value, other.units);
	}
	
	/**
	 * The length in milliseconds; lengths too large for a long are capped at Long.MAX_VALUE (or
	 * Long.MIN_VALUE when negative).
	 */
	public long toMilliSeconds()
	{
		return units.time_unit.toMillis(value);
	}
	
	/**
	 * The length in the given unit, truncated, and capped like toMilliSeconds.
	 */
	public long getValue(TimeUnit unit)
	{
		return unit.convert(value, units.time_unit);
	}
	
	/**
	 * The length in the given unit, truncated, and capped like toMilliSeconds.
	 */
	public long getValue(Unit unit)
	{
		return getValue(unit.time_unit);
	}
	
	/**
	 * A duration factor times as long as this one, rounded to the millisecond and expressed in the
	 * largest unit that holds it exactly.
	 */
	public Duration scale(double factor)
	{
		// Math.round caps an out-of-range product at Long.MIN_VALUE or Long.MAX_VALUE.
		return millisecondsToDuration(Math.round(toMilliSeconds() * factor));
	}
	
	/**
	 * The given number of milliseconds, expressed in the largest unit that holds it exactly, e.g.
	 * 90000 gives 90 seconds and 3600000 gives 1 hour.
	 */
	public static Duration millisecondsToDuration(long milliseconds)
	{
		return scaleToDuration(milliseconds, Unit.MILLISECONDS);
	}
	
	/**
	 * The given value and unit, re-expressed in the largest unit that holds it exactly, e.g. 120
	 * minutes gives 2 hours while 90 minutes stays 90 minutes.
	 */
	public static Duration scaleToDuration(long value, Unit units)
	{
		Unit[] all_units = Unit.values();
		
		// Tries the largest unit first, down to the unit just above the given one; the first exact
		// divisor wins.
		for (int i = all_units.length - 1; i > units.ordinal(); i--)
		{
			// For example, HOURS over SECONDS gives 3600000 / 1000 = 3600.
			long factor = all_units[i].getMilliSeconds() / units.getMilliSeconds();
			// A zero value divides evenly by every factor and so becomes 0 hours. Negative
			// multiples also match, so -120 minutes gives -2 hours.
			if (value % factor == 0)
				return new Duration(value / factor, all_units[i]);
		}
		return new Duration(value, units);
	}
	
	/**
	 * The shorter of the two; a when they are equally long.
	 */
	public static Duration min(Duration a, Duration b)
	{
		// On a tie this returns a, because only a strictly shorter b is chosen.
		return b.compareTo(a) < 0 ? b : a;
	}
	
	/**
	 * Reads a duration typed by a user: a whole number followed by an optional unit, "ms", "s",
	 * "m"/"min" or "h" (case and spaces between are ignored), e.g. "500ms", "10 s", "5m".  A number
	 * without a unit is read as seconds.
	 * @throws NumberFormatException if the text is not of that form
	 */
	public static Duration parseUserSuppliedDuration(String text)
	{
		String trimmed = text.trim().toLowerCase();
		int end_of_number = 0;
		
		// Stops at the first non-digit, so a leading minus sign is rejected and negative durations
		// cannot be typed.
		while (end_of_number < trimmed.length() && Character.isDigit(trimmed.charAt(end_of_number)))
			end_of_number++;
		
		if (end_of_number == 0)
			throw new NumberFormatException("not a duration: " + text);
		
		// parseLong throws NumberFormatException when the digits overflow a long.
		long value = Long.parseLong(trimmed.substring(0, end_of_number));
		String unit_text = trimmed.substring(end_of_number).trim();
		Unit unit;
		
		// "sec" is accepted as well.
		if (unit_text.length() == 0 || unit_text.equals("s") || unit_text.equals("sec"))
			unit = Unit.SECONDS;
		else if (unit_text.equals("ms"))
			unit = Unit.MILLISECONDS;
		else if (unit_text.equals("m") || unit_text.equals("min"))
			unit = Unit.MINUTES;
		else if (unit_text.equals("h"))
			unit = Unit.HOURS;
		else
			throw new NumberFormatException("unknown unit in duration: " + text);
		
		return new Duration(value, unit);
	}
	
	@Override
	public int compareTo(Duration other)
	{
		// Compared in the smaller of the two units, so no precision is lost.
		TimeUnit unit = units.compareTo(other.units) <= 0 ? units.time_unit : other.units.time_unit;
		return Long.compare(getValue(unit), other.getValue(unit));
	}
	
	/**
	 * Durations of the same length are equal, whatever their units (60 seconds equals 1 minute).
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		if (!(o instanceof Duration))
			return false;
		return compareTo((Duration) o) == 0;
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the length in milliseconds, so equal durations in different units, such as 60 s
		// and 1 min, hash alike.
		return Long.hashCode(toMilliSeconds());
	}
	
	/**
	 * The value and unit symbol, e.g. "30 min".
	 */
	@Override
	public String toString()
	{
		// Shows the unit as given, so 60 s and 1 min print differently even though they are equal.
		return value + " " + units.abbreviatedString();
	}
	
	public final long value;
	public final Unit units;
	
	/** A zero length, for "now". */
	public static final Duration NO_DELAY = new Duration(0, Unit.MILLISECONDS);
	
	/** The longest test run: 9999 hours. */
	public static final Duration HOURS_9999 = new Duration(9999, Unit.HOURS);
	
	private static final long serialVersionUID = 1L;
}
