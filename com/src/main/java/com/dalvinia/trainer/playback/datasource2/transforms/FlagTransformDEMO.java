/*
 * Converts text flag sets such as "A | B | 1f" into a 4-byte integer, and back again through
 * invert. The forward direction splits on '|', looks up each trimmed token in the name map, and
 * otherwise parses it as unsigned hex, ORing all values together. The inverse reads a 4-byte
 * integer in the same byte order and names every flag whose bits are all set. It then appends any
 * leftover bits in hex, so the forward direction can parse its output again. Both directions share
 * the name map and byte order held by the outer instance.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.ByteBufferUtils;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.StringTokenizer;

public class FlagTransformDEMO
implements InvertableTransform
{
  /**
   * The constructor stores this map as given, so later changes to it affect both directions.
   */
  final Map<String, Integer> _flags;
  final ByteOrder _order;


  public FlagTransformDEMO(final Map<String, Integer> flags, final ByteOrder byteOrder)
  {
    _flags = flags;
    _order = byteOrder;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer[] inputs) throws TransformationException
  {
    // Concatenates all input buffers into one string before tokenizing, so a flag name split
    // across two buffers is still read whole.
    final String flags = ByteBufferUtils.toString(inputs).toString();
    final StringTokenizer tokens = new StringTokenizer(flags, "|");

    int value = 0;
    while (tokens.hasMoreTokens())
    {
      final String token = tokens.nextToken().trim();
      final Integer sub_value = _flags.get(token);

      if (sub_value == null)
      {
        try
        {
          // Example: with A=1, input "A | 10" gives 1 | 0x10 = 0x11. An empty input has no tokens
          // and yields 0.
          value |= Integer.parseUnsignedInt(token, 16);
        }
        catch (final NumberFormatException ex)
        {
          throw new TransformationException("No such flag: " + token, ex);
        }
      }
      else
      {
        value |= sub_value;
      }
    }

    final ByteBuffer rval = ByteBuffer.allocate(4);
    rval.order(_order);
    rval.putInt(value);
    // Rewinds so the caller reads all 4 bytes from position 0.
    rval.rewind();
    return rval;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer input) throws TransformationException
  {
    return transform(new ByteBuffer[]{input});
  }


  @Override
  public String getName()
  {
    return "Flag Set";
  }


  @Override
  public Transform invert()
  {
    return
      new InvertableTransform()
      {
        @Override
        public ByteBuffer transform(final ByteBuffer input) throws TransformationException
        {
          // Requires exactly 4 bytes remaining; a 3-byte or 5-byte buffer is rejected.
          if (input.remaining() != 4)  throw new TransformationException("Not a 32 bit flag set");

          // Read the value.
          input.order(_order);
          // Sets the caller's buffer to this byte order, and that setting stays in place after the
          // call.
          int value = input.getInt();

          // Convert to flag names.
          boolean first = true;
          final StringBuilder flags = new StringBuilder();
          for (final Map.Entry<String, Integer> flag : _flags.entrySet())
          {
            // A flag whose value is 0 always matches this test, so it is always named.
            final int flag_value = flag.getValue();
            // Only flags whose bits are all set are named. With flags {A=1, B=3} and value 3, the
            // output depends on map iteration order, because named bits are cleared.
            if ((value & flag_value) != flag_value)  continue;

            if (first)  first = false;
            else  flags.append(" | ");

            flags.append(flag.getKey());
            value &= ~flag_value;
          }

          if (value != 0)
          {
            if (!first)  flags.append(" | ");
            // Example: flags {A=1, B=4} with value 0x15 name A and B and leave 0x10, which is
            // written as "10", a token the forward direction parses as hex.
            flags.append(Integer.toHexString(value));
          }

          // Turn into bytes.
          return Charset.defaultCharset().encode(flags.toString());
        }


        @Override
        public ByteBuffer transform(final ByteBuffer[] inputs) throws TransformationException
        {
          // Merges the buffers first, so the 4-byte check applies to their combined length.
          return transform(ByteBufferUtils.toByteBuffer(inputs));
        }


        @Override
        public String getName()
        {
          return "Flag Reader";
        }


        @Override
        public Transform invert()
        {
          // The inverse of the inverse is the outer instance itself, not a new copy.
          return FlagTransformDEMO.this;
        }
      };
  }
}
