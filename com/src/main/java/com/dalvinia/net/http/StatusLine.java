package com.dalvinia.net.http;

import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * This class represents an HTTP status line, the first line of a response:
 * 
 * Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF
 * 
 * Positions and lengths of the components are held as short values, so the line is
 * limited to fewer than 32767 bytes.
 */
public class StatusLine extends StartLine
{
	public static final String COMPONENT_VERSION = "VERSION";
	public static final String COMPONENT_STATUS = "STATUS";
	public static final String COMPONENT_REASON = "REASON";


	public StatusLine(byte[] contents)
	{
		super(contents);
	}


	public StatusLine(byte[] contents, int length)
	{
		super(contents, length);
	}


	/**
	 * Builds the line "VERSION CODE REASON" followed by CRLF.
	 */
	public static StatusLine createStatusLine(HttpVersion version, String status_code, String reason)
	{
		StringBuilder line = new StringBuilder(32);
		// A null reason still keeps the space after the code, so the line ends in "200 " followed
		// by CRLF.
		line.append(version.getName()).append(' ').append(status_code).append(' ');
		if (reason != null)
			line.append(reason);
		line.append("\r\n");
		return new StatusLine(line.toString().getBytes(HttpConstants.getDefaultHeaderCharset()));
	}


	/**
	 * The numeric status code, or 0 when the line has no valid one. The value is cached until the
	 * bytes change.
	 */
	public int getStatusCode()
	{
		// A cached 0 is kept too, so a line without a valid code is parsed only once per change.
		if (_status_code == null)
		{
			StatusLineMap map = getMap();
			int code = 0;
			if (map._code_start >= 0 && map._code_len > 0)
			{
				try
				{
					// A code such as "2OO", or one too long for an int, gives 0 instead of an
					// exception.
					code = Integer.parseInt(new String(peekBytes(), map._code_start, map._code_len, HttpConstants.getDefaultHeaderCharset()));
				}
				catch (NumberFormatException e)
				{
					code = 0;
				}
			}
			_status_code = code;
		}
		return _status_code;
	}


	/**
	 * The reason phrase, without the line terminator; empty when the line has none.
	 */
	public String getReasonPhrase()
	{
		StatusLineMap map = getMap();
		if (map._reason_start < 0 || map._reason_len < 1)
			return "";
		return new String(peekBytes(), map._reason_start, map._reason_len, HttpConstants.getDefaultHeaderCharset());
	}


	@Override
	public HttpVersion getVersion()
	{
		return getMap()._version;
	}


	@Override
	public void dataUpdated()
	{
		// Both caches must be cleared together, or getStatusCode could return a code read from the
		// old bytes.
		_map = null;
		_status_code = null;
		_dirty_flag = true;
	}


	private StatusLineMap getMap()
	{
		if (_map == null)
		{
			// Filled before it is published, so a parse that throws never leaves a half-filled map.
			StatusLineMap temp_map = new StatusLineMap();
			temp_map.map(this);
			_map = temp_map;
		}
		return _map;
	}


	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The clone holds only a copy of the bytes; the caches are rebuilt on demand.
		return new StatusLine(_data_buffer.getByteArrayCopy());
	}


	@Override
	public BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField()
	{
		StatusLineMap map = getMap();
		ComponentFieldFactory factory = new ComponentFieldFactory(peekBytes(), getLengthWithLineTerminators(), true);
		factory.addField(COMPONENT_VERSION, map._version_start, map._version_len);
		factory.addField(COMPONENT_STATUS, map._code_start, map._code_len);
		factory.addField(COMPONENT_REASON, map._reason_start, map._reason_len);
		return (BaseParsedComponentFieldData) factory.createField();
	}


	private transient StatusLineMap _map = null;
	/**
	 * Boxed so that null can mean not yet computed, distinct from the 0 of an invalid code.
	 */
	private transient Integer _status_code = null;

	static final long serialVersionUID = 1L;
}
