package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

/**
 * An intercept that allows for responses to be put into
 * place for a proxy server to return.
 */
public class HostIntercept 
   implements ProxyIntercept 
{

	/** 
	 * Responds with the specified HttpResponse when 
	 * the request has the matching host/domain.
	 */
	public HostIntercept(String host, HttpResponse response)
	{
		// The same response is used for both HTTP and HTTPS.
		this(host, response, response);
	}
	
	public HostIntercept(String host, HttpResponse http_response, HttpResponse https_response)
	{
		_host = host;
		_http_response = http_response;
		_https_response = https_response;
	}
	
	public HttpResponse getResponse(HttpRequest request, boolean secure)
	{
		// A request without a Host header does not match.
		String host = request.getHeaders().getHeaderValueByID(HeaderID.HOST);
		// A prefix match, so "example" also matches "example.com" and "example.org:8080".
		if (host != null && host.startsWith(_host) == true)
		{
			if (secure == true)
			    return _https_response;
			else
              return _http_response;
		}
		return null;
	}
	
	public HttpRequest getRequest(HttpTransaction original, HttpResponse response)
	{
		return null;
	}
	
	public boolean isValid()
	{
		// Never expires, so it stays in use for every request.
		return true;
	}
	
	private final String       _host;
	private final HttpResponse _http_response;
	private final HttpResponse _https_response;
} /* End of the HostIntercept class. */
