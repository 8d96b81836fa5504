package com.dalvinia.net.http;

import java.io.Serializable;

/**
 * Stores relevant HTTP transaction metrics - duration, size and other details.
 */
public class HttpTransactionMetrics implements Serializable, Cloneable
{
    /**
     * Returns the overall duration of the request-response "dialog" in milliseconds
     */
    public long getDuration()
    {
        // The total is the sum of connection, request, time-to-first-byte and response durations;
        // fields that were never set add zero.
        return _res_duration + _res_time_to_first_byte + _req_duration + _connection_duration;
    }


    public void setConnectionDuration(long duration)
    {
        _connection_duration = duration;
    }

    public long getConnectionDuration()
    {
        return _connection_duration;
    }


    public void setRequestDuration(long duration)
    {
        _req_duration = duration;
    }

    /**
     * Returns the duration of the request in milliseconds
     */
    public long getRequestDuration()
    {
        return _req_duration;
    }


    public void setResponseDuration(long duration)
    {
        _res_duration = duration;
    }

    public long getResponseDuration()
    {
        return _res_duration;
    }


    public void setTimeToFirstByte(long ttfb)
    {
        _res_time_to_first_byte = ttfb;
    }

    public long getTimeToFirstByte()
    {
        return _res_time_to_first_byte;
    }


    /**
     * Returns the size of the request in bytes
     */
    public long getRequestSize()
    {
        return _req_bytes;
    }

    public void setRequestSize(long length)
    {
        _req_bytes = length;
    }


    public void setResponseSize(long length)
    {
        _res_bytes = length;
    }

    /**
     * Returns the size of the response in bytes
     */
    public long getResponseSize()
    {
        return _res_bytes;
    }


    /**
     * Returns the overall size of the request-response "dialog" in bytes
     */
    public long getSize()
    {
        return _req_bytes + _res_bytes;
    }


    /**
     * Caps the reported first packet size at 1456 bytes. A size that overflows int when cast turns
     * negative and is then also reported as 1456.
     */
    public int getSizeOfFirstResponsePacket()
    {
        final int size = (int)_res_bytes;
        return (size < 0) ? Math.min(Integer.MAX_VALUE, 1456)
                          : Math.min(size, 1456);
    }


    @Override
    public HttpTransactionMetrics clone()
    {
        try
        {
            // A shallow copy is enough because every field is a primitive long.
            return (HttpTransactionMetrics)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }


    @Deprecated
    private long _delay_time;
    /**
     * Duration of the connection setup, in milliseconds
     */
    private long _connection_duration;
    private long _req_duration;
    private long _req_bytes;
    private long _res_time_to_first_byte;
    private long _res_duration;
    private long _res_bytes;
    private static final long serialVersionUID = 4067454823563289751L;
}
