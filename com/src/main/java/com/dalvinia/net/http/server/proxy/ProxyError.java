package com.dalvinia.net.http.server.proxy;

import com.aldelix.util.TextFactory;

/**
 * Proxy specific errors that contain a default string.
 */
public class ProxyError extends com.aldelix.util.Error
{
	public ProxyError(long code, String message)
	{
		super(code, message);
	}
	
	public ProxyError(String message)
	{
		super(message);
	}
	
	public ProxyError()
	{
		// With no message, a default text for a recursive request is used.
		this(TextFactory.getText("ProxyError.recursive_message"));
	}
} /* End of the ProxyError class. */
