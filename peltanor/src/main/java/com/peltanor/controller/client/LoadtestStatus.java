/*
 * Value object of five progress texts of the running load test. The copy constructor takes over
 * all five, and equals and hashCode compare them null-safely, so two statuses with the same texts
 * count as equal.
 */
package com.peltanor.controller.client;

/**
 * The progress texts of the running load test (elapsed and expected time, the steps of the test
 * plan), sent as JSON to the clients of the controller service.
 */
public class LoadtestStatus
{
	public LoadtestStatus()
	{
	}

	/**
	 * Copies the five string references; strings are immutable, so later setter calls on either
	 * object do not affect the other.
	 */
	public LoadtestStatus(LoadtestStatus rhs)
	{
		_time_elapsed_text = rhs._time_elapsed_text;
		_time_duration_text = rhs._time_duration_text;
		_time_to_next_step_text = rhs._time_to_next_step_text;
		_current_step_name = rhs._current_step_name;
		_next_step_name = rhs._next_step_name;
	}

	public String getTimeElapsedText()
	{
		return _time_elapsed_text;
	}

	public void setTimeElapsedText(String text)
	{
		_time_elapsed_text = text;
	}

	public String getTimeDurationText()
	{
		return _time_duration_text;
	}

	public void setTimeDurationText(String text)
	{
		_time_duration_text = text;
	}

	public String getTimeToNextStepText()
	{
		return _time_to_next_step_text;
	}

	public void setTimeToNextStepText(String text)
	{
		_time_to_next_step_text = text;
	}

	public String getCurrentStepName()
	{
		return _current_step_name;
	}

	public void setCurrentStepName(String name)
	{
		_current_step_name = name;
	}

	public String getNextStepName()
	{
		return _next_step_name;
	}

	public void setNextStepName(String name)
	{
		_next_step_name = name;
	}

	@Override
	public boolean equals(Object rhs_generic)
	{
		if (!(rhs_generic instanceof LoadtestStatus))
		{
			return false;
		}
		LoadtestStatus rhs = (LoadtestStatus) rhs_generic;
		// All five texts must match; null equals only null.
		return equal(_time_elapsed_text, rhs._time_elapsed_text)
			&& equal(_time_duration_text, rhs._time_duration_text)
			&& equal(_time_to_next_step_text, rhs._time_to_next_step_text)
			&& equal(_current_step_name, rhs._current_step_name)
			&& equal(_next_step_name, rhs._next_step_name);
	}

	@Override
	public int hashCode()
	{
		// XOR of the five field hashes with null counted as 0, consistent with equals because
		// equal fields give equal hashes.
		return hash(_time_elapsed_text) ^ hash(_time_duration_text) ^ hash(_time_to_next_step_text) ^ hash(_current_step_name) ^ hash(_next_step_name);
	}

	private static boolean equal(Object lhs, Object rhs)
	{
		return lhs == null ? rhs == null : lhs.equals(rhs);
	}

	/**
	 * Null counts as 0 so a field set to null does not throw.
	 */
	private static int hash(Object o)
	{
		return o == null ? 0 : o.hashCode();
	}

	/**
	 * All texts start empty rather than null; only a setter can store null.
	 */
	private String _time_elapsed_text = "";
	private String _time_duration_text = "";
	private String _time_to_next_step_text = "";
	private String _current_step_name = "";
	private String _next_step_name = "";
}
