/*
 * Orders InetAddress values by their raw address bytes. Shorter addresses (IPv4, 4 bytes) sort
 * before longer ones (IPv6, 16 bytes), and addresses of equal length compare byte by byte as
 * unsigned values.
 */
package com.dalvinia.util;

import java.net.InetAddress;
import java.util.Comparator;

public class InetAddressComparator implements Comparator<InetAddress>
{
    public static final InetAddressComparator INSTANCE = new InetAddressComparator();

    public int compare(InetAddress a1, InetAddress a2)
    {
        int comparison = 0;

        byte[] b1 = a1.getAddress();
        byte[] b2 = a2.getAddress();

        if (b1.length != b2.length)
        {
            comparison = b1.length - b2.length;
        }
        else
        {
            for (int i=0; i<b1.length; i++)
            {
                // Masking with 255 treats each byte as unsigned, so 200.x sorts after 10.x rather
                // than before it.
                comparison = (b1[i] & 255) - (b2[i] & 255);
                if (comparison != 0)
                {
                    break;
                }
            }
        }
        return comparison;
    }
}
