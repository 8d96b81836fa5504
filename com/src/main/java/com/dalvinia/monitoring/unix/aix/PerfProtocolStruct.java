/*
 * Holds a protocol's performance data in a buffer that reload fills from native code. The first 64
 * bytes name the protocol to query, such as "tcp". The constructor writes that name once, padded
 * with zero bytes, and cloneState copies it so a clone asks for the same protocol.
 */
package com.dalvinia.monitoring.unix.aix;

import com.aldelix.util.Debug;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;

class PerfProtocolStruct extends NativeAixStruct
{
    static final String PROTOCOL_IP = "ip";
    static final String PROTOCOL_IP6 = "ipv6";
    static final String PROTOCOL_ICMP = "icmp";
    static final String PROTOCOL_ICMP6 = "icmp6";
    static final String PROTOCOL_TCP = "tcp";
    static final String PROTOCOL_UDP = "udp";
    static final String PROTOCOL_RPC = "rpc";
    static final String PROTOCOL_NFS = "nfs";
    static final String PROTOCOL_NFS2 = "nfsv2";
    static final String PROTOCOL_NFS3 = "nfsv3";

    /**
     * Pads the 64-byte name field after the encoded protocol text.
     */
    private final static byte NULL_BYTE = (byte)0;

    /**
     * The struct size must cover at least the 64-byte name field. An unencodable protocol string
     * becomes an IllegalArgumentException that names the protocol and carries the coding exception
     * as its cause.
     */
    public PerfProtocolStruct(int structure_size, String protocol)
    {
        super(structure_size);
        Charset c;
        try
        {
            c = Charset.forName("US-ASCII");
        }
        catch (UnsupportedCharsetException ex)
        {
            Debug.log.out("cannot convert protocol to US-ASCII", ex);
            c = Charset.defaultCharset();
        }
        ByteBuffer name_buffer = getName();
        CharsetEncoder encoder = c.newEncoder();
        try
        {
            // Passing true marks this as the whole input, so any unfinished input is reported now
            // and not kept for a later call.
            CoderResult result = encoder.encode(CharBuffer.wrap(protocol), name_buffer, true);
            if (!result.isUnderflow())
                result.throwException();
            // Flushing lets the encoder write any trailing bytes before the padding starts.
            result = encoder.flush(name_buffer);
            if (!result.isUnderflow())
                result.throwException();
        }
        catch (CharacterCodingException ex)
        {
            IllegalArgumentException e = new IllegalArgumentException(protocol);
            e.initCause(ex);
            throw e;
        }
        // Fills the rest of the name field up to the 64-byte limit with zeros, so "tcp" becomes 3
        // ASCII bytes followed by 61 zero bytes.
        while ( name_buffer.hasRemaining() )
            name_buffer.put(NULL_BYTE);
    }
    
    protected PerfProtocolStruct(PerfProtocolStruct to_clone)
    {
        super(to_clone);
    }
    
    /**
     * Limits the buffer to the first 64 bytes, so a put stops at the end of the name field and
     * cannot spill into the data that follows.
     */
    private ByteBuffer getName()
    {
        ByteBuffer bb = getBuffer();
        bb.limit(64);
        return bb;
    }

    @Override
    public AixStruct cloneState()
    {
        // The copy constructor does not write a name, so the name bytes are copied here from this
        // struct into the clone's name field.
        PerfProtocolStruct ps = new PerfProtocolStruct(this);
        ps.getName().put( getName() );
        return ps;
    }

    @Override
    public native void reload() throws IOException;
}
