package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A special variety of identity transform that is URI safe, and so avoids double
 *  encoding URL-based strings.
 */
public interface SanitizingTransform
extends InvertableTransform,
        ArbitraryDataTransform
{
  /**
   * Indicates whether the given transform is known to produce strings that are
   *  themselves properly sanitized.
   */
  boolean willProduceSanitizedResults(Transform input);


  /**
   * Because this class is the prototypical sanitized input, its inverse must be
   *  nothing.
   */
  BaseIdentityTransform invert();
}
