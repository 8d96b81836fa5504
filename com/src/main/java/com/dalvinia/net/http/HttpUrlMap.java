/*
 * Records where each part of a URL lies within text held elsewhere, as start offsets and lengths,
 * with -1 meaning absent. A parser sets the single parts through the set methods and appends path
 * segments and query parameters one at a time. The add methods keep parallel arrays that grow in
 * steps of five. A -1 in a start array marks an unused slot, so counts come from scanning for the
 * first -1, and init resets the map while keeping the arrays' capacity.
 */
package com.dalvinia.net.http;

/**
 * Records the start offsets and lengths of the parts of a URL (scheme, host, port, path, path
 * segments, query and query parameters).  A value of -1 indicates the part is not present.
 */
public class HttpUrlMap
{
	protected int _scheme_start;
	protected int _scheme_len;

	int _host_start;

	int _host_len;

	int _port_start;

	int _port_len;

	int _path_start;

	int _path_len;

	/**
	 * Parallel with _path_seg_len and filled from index 0 with no gaps; the first -1 ends the used
	 * entries.
	 */
	int[] _path_seg_start;

	int[] _path_seg_len;

	int _query_start;

	int _query_len;

	int[] _query_param_start;

	int[] _query_param_len;

	/**
	 * Length of the name before the equals sign, or -1 when the parameter was added without one.
	 */
	int[] _query_param_name_len;

	int[] _query_param_value_start;


	public HttpUrlMap()
	{
		init();
	}


	public void init()
	{
		_scheme_start = -1;
		_scheme_len = -1;

		_host_start = -1;
		_host_len = -1;

		_port_start = -1;
		_port_len = -1;

		_path_start = -1;
		_path_len = -1;

		_query_start = -1;
		_query_len = -1;

		// Setting the start arrays to -1 makes both counts read zero while keeping the arrays'
		// capacity.
		initStartArray(_path_seg_start);
		initStartArray(_query_param_start);
		initStartArray(_query_param_value_start);
		initStartArray(_query_param_name_len);
		initStartArray(_query_param_len);
	}


	public void setScheme(int start, int len)
	{
		_scheme_start = start;
		_scheme_len = len;
	}

	public void setHost(int start, int len)
	{
		_host_start = start;
		_host_len = len;
	}

	public void setPort(int start, int len)
	{
		_port_start = start;
		_port_len = len;
	}

	public void setPath(int start, int len)
	{
		_path_start = start;
		_path_len = len;
	}

	public void setQuery(int start, int len)
	{
		_query_start = start;
		_query_len = len;
	}


	public int getNumberPathSegments()
	{
		if (_path_seg_start == null) return 0;
		for (int ai = 0; ai < _path_seg_start.length; ai++)
		{
			// Entries are filled contiguously, so the index of the first -1 equals the count; a
			// full array returns its length.
			if (_path_seg_start[ai] == -1) return ai;
		}
		return _path_seg_start.length;
	}


	public void addPathSegment(int start, int len)
	{
		// Guarantees a -1 slot remains, so the scan below stops inside the array; start must be
		// non-negative or the slot would still read as free.
		ensurePathSegmentSpace();
		int index = 0;
		while (_path_seg_start[index] > -1) index++;
		_path_seg_start[index] = start;
		_path_seg_len[index] = len;
	}


	private void ensurePathSegmentSpace()
	{
		// Grows when no array exists yet or the last slot is taken, e.g. five segments in a
		// five-slot array lead to ten slots.
		if (_path_seg_start == null || _path_seg_start[_path_seg_start.length - 1] != -1)
		{

			int oldlen = 0;
			if (_path_seg_start != null) oldlen = _path_seg_start.length;
			int newlen = oldlen + 5;
			int[] new_start = new int[newlen];
			int[] new_len = new int[newlen];
			// Only the start array is filled with -1, since whether a slot is empty is judged from
			// it alone.
			initStartArray(new_start);

			for (int ai = 0; ai < oldlen; ai++)
			{
				new_start[ai] = _path_seg_start[ai];
				new_len[ai] = _path_seg_len[ai];
			}

			_path_seg_start = new_start;
			_path_seg_len = new_len;
		}
	}


	public int getNumberQueryParameters()
	{
		if (_query_param_start == null) return 0;
		for (int ai = 0; ai < _query_param_start.length; ai++)
		{
			if (_query_param_start[ai] == -1) return ai;
		}
		return _query_param_start.length;
	}


	public void addQueryParameter(int start, int len)
	{
		addQueryParameter(start, len, -1);
	}


	public void addQueryParameter(int start, int len, int equalssign)
	{
		ensureQueryParameterSpace();
		int index = 0;
		while (_query_param_start[index] > -1) index++;
		_query_param_start[index] = start;
		_query_param_len[index] = len;

		if (equalssign == -1)
		{
			_query_param_name_len[index] = -1;
			_query_param_value_start[index] = -1;
		}
		else
		{
			// For a parameter "a=1" starting at 10 with the sign at 11, the name length is 1 and
			// the value starts at 12.
			_query_param_name_len[index] = equalssign - start;
			_query_param_value_start[index] = equalssign + 1;
		}
	}


	private void ensureQueryParameterSpace()
	{
		if (_query_param_start == null || _query_param_start[_query_param_start.length - 1] != -1)
		{

			int oldlen = 0;
			if (_query_param_start != null) oldlen = _query_param_start.length;
			int newlen = oldlen + 5;
			int[] new_start = new int[newlen];
			int[] new_value_start = new int[newlen];
			int[] new_len = new int[newlen];
			int[] new_name_len = new int[newlen];
			initStartArray(new_start);

			for (int ai = 0; ai < oldlen; ai++)
			{
				new_start[ai] = _query_param_start[ai];
				new_len[ai] = _query_param_len[ai];

				new_value_start[ai] = _query_param_value_start[ai];
				new_name_len[ai] = _query_param_name_len[ai];
			}

			_query_param_start = new_start;
			_query_param_len = new_len;

			_query_param_name_len = new_name_len;
			_query_param_value_start = new_value_start;
		}
	}


	private void initStartArray(int[] start)
	{
		if (start == null) return;
		for (int ai = 0; ai < start.length; ai++)
		{
			start[ai] = -1;
		}
	}


	public int getHostStart()
	{
		return _host_start;
	}


	public int getHostPortEnd()
	{
		// Without a port the span ends after the host, e.g. a host at 7 of length 11 ends at 18;
		// otherwise it ends after the port.
		if (_port_start < 0)
		{
			return _host_start + _host_len;
		}
		else
		{
			return _port_start + _port_len;
		}
	}


	public boolean isQueryParameterNameValuePair(int ai)
	{
		// True only for parameters added with an equals sign position; the index must be within
		// the array's slots.
		return _query_param_name_len[ai] >= 0;
	}

}
