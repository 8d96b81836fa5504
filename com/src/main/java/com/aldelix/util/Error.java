package com.aldelix.util;

import java.io.Serializable;

/**
 * An error met while recording, replaying or running a test: when it happened, a description for
 * users (short, and optionally long) and the exception that caused it, if any. Subclasses add
 * what they know about where it happened.
 */
public class Error implements Serializable
{
	/**
	 * An error that happens now.
	 */
	public Error(String description)
	{
		// This stores a time stamp. Errors timed by elapsed test time use the other constructor.
		this(System.currentTimeMillis(), description);
	}

	/**
	 * @param time when the error happened (a time stamp or the time elapsed in the test, in ms)
	 * @param description the short description for users
	 */
	public Error(long time, String description)
	{
		_time = time;
		_description = description;
	}

	public long getTime()
	{
		return _time;
	}

	public void setTime(long time)
	{
		_time = time;
	}

	/**
	 * @return the short description; without one, that of the exception.
	 */
	public String getDescription()
	{
		// A given description wins over the exception; with neither, the result is an empty
		// string, never null.
		if (_description != null)
			return _description;
		if (_exception != null)
			return _exception.toString();
		return "";
	}

	public void setDescription(String description)
	{
		_description = description;
	}

	/**
	 * @return true if a description was given rather than taken from the exception.
	 */
	public boolean hasExplicitDescription()
	{
		return _description != null;
	}

	/**
	 * @return the long description; without one, the short description.
	 */
	public String getLongDescription()
	{
		if (_long_description != null)
			return _long_description;
		return getDescription();
	}

	public void setLongDescription(String long_description)
	{
		_long_description = long_description;
	}

	/**
	 * @return the exception that caused the error, or null.
	 */
	public Throwable getException()
	{
		return _exception;
	}

	public void setException(Throwable exception)
	{
		_exception = exception;
	}

	/**
	 * @return true if the error is only a warning: it is recorded, but does not fail the page or
	 * test case.
	 */
	public boolean isWarningOnly()
	{
		return _warning_only;
	}

	public void setWarningOnly(boolean warning_only)
	{
		_warning_only = warning_only;
	}

	/**
	 * @return the long description.
	 */
	@Override
	public String toString()
	{
		return getLongDescription();
	}

	/**
	 * Errors of the same class are equal when they happened at the same time with the same
	 * descriptions.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		// Classes must match exactly, so a subclass never equals a plain Error with the same
		// fields, and equals stays symmetric.
		if (o == null || o.getClass() != getClass())
			return false;
		Error that = (Error) o;
		// The exception is not compared, so two errors that differ only in their cause are equal.
		return _time == that._time
			&& _warning_only == that._warning_only
			&& equal(_description, that._description)
			&& equal(_long_description, that._long_description);
	}

	@Override
	public int hashCode()
	{
		// This uses only fields that equals compares, so equal errors hash alike. The long time is
		// folded to an int the way Long.hashCode does.
		return (int) (_time ^ (_time >>> 32)) ^ (_description == null ? 0 : _description.hashCode());
	}

	private static boolean equal(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	private long _time;
	private String _description;
	private String _long_description = null;
	private boolean _warning_only = false;
	/**
	 * This field is protected, so subclasses can set the cause directly.
	 */
	protected Throwable _exception = null;

	private static final long serialVersionUID = 1L;
}
