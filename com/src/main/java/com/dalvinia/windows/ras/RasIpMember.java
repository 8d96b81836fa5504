/*
 * Reads a four-byte IPv4 address at this member's offset in a struct buffer and returns it as an
 * InetAddress.
 */
package com.dalvinia.windows.ras;

import com.dalvinia.windows.util.StructBuilder;
import com.dalvinia.windows.util.StructMember;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

class RasIpMember extends StructMember<InetAddress> {

  RasIpMember( StructBuilder builder ) {
    super( builder, 4, 4 );
  }

  @Override
  public InetAddress read( ByteBuffer struct ) {
    // A read-only duplicate leaves the caller's position and limit unchanged, and the limit keeps
    // the read within this member's four bytes.
    final ByteBuffer readOnly = struct.asReadOnlyBuffer();
    readOnly.position( _offset_bytes );
    readOnly.limit( _offset_bytes + _size_bytes );
    byte[] ip = new byte[ 4 ];
    readOnly.get( ip );
    try {
      return InetAddress.getByAddress( ip );
    }
    catch( UnknownHostException ex ) {
      // getByAddress throws only for an illegal address length, and this array is always four
      // bytes.
      throw new RuntimeException( ex );
    }
  }

} // RasIpMember
