package com.dalvinia.net.http;

import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.trainer.playback.fields.BaseParsedComponentFieldData;
import com.dalvinia.trainer.playback.fields.ComponentFieldFactory;
import com.dalvinia.trainer.playback.fields.ParsedBinaryFieldData;

/**
 * This class represents an HTTP request line. As defined in the HTTP 1.1 RFC 2616,
 * http://www.w3.org/Protocols/rfc2616/rfc2616-sec5.html#sec5.1, an HTTP request line takes the
 * following form:
 * 
 * 5.1 Request-Line
 * 
 * The Request-Line begins with a method token, followed by the Request-URI and the protocol
 * version, and ending with CRLF. The elements are separated by SP characters. No CR or LF is
 * allowed except in the final CRLF sequence.
 * 
 * Request-Line = Method SP Request-URI SP HTTP-Version CRLF
 * 
 * Positions and lengths of the components are held as short values, so the line is
 * limited to fewer than 32767 bytes.
 */
public class RequestLine extends StartLine
{
	public static final String COMPONENT_METHOD = "METHOD";
	public static final String COMPONENT_URI = "URI";
	public static final String COMPONENT_VERSION = "VERSION";
	
	
	public RequestLine(byte[] contents)
	{
		super(contents);
	}


	public RequestLine(byte[] contents, int offset)
	{
		super(contents, offset);
	}


	public HttpRequestMethod getMethod()
	{
		RequestLineMap map = getMap();
		return map._method;
	}


	/**
	 * Gets a copy of the HTTP request method at the start of this request. This value is never
	 * cached.
	 * 
	 * @return a String containing the HTTP request method at the start of this request line.
	 */
	public String getMethodString()
	{
		RequestLineMap map = getMap();
		String method = new String(peekBytes(), map._method_start, map._method_len, HttpConstants.getDefaultHeaderCharset());
		return method;
	}
	
	
	/**
	 * Replaces the request method in this line with the bytes of the provided method.
	 * 
	 * @param new_method
	 *            the method to be assigned to this line.
	 */
	public void setMethod(HttpRequestMethod new_method)
	{
		RequestLineMap map = getMap();
		// After any edit to the buffer, dataUpdated must run to drop the old map and cached URL
		// views, because their offsets no longer match.
		_data_buffer.replace(map._method_start, map._method_len, new_method.getBytes());
		dataUpdated();
	}


	/**
	 * Returns a String containing the URL portion of this Request-Line. The URL is defined by the
	 * RFC as being the 'Request-URI' field, section 5.1. The value is cached and not serialized.
	 * 
	 * @return a String containing the Request-URI in this line, or null if a valid
	 *         URI cannot be provided.
	 */
	public String getUrlString()
	{
		if (_url_string == null)
		{
			RequestLineMap map = getMap();
			// A start of -1 means the parser found no URI. Both cases return null without caching,
			// so a later call tries again.
			if (map._uri_start == -1)
				return null;
			else if (map._uri_len < 1)
				return null;
			
			_url_string = new String(_data_buffer.peekByteArray(), map._uri_start, map._uri_len);
		}
		return _url_string;
	}


	public String getDeproxifiedUrlString()
	{
		if (_deproxified_url_string == null)
		{
			RequestLineMap map = getMap();
			if (map._uri_start == -1)
				return null;
			else if (map._uri_len < 1)
				return null;
			
			// When a proxy prefix is found, its length is skipped from the front of the URI, so
			// the cached string holds only the part after the prefix.
			int proxy_addition_length = DeProxyifyStartLineFilter.getProxyAdditionLength(this, -1);
			if (proxy_addition_length == 0)
				_deproxified_url_string = new String(_data_buffer.peekByteArray(), map._uri_start, map._uri_len);
			else
				_deproxified_url_string = new String(_data_buffer.peekByteArray(), map._uri_start + proxy_addition_length, (map._uri_len - proxy_addition_length));
		}
		return _deproxified_url_string;
	}
	
	
	public boolean isProxified()
	{
		int proxy_addition_length = DeProxyifyStartLineFilter.getProxyAdditionLength(this, -1);
		if (proxy_addition_length == 0)
			return false;
		else
			return true;
	}


	/**
	 * Returns the HttpUrl associated with this request line. It is constructed on
	 * demand, and cached for future accesses.
	 * 
	 * @return an HttpUrl encapsulating the URL portion of this RequestLine, or null if there is none.
	 */
	public HttpUrl getUrl()
	{
		if (_url == null)
		{
			RequestLineMap map = getMap();
			if (map._uri_start == -1)
				return null;
			else if (map._uri_len < 1)
				return null;
			_url = new HttpUrl(_data_buffer.peekByteArray(), map._uri_start, map._uri_len, this);
		}
		return _url;
	}


	public int getUrlStart()
	{
		RequestLineMap map = getMap();
		return map._uri_start;
	}


	public int getUrlLength()
	{
		RequestLineMap map = getMap();
		return map._uri_len;
	}


	public void setURL(String new_url)
	{
		RequestLineMap map = getMap();
		// The new URL is encoded with the platform default charset, while getMethodString decodes
		// with the header charset.
		_data_buffer.replace(map._uri_start, map._uri_len, new_url.getBytes());
		dataUpdated();
	}


	@Override
	public HttpVersion getVersion()
	{
		RequestLineMap map = getMap();
		return map._version;
	}
	
	
	/**
	 * Sets the HTTP version for this requestline, by replacing the version field with that defined by the
	 * provided HttpVersion instance.
	 * @param new_version the HttpVersion to be used with this RequestLine.
	 */
	public void setVersion(HttpVersion new_version)
	{
		RequestLineMap map = getMap();
		_data_buffer.replace(map._version_start, map._version_len, new_version.getBytes());
		dataUpdated();
	}


	@Override
	public void dataUpdated()
	{
		// Every cached view is cleared, so the next access re-parses the current bytes.
		_map = null;
		_url = null;
		_url_string = null;
		_deproxified_url_string = null;
		_dirty_flag = true;
	}


	private RequestLineMap getMap()
	{
		if (_map == null)
		{
			// The map is filled before it is published in _map, so a parse that throws never
			// leaves a half-filled map cached.
			RequestLineMap temp_map = new RequestLineMap();
			temp_map.map(this);
			_map = temp_map;
		}
		return _map;
	}


	@Override
	protected Object clone() throws CloneNotSupportedException
	{
		// The clone holds only a copy of the bytes; the caches are rebuilt on demand.
		return new RequestLine(_data_buffer.getByteArrayCopy());
	}


	public void updateUrl(HttpUrl tempurl)
	{
		RequestLineMap map = getMap();
		tempurl.setData(peekBytes(), map._uri_start, map._uri_len);
	}


	@Override
	public BaseParsedComponentFieldData<ParsedBinaryFieldData> toParsedField()
	{
		RequestLineMap map = getMap();
		ComponentFieldFactory factory = new ComponentFieldFactory(peekBytes(), getLengthWithLineTerminators(), true);
		factory.addField(COMPONENT_METHOD, map._method_start, map._method_len);
		factory.addField(COMPONENT_URI, map._uri_start, map._uri_len);
		factory.addField(COMPONENT_VERSION, map._version_start, map._version_len);
		return (BaseParsedComponentFieldData) factory.createField();
	}


	private transient RequestLineMap _map = null;
	private transient String _url_string = null;
	private transient String _deproxified_url_string = null;
	private transient HttpUrl _url = null;
	
	
	static final long serialVersionUID = 7473268619789669271L;
}
