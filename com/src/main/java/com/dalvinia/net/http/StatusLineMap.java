package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.StatusLineParser;

/**
 * Byte offsets and lengths of the three status-line parts (version, status code, reason),
 * filled by StatusLineParser.
 */
public class StatusLineMap
{
	/**
	 * Delegates to StatusLineParser, which fills this map from the line's current bytes.
	 */
	public void map(StatusLine sl_container)
	{
		StatusLineParser.parseStatusLine(sl_container, this);
	}


	/**
	 * All positions are byte offsets into the line's backing array, so they are valid only until
	 * the bytes change.
	 */
	public void setMapping(short version_start, short version_len, HttpVersion version, short code_start, short code_len, short reason_start, short reason_len)
	{
		_version_start = version_start;
		_version_len = version_len;
		_version = version;
		_code_start = code_start;
		_code_len = code_len;
		_reason_start = reason_start;
		_reason_len = reason_len;
	}


	/**
	 * A length of -1 marks a part the parser did not find.
	 */
	protected short _version_start = -1;
	protected short _version_len = -1;
	protected HttpVersion _version = null;
	protected short _code_start = -1;
	protected short _code_len = -1;
	protected short _reason_start = -1;
	protected short _reason_len = -1;
}
