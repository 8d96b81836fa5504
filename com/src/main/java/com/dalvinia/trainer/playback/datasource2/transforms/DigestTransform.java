/*
 * Computes a cryptographic digest of the input bytes with the standard MessageDigest API, for an
 * algorithm chosen by name. Each transform call gets a new MessageDigest, so no digest state is
 * shared between calls. Equality and hashing ignore the case of the algorithm name.
 * availableDigests lists one transform per distinct MessageDigest algorithm that the installed
 * security providers offer.
 */
package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public class DigestTransform
implements Transform,
           Serializable
{
  /**
   * Compared without regard to case, so "sha-256" and "SHA-256" are equal transforms.
   */
  private final String _algorithm;

  // The object may be immutable, but the hashCode isn't cheap.
  private transient volatile int _cached_hash;


  public DigestTransform(final String algorithm)
  {
    // Rejects null at construction, so equals and hashCode can dereference the name without
    // checks; an unknown name is only detected later, in transform.
    if (algorithm == null)  throw new NullPointerException("algorithm");

    _algorithm = algorithm;
  }


  @Override
  public ByteBuffer transform(final ByteBuffer[] inputs)
  throws TransformationException
  {
    try
    {
      final MessageDigest digest = MessageDigest.getInstance(_algorithm);
      // Feeds the buffers in array order, so {"ab","c"} and {"a","bc"} give the same digest; each
      // update advances that buffer's position to its limit.
      for (final ByteBuffer input : inputs)  digest.update(input);
      // The wrapped result starts at position 0, and its length is the algorithm's digest size.
      return ByteBuffer.wrap(digest.digest());
    }
    catch (final NoSuchAlgorithmException cause)
    {
      // This shouldn't happen, short of a nasty race conditions, but we try to comply anyways.
      throw new TransformationException(cause);
    }
  }


  @Override
  public ByteBuffer transform(final ByteBuffer input)
  throws TransformationException
  {
    try
    {
      final MessageDigest digest = MessageDigest.getInstance(_algorithm);
      digest.update(input);
      return ByteBuffer.wrap(digest.digest());
    }
    catch (final NoSuchAlgorithmException cause)
    {
      // This shouldn't happen, short of a nasty race conditions, but we try to comply anyways.
      throw new TransformationException(cause);
    }
  }


  @Override
  public String getName()
  {
    return TextFactory.getText("DigestTransform.name", _algorithm);
  }


  @Override
  public boolean equals(final Object o)
  {
    if (o == this)  return true;
    if (o == null)  return false;
    if (o.getClass() != getClass())  return false;

    // It's a DigestTransform of the same class.
    return _algorithm.equalsIgnoreCase(((DigestTransform) o)._algorithm);
  }


  @Override
  public int hashCode()
  {
    // Zero means "not yet computed"; a hash that is really 0 is recomputed on every call. Being
    // transient, the cache starts at 0 again after deserialization.
    int hash = _cached_hash;
    if (hash == 0)
    {
      // Upper-casing the name keeps the hash consistent with equalsIgnoreCase.
      hash = getClass().getName().hashCode() ^ _algorithm.toUpperCase().hashCode();
      _cached_hash = hash;
    }

    return hash;
  }


  public static Collection<DigestTransform> availableDigests()
  {
    // A case-insensitive set keeps the first spelling seen, taken from the providers in the order
    // Security.getProviders returns them.
    final Set<String> unique = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    final Collection<DigestTransform> rval = new LinkedList<DigestTransform>();

    for (final Provider provider : Security.getProviders())
    {
      for (final Provider.Service service : provider.getServices())
      {
        // Service types are plain strings; this compares against "MessageDigest".
        if (!MessageDigest.class.getSimpleName().equals(service.getType()))  continue;  // Wrong type of service.

        final String algorithm = service.getAlgorithm();
        if (unique.add(algorithm))  rval.add(new DigestTransform(algorithm));    // New algorithm.
      }
    }

    return rval;
  }


  private static final long serialVersionUID = 1069267603836632824L;
}
