package com.dalvinia.net.http;

/**
 * A server that has both an HTTP port and an HTTPS port.
 */
public interface MultiProtocolServer
{
	/**
	 * The port for plain HTTP, paired with the HTTPS port.
	 */
	public int getHttpPort();


	public int getHttpsPort();
}
