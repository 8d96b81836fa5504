/*
 * Holds the offsets and lengths of the method, URI and version within a request line, plus the
 * parsed method and version. map hands the line to RequestLineParser, which fills these in through
 * setMapping.
 */
package com.dalvinia.net.http;

import com.dalvinia.net.http.parsing.RequestLineParser;

public class RequestLineMap
{
	public void map(RequestLine rl_container)
	{
		RequestLineParser.parseRequestLine(rl_container, this);
	}


	public void setMapping(short method_start, short method_len, HttpRequestMethod method, short uri_start, short uri_len, short version_start, short version_len, HttpVersion version)
	{
		_method_start = method_start;
		_method_len = method_len;
		_method = method;
		_uri_start = uri_start;
		_uri_len = uri_len;
		_version_start = version_start;
		_version_len = version_len;
		_version = version;
	}


	/**
	 * Each field starts at -1 or null until mapped. RequestLine reads a URI start of -1 as no URL,
	 * so getUrl returns null.
	 */
	protected short _method_start = -1;
	protected short _method_len = -1;
	protected HttpRequestMethod _method = null;
	protected short _uri_start = -1;
	protected short _uri_len = -1;
	protected short _version_start = -1;
	protected short _version_len = -1;
	protected HttpVersion _version = null;
}
