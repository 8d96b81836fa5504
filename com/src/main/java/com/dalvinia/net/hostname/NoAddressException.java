/*
 * IOException reporting that a hostname has no records of a requested type; the message names
 * both, e.g. "No IPv6 records for host h".
 */
package com.dalvinia.net.hostname;

import java.io.IOException;

public class NoAddressException extends IOException
{
    public NoAddressException(String hostname, RecordType type) {
        super("No " + type + " records for host " + hostname);
        _hostname = hostname;
        _record_type = type;
    }

    private final RecordType _record_type;
    private final String _hostname;
}
