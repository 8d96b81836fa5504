/*
 * Computes a keyed MAC with a named javax.crypto algorithm and writes the raw digest bytes. The
 * key bytes come from one source and the message from another, and both are listed as references.
 * Replacement returns null if either is removed, this instance if neither changes, and a copy
 * otherwise. Security failures become OutOfDataError with the original exception as cause.
 */
package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Compute a Hashed Message Authentication Code from the given message and key.
 *
 */
public class HmacDataSource<Implementation extends IDataSourceAssembler> extends AbstractCompoundDataSource<Implementation> {

  public HmacDataSource(final DataSourceInitializer initializer, final DataSource key_material, final DataSource digest_content, final String algorithm_name) {
    super(initializer);

    _key_material = key_material;
    _digest_content = digest_content;
    _alg_name = algorithm_name;
  }

  @Override
  public Collection<DataSource<Implementation>> getReferences() {
    return Arrays.<DataSource<Implementation>>asList(_key_material, _digest_content);
  }

  @Override
  protected DataSource wrapChildReplacements(final DataSourceReplacementContext replacement_context) {
    final DataSource key_material = _key_material.replaceReferences(replacement_context);
    final DataSource digest_content = _digest_content.replaceReferences(replacement_context);

    if ((null == key_material) || (null == digest_content)) {
      return null;
    }

    if ((key_material == _key_material) && (digest_content == _digest_content)) {
      return this;
    }

    return new HmacDataSource(DataSourceInitializer.createCopyContext(this), key_material, digest_content, _alg_name);
  }

  @Override
  public void write(final Implementation assembler) throws OutOfDataError {
    final byte[] key_material = DataSourceAssembler.getValueAsByteArray(assembler, _key_material);

    try {
      final Mac hmac = Mac.getInstance(_alg_name);

      // The algorithm name serves both for the Mac instance and as the key's algorithm.
      final Key key = new SecretKeySpec(key_material, _alg_name);
      hmac.init(key);

      // The message may arrive as several buffers; each is fed in order, so the digest covers
      // their concatenation.
      final ByteBuffer[] data_buffers = DataSourceAssembler.getValue(assembler, _digest_content);

      for (final ByteBuffer data_buffer : data_buffers) {
        hmac.update(data_buffer);
      }

      final byte[] hmac_digest = hmac.doFinal();

      /**
       * Now write the 8-bit content.
       */
      assembler.getAssembler().write(hmac_digest);
    } catch (final GeneralSecurityException global_ex) {
      // NoSuchAlgorithmException and InvalidKeyException are both GeneralSecurityException, so an
      // unknown algorithm or an unusable key ends up here.
      final OutOfDataError ex = new OutOfDataError("Unable to compute HMAC");
      ex.initCause(global_ex);
      throw ex;
    }
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // instanceof lets a subclass instance compare equal when all three fields match.
    if (!(obj instanceof HmacDataSource)) {
      return false;
    }
    final HmacDataSource cmp = (HmacDataSource) obj;
    return _key_material.equals(cmp._key_material) && _digest_content.equals(cmp._digest_content) && _alg_name.equals(cmp._alg_name);
  }

  @Override
  public int hashCode() {
    // The offsets keep swapped key and content from hashing alike, since XOR alone is symmetric:
    // with hashes 1 and 2, (1+10)^(2+20) is 29 while (2+10)^(1+20) is 25.
    return this.getClass().hashCode() ^ (_key_material.hashCode() + 10) ^ (_digest_content.hashCode() + 20) ^ (_alg_name.hashCode() + 30);
  }

  private final DataSource<Implementation> _key_material;
  private final DataSource<Implementation> _digest_content;
  private final String _alg_name;
  private static final long serialVersionUID = 1L;
}
