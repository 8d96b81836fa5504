package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.BufferUtils;
import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;

/**
 * Two-characters-per-byte hex encoding whose letter case is fixed by the constant.
 */
public enum HexEncoder
implements AdaptableTransform,
           ArbitraryDataTransform,
           WriteStreamableTransform
{
  UPPERCASE('A'),
  LOWERCASE('a');

  private final int _hex_alpha_prefix;


  HexEncoder(final int hex_base)
  {
    // Offset so that adding a nibble value of 10..15 yields the letter.
    _hex_alpha_prefix = hex_base - 10;
  }


  @Override
  public ReadStreamableTransform invert()
  {
    return HexDecoder.INSTANCE;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer[] inputs)
  {
    // Each byte will result in two bytes, regardless of the content.
    final ByteBuffer rval = ByteBuffer.allocate(BufferUtils.measureRemainingSize(inputs) * 2);

    for (final ByteBuffer input : inputs)
    {
      while (input.hasRemaining())
      {
        final byte c = input.get();
        // Unsigned shift of a sign-extended byte; encodeNibble masks to 0..15, so 0xAB still
        // yields "A" then "B".
        encodeNibble(c >>> 4, rval);
        encodeNibble(c, rval);
      }
    }

    rval.flip();
    return rval;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer input)
  {
    // Each byte will result in two bytes, regardless of the content.
    final ByteBuffer rval = ByteBuffer.allocate(input.remaining() * 2);

    while (input.hasRemaining())
    {
      final byte c = input.get();
      encodeNibble(c >>> 4, rval);
      encodeNibble(c, rval);
    }

    rval.flip();
    return rval;
  }


  @Override
  public int measureTransformedSize(final ByteBuffer input)
  {
    return input.remaining() * 2;
  }


  private void encodeNibble(final int nibble, final ByteBuffer rval)
  {
    final int masked = nibble & 0x0f;
    rval.put((byte) (masked < 10 ? '0' + masked : _hex_alpha_prefix + masked));
  }


  @Override
  public String getName()
  {
              // NOTE: Each member of the enum has separate, case-based names.
    return TextFactory.getText(HexEncoder.class.getSimpleName()
                               + '.'
                               + name()
                               + ".name");
  }


  @Override
  public InvertableTransform adaptToOutput(final ByteBuffer example) throws TransformationException
  {
    // Count upper case letters against lower case letters, without Character.isLetter.
    int offset = 0;

    while (example.hasRemaining())
    {
      final char c = (char) example.get();

      if      ('0' <= c && c <= '9')  continue;
      else if ('a' <= c && c <= 'z')  --offset;
      else if ('A' <= c && c <= 'Z')  ++offset;
      else    throw new TransformationException(String.valueOf(c));
    }

    // A tie, including digit-only or empty examples, keeps the current case. The example buffer is
    // consumed.
    if (offset > 0)       return UPPERCASE;
    else if (offset < 0)  return LOWERCASE;
    else                  return this;
  }
}
