/*
 * Variant of the whole-message browser handler for direct HTTPS. It creates an SSL channel handler
 * instead of the plain one, and its proxy filter leaves every response unchanged.
 */
package com.dalvinia.net.http.io;

import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.io.BaseChannelHandler;
import com.dalvinia.net.io.BaseChannelHandlerSSL;
import com.dalvinia.net.io.IOChannelRunner;

import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;

public class WholeMessageBrowserConnectionHandlerSSL extends WholeMessageBrowserConnectionHandler
{
	public WholeMessageBrowserConnectionHandlerSSL(IOChannelRunner ioChannelRunner,	ChannelConnection channelConnection)
	{
		super(ioChannelRunner, channelConnection);
	}

    /**
     * Casts _channel_handler to BaseChannelHandlerSSL, the type createChannelHandler returns, and
     * passes false along with the context.
     */
    public void setSSLContext(SSLContext ctx)
    {
        ((BaseChannelHandlerSSL)_channel_handler).setSSLContext(ctx, false);
    }

    @Override
    protected BaseChannelHandler createChannelHandler(IOChannelRunner ioChannelRunner, SocketChannel channel)
    {
            return new BaseChannelHandlerSSL(ioChannelRunner, channel, new BaseChannelHandlerOwnerImpl());
    }

    @Override
    public HttpResponse filterResponseForProxy(HttpResponse response)
    {
        // No-operation for 'direct' https.
        return response;
    }
}
