package com.dalvinia.monitoring.unix.aix;

import com.dalvinia.blockdata.BufferBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Struct data backed by a direct byte buffer that JNI library routines write binary information into.
 * 
 */
abstract class NativeAixStruct extends BufferBlock implements AixStruct
{
  /**
   * Native references are cached once, before any struct can call reload.
   */
  static
  {
    initReferences();
  }

  protected final int _struct_size, _structure_count;

  public NativeAixStruct(int struct_size)
  {
    this(struct_size, 1);
  }

  public NativeAixStruct(int struct_size, int strct_count)
  {
    // One direct buffer holds all structures back to back. For example, 3 structures of 528 bytes
    // give 1584 bytes.
    super(wrapStruct(struct_size*strct_count));
    _struct_size = struct_size;
    _structure_count = strct_count;
  }

  /**
   * The copy gets a fresh buffer of the same size and count, not the original's data.
   */
  protected NativeAixStruct(NativeAixStruct that)
  {
    this(that._struct_size, that._structure_count);
  }

  public int getStructureCount()
  {
    return _structure_count;
  }

  public int getSizePerStructure()
  {
    return _struct_size;
  }

  private static ByteBuffer wrapStruct(int length)
  {
    ByteBuffer buffer = ByteBuffer.allocateDirect(length);
    // Native order matches what the JNI routines write; file-backed test data uses big-endian
    // instead.
    buffer.order(ByteOrder.nativeOrder());
    return buffer;
  }

  /**
   * Cache references to library functions and properties.
   */
  private static native void initReferences();
}
