/*
 * Decodes hexadecimal text bytes into raw bytes, two digits per output byte. An odd digit count is
 * handled by treating the first digit alone as a full byte. The single-buffer and array versions
 * produce the same result for the same digit sequence, even when the array's buffers split a digit
 * pair. readOneByte decodes only the next two digits, for callers that consume output byte by
 * byte.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;

public class HexDecoder
implements Transform,
           ReadStreamableTransform,
           Serializable
{
  /**
   * Protected, so callers outside this package and its subclasses use INSTANCE.
   */
  protected HexDecoder()  { /* Nothing */ }


  @Override
  public ByteBuffer transform(final ByteBuffer input)
  throws TransformationException
  {
    // Each pair of digits is one byte; an odd number of digits implies a zero
    //  nibble before the first digit.
    final int remaining = input.remaining();
    // Shift binds looser than addition, so this is (remaining + 1) / 2. For "abc", 3 digits give 2
    // bytes, 0x0a then 0xbc.
    final ByteBuffer rval = ByteBuffer.allocate(remaining +1 >> 1);

    final boolean odd = (remaining & 0x01) != 0;
    if (odd)  rval.put((byte) digitToNibble(input.get()));

    while (input.hasRemaining())
    {
      rval.put((byte) ((digitToNibble(input.get()) << 4)
                     | digitToNibble(input.get())));
    }

    rval.flip();
    return rval;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer[] input)
  throws TransformationException
  {
    // Each pair of digits is one byte; an odd number of digits implies a zero
    //  nibble before the first digit.
    int remaining = ByteBufferUtils.measureRemainingSize(input);
    boolean hanging = false;

    // Rounding the count up sizes the result. Starting in the "hanging" state makes the first
    // digit a low nibble with high nibble 0, matching the single-buffer version.
    if ((remaining & 0x01) != 0)
    {
      hanging = true;
      ++remaining;
    }

    final ByteBuffer rval = ByteBuffer.allocate(remaining >> 1);

    // Carries a pending high nibble across buffer boundaries, so {"a","b"} decodes to 0xab.
    int high_nibble = 0;
    for (final ByteBuffer buffer : input)
    {
      while (buffer.hasRemaining())
      {
        final byte character = buffer.get();

        if (hanging)
        {
          rval.put((byte) (high_nibble | digitToNibble(character)));

          high_nibble = 0;
          hanging = false;
        }
        else
        {
          high_nibble = digitToNibble(character) << 4;
          hanging = true;
        }
      }
    }

    rval.flip();
    return rval;
  }


  @Override
  public byte readOneByte(final ByteBuffer input) throws TransformationException
  {
    // Consumes exactly two digits; with fewer than two remaining, ByteBuffer.get throws
    // BufferUnderflowException.
    return (byte) ((digitToNibble(input.get()) << 4)
                 | digitToNibble(input.get()));
  }


  private static int digitToNibble(final byte b) throws TransformationException
  {
    final char c = (char) b;

    // Letters map to 10 plus their offset from 'a' or 'A', so 'f' gives 15. Any character other
    // than a digit or letter throws, with that character as the message.
    if ('0' <= c && c <= '9')  return c - '0';
    if ('a' <= c && c <= 'z')  return (c - 'a') + 10;
    if ('A' <= c && c <= 'Z')  return (c - 'A') + 10;

    throw new TransformationException(String.valueOf(c));
  }


  @Override
  public String getName()
  {
    return TextFactory.getText("HexDecoder.name");
  }


  public static final HexDecoder INSTANCE = new HexDecoder();
  private static final long serialVersionUID = 7300918618465256969L;
}
