/*
 * Empty implementations of the connection initiated, opened and closed callbacks, so a subclass
 * can override only the events it needs.
 */
package com.dalvinia.net.http.io;

public class BaseConnectionListener implements ConnectionListener
{
	public void connectionInitiated(ChannelConnectionHandler channelConnectionHandler)
	{
	}
	public void connectionOpened(ChannelConnectionHandler channelConnectionHandler )
	{
	}
	public void connectionClosed(ChannelConnectionHandler channelConnectionHandler, com.aldelix.util.Error cause)
	{
	}
}
