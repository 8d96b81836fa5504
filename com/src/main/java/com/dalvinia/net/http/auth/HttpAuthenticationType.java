/*
 * Pairs each authentication target, proxy or origin server, with three things: the header that
 * carries its challenge, the status code of that challenge (407 or 401), and the request header
 * that sends credentials back.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.net.http.HeaderID;

public enum HttpAuthenticationType {

	PROXY(HeaderID.PROXY_AUTHENTICATE, 407, HeaderID.PROXY_AUTHORIZATION),
	SERVER(HeaderID.WWW_AUTHENTICATE, 401, HeaderID.AUTHORIZATION);

	private HttpAuthenticationType(final HeaderID response_header, final int response_status_code, final HeaderID request_header) {
		this.response_header = response_header;
		this.response_status_code = response_status_code;
		this.request_header = request_header;
	}

	public final HeaderID response_header;
	public final HeaderID request_header;
	public final int response_status_code;
}
