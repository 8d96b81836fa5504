/*
 * Reports a filter that is invalid or that clashes with another filter. The exception carries the
 * offending filter and, optionally, the conflicting one. fail builds it from two filter targets
 * and picks the message text by whether a conflict was given.
 */
package com.dalvinia.net.http.filter;

import com.aldelix.util.TextFactory;

/**
 * Invalid Filter Configuration exception occurs when a filter is invalid or
 * conflicts with another filter.
 *
 */
public class InvalidFilterConfiguration extends Exception
	{
	public InvalidFilterConfiguration (String msg)
		{
		this (msg, null, null);
		}

	public InvalidFilterConfiguration (String msg, HttpFilter invalid)
		{
		this (msg, invalid, null);
		}

	public InvalidFilterConfiguration (String msg, HttpFilter invalid, HttpFilter conflicted)
		{
		super (msg);
		_offendingFilter = invalid;
		_conflictedFilter = conflicted;
		}

	public HttpFilter getOffendingFilter()
		{
		return _offendingFilter;
		}

	public HttpFilter getConflictedFilter()
		{
		return _conflictedFilter;
		}

	/**
	 * Always throws. With a non-null conflicted target, for example two targets that overlap, the
	 * conflict message names both filters. Otherwise the invalid message names only the offending
	 * filter, which is null when the invalid target is null.
	 */
	static void fail (FilterTarget invalid, FilterTarget conflicted)
			throws InvalidFilterConfiguration
		{
		HttpFilter offendingFilter = null;
		if (invalid != null)
			offendingFilter = invalid._filter;
		if (conflicted != null)
			throw new InvalidFilterConfiguration (
				TextFactory.getText ("InvalidFilterConfiguration.filter_conflict"),
				offendingFilter, conflicted._filter);
		else
			throw new InvalidFilterConfiguration (
				TextFactory.getText ("InvalidFilterConfiguration.filter_invalid"),
				offendingFilter);
		}

	private final HttpFilter _offendingFilter;

	private final HttpFilter _conflictedFilter;

	private static final long serialVersionUID = 6015717318269770260L;
	}
