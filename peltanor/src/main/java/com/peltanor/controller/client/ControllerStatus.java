/*
 * Value object of the controller's state with a progress label, a percentage and an optional
 * report URL. Its setters change it in place, and equals compares all four values, which
 * ControllerStatusContainer uses to decide whether a status counts as a change.
 */
package com.peltanor.controller.client;

/**
 * The state of the headless controller with the progress of that state, sent as JSON to the
 * clients of the controller service.
 */
public class ControllerStatus
{
	public ControllerStatus(ControllerState state)
	{
		// Defaults to an empty label and 0 percent.
		this(state, "", 0);
	}

	public ControllerStatus(ControllerState state, String progress_label)
	{
		this(state, progress_label, 0);
	}

	public ControllerStatus(ControllerState state, String progress_label, int progress_percent)
	{
		_state = state;
		_test_progress_label = progress_label;
		_test_progress_percent = progress_percent;
	}

	public ControllerState getState()
	{
		return _state;
	}

	public String getTestProgressLabel()
	{
		return _test_progress_label;
	}

	public void setTestProgressLabel(String label)
	{
		_test_progress_label = label;
	}

	public int getTestProgressPercent()
	{
		return _test_progress_percent;
	}

	public void setTestProgressPercent(int percent)
	{
		_test_progress_percent = percent;
	}

	public String getReportUrl()
	{
		return _report_url;
	}

	public void setReportUrl(String url)
	{
		_report_url = url;
	}

	@Override
	public boolean equals(Object rhs_generic)
	{
		if (!(rhs_generic instanceof ControllerStatus))
		{
			return false;
		}
		ControllerStatus rhs = (ControllerStatus) rhs_generic;
		// The report URL takes part in equality, so a status that differs only in its URL still
		// counts as a change.
		return _state == rhs._state
			&& _test_progress_percent == rhs._test_progress_percent
			&& equal(_test_progress_label, rhs._test_progress_label)
			&& equal(_report_url, rhs._report_url);
	}

	@Override
	public int hashCode()
	{
		// XOR of the state hash, the percentage and the label hash; the report URL is left out,
		// which keeps equal objects hashing alike.
		return (_state == null ? 0 : _state.hashCode()) ^ _test_progress_percent ^ (_test_progress_label == null ? 0 : _test_progress_label.hashCode());
	}

	@Override
	public String toString()
	{
		// For example "RUNNING_TEST Loading (40%)"; the report URL is not shown.
		return _state + " " + _test_progress_label + " (" + _test_progress_percent + "%)";
	}

	/**
	 * Null-safe comparison: two nulls are equal and null equals nothing else.
	 */
	private static boolean equal(Object lhs, Object rhs)
	{
		return lhs == null ? rhs == null : lhs.equals(rhs);
	}

	private ControllerState _state;
	private String _test_progress_label;
	private int _test_progress_percent;
	private String _report_url = null;
}
