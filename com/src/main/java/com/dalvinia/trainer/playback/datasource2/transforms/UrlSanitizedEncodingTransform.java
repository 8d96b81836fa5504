/*
 * Wraps a URLEncoder as a sanitizing transform: transform delegates to the encoder's sanitize, and
 * invert returns the shared base identity transform. adaptToOutput lets the encoder adjust itself
 * to a sample of output. willProduceSanitizedResults reports whether another encoder's output
 * needs no further encoding by this one. Equality and hashing depend only on the wrapped encoder.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;
import com.aldelix.util.URLEncoder;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;

public final class UrlSanitizedEncodingTransform
implements AdaptableTransform,
           SanitizingTransform,
           Serializable
{
  private final URLEncoder _encoder;


  public UrlSanitizedEncodingTransform(final URLEncoder encoder)
  {
    // Null is rejected here, so every other method can use the encoder without checks.
    if (encoder == null)  throw new NullPointerException("encoder");
    _encoder = encoder;
  }


  @Override
  public BaseIdentityTransform invert()
  {
    return BaseIdentityTransform.BASE_INSTANCE;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer[] inputs)
  {
    return _encoder.sanitize(inputs);
  }


  @Override
  public ByteBuffer transform(final ByteBuffer input)
  {
    return _encoder.sanitize(input);
  }


  @Override
  public String getName()
  {
    return TextFactory.getText("UrlSanitizedEncodingTransform.name", _encoder.getName());
  }


  @Override
  public InvertableTransform adaptToOutput(final ByteBuffer example)
  throws TransformationException
  {
    // The encoder decides how to adapt to the sample; returning the same encoder means no change
    // was needed.
    final URLEncoder adapted = _encoder.adaptToSanitizedOutput(example);

    // Returns this when nothing changed, which avoids a new wrapper and keeps object identity.
    if (adapted == _encoder)  return this;
    else                      return new UrlSanitizedEncodingTransform(adapted);
  }


  @Override
  public boolean willProduceSanitizedResults(final Transform input)
  {
    // Accepts either a bare URLEncoder or another wrapper; the other encoder is asked whether it
    // percent-encodes everything this one does.
    if (input instanceof URLEncoder)
    {
      final URLEncoder encoder = (URLEncoder) input;
      return encoder.doesPercentEncodeAllFrom(_encoder);
    }
    else if (input instanceof UrlSanitizedEncodingTransform)
    {
      final UrlSanitizedEncodingTransform other = (UrlSanitizedEncodingTransform) input;
      return other._encoder.doesPercentEncodeAllFrom(_encoder);
    }
    else
    {
      // Any other transform type answers false, so its output is not assumed to be sanitized.
      return false;
    }
  }


  public URLEncoder getEncoder()
  {
    return _encoder;
  }


  @Override
  public boolean equals(final Object o)
  {
    if (o == this)  return true;
    // The class is final, so this instanceof test matches only this exact class and keeps equals
    // symmetric.
    if (!(o instanceof UrlSanitizedEncodingTransform))  return false;

    // It's an instance of the same type.
    final UrlSanitizedEncodingTransform other = (UrlSanitizedEncodingTransform) o;
    return _encoder.equals(other._encoder);
  }


  @Override
  public int hashCode()
  {
    // Derived only from the encoder, so equal wrappers hash equally, as equals requires.
    return Integer.rotateLeft(_encoder.hashCode(), 2);
  }


  private static final long serialVersionUID = -1238985950137676859L;
}
