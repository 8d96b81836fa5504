package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * The basic interface of a proxy intercept. Intercepts
 * are designed to make synthetic responses.
 */
public interface ProxyIntercept 
{
	/**
	 * Returns the validity of a specific proxy intercept.
	 */
	public boolean isValid();
	
	/**
	 * Attempts to create a synthetic response based upon
	 * where the proxy is intercepting requests.
	 */
	public HttpResponse getResponse(HttpRequest request,boolean secure);
	
} /* End of the ProxyIntercept interface. */
