/*
 * Checked exception for proxy settings that cannot be used; the message is optional.
 */
package com.dalvinia.net.http.proxy;

public class InvalidProxyConfigurationException extends Exception
{
	public InvalidProxyConfigurationException()
	{
		super();
	}
	
	public InvalidProxyConfigurationException(String message)
	{
		super(message);
	}
}
