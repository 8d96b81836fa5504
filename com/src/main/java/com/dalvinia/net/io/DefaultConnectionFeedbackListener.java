package com.dalvinia.net.io;

import com.dalvinia.net.hostname.CachingResolver;
import com.dalvinia.net.hostname.HostnameResolver;

import java.net.InetAddress;
import java.net.SocketException;

/**
 * Default {@linkplain ConnectionFeedbackListener connection feedback listener} implementation that simply marks
 * the failed address as "failed" in the cache managed by the {@link IOChannelContext#getHostnameResolver() hostname
 * resolver}.  This only occurs if the resolver is an instance of {@link CachingResolver}.
 */
public class DefaultConnectionFeedbackListener implements ConnectionFeedbackListener {
    @Override
    public void connectionToAddressFailed (BaseChannelHandler channel, InetAddress address, InetAddress destination,
                                           SocketException ex) {
        // The destination and exception are ignored; only the failed address is used for demotion.
        demoteConnectionsToAddress(channel, address);
    }

    /**
     * Marks the given address as failed if the {@linkplain IOChannelContext#getHostnameResolver() hostname resolver}
     * uses a caching algorithm.
     *
     * @param channel channel that was trying to connect to the given address.
     * @param address address that failed the connection attempt.
     * @return <code>true</code> if the address was marked as failed.
     * @see CachingResolver#updateAfterConnectionFailure
     */
    protected boolean demoteConnectionsToAddress (BaseChannelHandler channel, InetAddress address) {
        // This reads the channel's package-visible fields directly, so the channel must already
        // have a context and a host when a failure is reported.
        HostnameResolver resolver = channel._context.getHostnameResolver();
        // With any other resolver there is no cache to update, so nothing is marked and false is
        // returned.
        if (!(resolver instanceof CachingResolver)) {
            return false;
        }
        return ((CachingResolver)resolver).updateAfterConnectionFailure(channel._host, address);
    }

    /**
     * The default instance.
     */
    public static final DefaultConnectionFeedbackListener DEFAULT_INSTANCE = new DefaultConnectionFeedbackListener();
}
