/*
 * Loads a struct sample from a file, so readers can be driven by recorded binary data instead of
 * native calls. reload must run first, since getBuffer returns null until then; each reload
 * rereads the whole file, and getBuffer returns big-endian read-only views over the result.
 */
package com.dalvinia.monitoring.unix.aix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Implementation of AixStruct that can load data from a given file.
 * 
 */
public class FileBackedStruct implements AixStruct
{
  private final File _file;
  private ByteBuffer _buffer;

  public FileBackedStruct(File file)
  {
    if(file == null) throw new NullPointerException("file");
    _file = file;
  }

  /* (non-Javadoc)
   * @see com.dalvinia.monitoring.unix.aix.AixStruct#getBuffer()
   */
  public ByteBuffer getBuffer()
  {
    if(_buffer == null)
    {
      return null;
    }
    // Each call makes a fresh view, so a reader that moves its position does not disturb the
    // stored buffer or other readers.
    ByteBuffer buffer = _buffer.asReadOnlyBuffer();
    buffer.order(ByteOrder.BIG_ENDIAN);
    return buffer;
  }

  /* (non-Javadoc)
   * @see com.dalvinia.monitoring.unix.aix.AixStruct#reload()
   */
  public void reload() throws IOException
  {
    FileChannel channel = new FileInputStream(_file).getChannel();
    try
    {
      int size = (int)channel.size();
      if((_buffer == null) || _buffer.capacity() < size)
      {
        _buffer = ByteBuffer.allocate(size);
      }
      else
      {
        _buffer.clear();
      }

      // Reads until the buffer is full or the file ends; flip then limits it to the bytes read, so
      // a 624-byte file in a 1024-byte buffer gives limit 624.
      while((channel.read(_buffer) >= 0) && _buffer.hasRemaining()) {}
      _buffer.flip();
    }
    finally
    {
      channel.close();
    }
  }

  /* (non-Javadoc)
   * @see com.dalvinia.monitoring.unix.aix.AixStruct#cloneState()
   */
  public AixStruct cloneState()
  {
    // The clone shares only the file, so its buffer stays null until its own reload.
    return new FileBackedStruct(_file);
  }
}
