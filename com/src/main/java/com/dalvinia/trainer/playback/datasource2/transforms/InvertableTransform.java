package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A transform that can supply its reverse.
 */
public interface InvertableTransform
extends Transform
{
  /**
   * Returns the inverse transformation.
   *
   * @return The inverse transform. There is no requirement that the inverse's
   *          run-time type match this transformer's.
   */
  Transform invert();
}
