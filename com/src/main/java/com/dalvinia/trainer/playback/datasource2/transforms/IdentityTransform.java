package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.ObjectStreamException;
import java.nio.ByteBuffer;

/**
 * An implementation of the identity transform that is unique to each VM, but
 *  otherwise behaves identically to {@link BaseIdentityTransform}.
 */
public final class IdentityTransform
extends    BaseIdentityTransform
implements InvertableTransform,
           WriteStreamableTransform,
           SanitizingTransform
{
  /**
   * Private, so INSTANCE is the only instance; readResolve keeps that true across deserialization.
   */
  private IdentityTransform()  { /* Singleton; use INSTANCE. */ }


  /**
   * For an identity transform, there is no transformation of the data, and hence
   *  no change in size.
   */
  @Override
  @Deprecated
  public int measureTransformedSize(final ByteBuffer buffer)
  {
    return buffer.remaining();
  }


  @Override
  public IdentityTransform invert()
  {
    return this;
  }


  @Override
  public boolean willProduceSanitizedResults(final Transform input)
  {
    // By definition, an identity leave the input the way it was, and hence unchanged.
    return true;
  }


  /**
   * Support method to enable singleton readin from Java serialization.
   *
   * @return The singleton instance.
   *
   * @throws ObjectStreamException If thrown, the object could not be restored.
   */
  private Object readResolve()
  throws ObjectStreamException
  {
    return INSTANCE;
  }


  public static final IdentityTransform INSTANCE = new IdentityTransform();

  private static final long serialVersionUID = 1L;
}
