/*
 * Lists the address families a lookup can request. selectDefaultType picks IPv4 when IPv6
 * filtering is configured on, or, with no setting, when an IPv6 loopback bind fails; otherwise it
 * picks IP_ANY.
 */
package com.dalvinia.net.hostname;

import com.aldelix.trainer.model.SystemProperties;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public enum RecordType
{
    IPv4,
    IPv6,
    IP_ANY
    ;

    public static RecordType selectDefaultType() {
        Boolean filter_ip6 = SystemProperties.getInstance().getFilterIp6Addresses();
        boolean is_ip4_only = filter_ip6 != null? filter_ip6 : !testIp6();
        if (is_ip4_only)
            return IPv4;
        else
            return IP_ANY;
    }

    /**
     * Probes by binding a socket channel to ::1 on an ephemeral port, and any exception counts as
     * no support. A success is remembered, but a failure is probed again on every call.
     */
    private static synchronized boolean testIp6() {
        if (SYSTEM_SUPPORTS_IP6)
            return true;
        
        boolean result = false;
        try {
            SocketChannel ch = SocketChannel.open();
            try {
                ch.socket().bind(new InetSocketAddress("::1", 0));
            } finally {
                ch.close();
            }
            result = true;
        } catch (Exception ioe) 
        {}
        SYSTEM_SUPPORTS_IP6 = result;
        return result;
    }

    private static boolean SYSTEM_SUPPORTS_IP6 = false;
}
