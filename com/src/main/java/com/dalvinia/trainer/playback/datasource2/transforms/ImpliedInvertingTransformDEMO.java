/*
 * Builds a forward transform out of the inverse of an existing invertible transform, so that base
 * becomes its own inverse. Each call asks base.invert() afresh rather than caching the inverse.
 * invert returns the wrapped base, which completes the pair.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;

public class ImpliedInvertingTransformDEMO
implements InvertableTransform
{
  private final InvertableTransform _base_transform;

  public ImpliedInvertingTransformDEMO(final InvertableTransform base)
  {
    if (base == null)  throw new NullPointerException("base");
    _base_transform = base;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer[] inputs)
  throws TransformationException
  {
    return _base_transform.invert().transform(inputs);
  }


  @Override
  public ByteBuffer transform(final ByteBuffer input)
  throws TransformationException
  {
    return _base_transform.invert().transform(input);
  }


  @Override
  public Transform invert()
  {
    return _base_transform;
  }


  @Override
  public String getName()
  {
    return _base_transform.invert().getName() + " (implied)";
  }
}
