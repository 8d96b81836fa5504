package com.dalvinia.trainer.playback.datasource2.transforms;

import java.nio.ByteBuffer;

/**
 * Encoders that can predict their output size before writing.
 */
public interface WriteStreamableTransform
extends InvertableTransform
{
  /**
   * Returns the size of this buffer, if it were transformed.
   *
   * @param input A buffer. The resulting size of this buffer will be returned.
   *
   * @return An encoded-length.
   */
  @Deprecated
  int measureTransformedSize(final ByteBuffer input);
}
