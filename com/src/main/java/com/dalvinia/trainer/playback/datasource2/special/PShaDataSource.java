/*
 * A compound data source that writes a key expanded from a secret and a seed using iterated
 * HMAC-SHA1, as in the class comment. At write time both child sources are turned into byte arrays
 * through the assembler. P_hash then chains HMAC blocks until the requested number of bytes is
 * filled, and those bytes are written to the assembler's output. getReferences and
 * wrapChildReplacements expose and rebuild the two children, so replacing a reference in the tree
 * gives a new node that keeps the same key size.
 */
package com.dalvinia.trainer.playback.datasource2.special;

import com.aldelix.param.OutOfDataError;
import com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PSHA: HMAC_hash(secret, A(1) + seed) + HMAC_hash(secret, A(2) + seed) +
 * HMAC_hash(secret, A(3) + seed) + ...
 *
 * @param <Implementation>
 */
public class PShaDataSource<Implementation extends IDataSourceAssembler>
      extends AbstractCompoundDataSource<Implementation> {

   private final DataSource<Implementation> _secret;
   private final DataSource<Implementation> _seed;
   /**
    * This is a length in bits. Write divides it by 8 using integer division, so 128 gives 16 bytes
    * and 100 gives 12.
    */
   private final int _key_size_bits;

   public PShaDataSource(final DataSourceInitializer initializer,
         final DataSource secret, final DataSource seed, final int keySizeBits) {
      super(initializer);

      this._secret = secret;
      this._seed = seed;
      this._key_size_bits = keySizeBits;
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#getReferences()
    */
   @Override
   public Collection<DataSource<Implementation>> getReferences() {
      // The children are listed secret first, then seed.
      return Arrays.asList(_secret, _seed);
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#wrapChildReplacements(com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext)
    */
   @Override
   protected DataSource wrapChildReplacements(
         final DataSourceReplacementContext context) {
      final DataSource newSecret = _secret.replaceReferences(context);
      final DataSource newSeed = _seed.replaceReferences(context);

      // If either child's replacement is null, the whole node is replaced by null instead of being
      // rebuilt with a missing input.
      if (newSecret == null || newSeed == null)
         return null;

      // When neither child changed, the same instance is returned, so an unchanged subtree keeps
      // its identity.
      if (newSecret == _secret && newSeed == _seed)
         return this;

      return new PShaDataSource(DataSourceInitializer.createCopyContext(this),
            newSecret, newSeed, _key_size_bits);
   }

   /**
    * @see com.dalvinia.trainer.playback.datasource2.AbstractCompoundDataSource#write(com.dalvinia.trainer.playback.datasource2.IDataSourceAssembler)
    */
   @Override
   public void write(final Implementation assembler) throws OutOfDataError {
      // Both inputs are read in full before any hashing starts. The secret becomes the HMAC key
      // and the seed is fed into every output block.
      final byte[] secret = DataSourceAssembler.getValueAsByteArray(assembler,
            _secret);
      final byte[] seed = DataSourceAssembler.getValueAsByteArray(assembler,
            _seed);

      final int keySizeBytes = _key_size_bits / 8;

      try {
         // P_hash returns an array of exactly keySizeBytes, so the whole array is written.
         assembler.getAssembler().write(
               P_hash(secret, seed, Mac.getInstance("HmacSHA1"), keySizeBytes),
               0, keySizeBytes);
      } catch (final GeneralSecurityException e) {
         // Mac.getInstance can throw NoSuchAlgorithmException and mac.init can throw
         // InvalidKeyException, and both are GeneralSecurityExceptions. They are rethrown as
         // OutOfDataError with the cause attached, because write declares only that error.
         final OutOfDataError error = new OutOfDataError(
               "Unable to compute HMAC");
         error.initCause(e);
         throw error;
      }
   }

   /**
    * Computes P_SHA1(secret, seed) truncated to the requested length.
    * 
    * @param secret
    *           the HMAC key
    * @param seed
    *           the seed
    * @param mac
    *           the HMAC-SHA1 instance
    * @param length
    *           the requested length
    */
   private static byte[] P_hash(final byte[] secret, byte[] seed,
         final Mac mac, int length) throws InvalidKeyException {
      // Each pass yields one 20-byte HMAC-SHA1 block and copies as much of it as is still needed.
      // For length 32, the first pass fills bytes 0 to 19 and the second copies 12 bytes at offset
      // 20, then the loop ends. For length 0 the loop never runs and an empty array is returned.
      final byte[] result = new byte[length];
      int offset = 0;

      // A(0) = seed
      byte[] a = seed;

      // initialize the Mac object with secret
      final SecretKeySpec key = new SecretKeySpec(secret, "HMACSHA1");
      // The key is set once, before the loop. doFinal resets the Mac for the next message with the
      // same key, so it can be reused on every pass.
      mac.init(key);

      while (length > 0) {
         // compute A's
         mac.update(a);
         // Here a moves from A(i-1) to A(i), where A(i) is the HMAC of A(i-1). Every pass after
         // the first chains on the previous A and never on an output block.
         a = mac.doFinal();

         // compute HMAC(secret, (A(1) + seed or A(i) + seed)
         mac.update(a);
         // The original seed, unchanged, is added after A(i) for every output block.
         mac.update(seed);
         final byte[] output = mac.doFinal();

         // copy data from output to result
         final int size = Math.min(length, output.length);
         System.arraycopy(output, 0, result, offset, size);
         offset += size;
         length -= size;
      }

      return result;
   }

   /**
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object o) {
      // Equality uses the two children and the key size. The initializer the node was built with
      // is not compared.
      if (o == this)
         return true;
      if (!(o instanceof PShaDataSource))
         return false;
      final PShaDataSource other = (PShaDataSource) o;

      return _secret.equals(other._secret) && _seed.equals(other._seed)
            && _key_size_bits == other._key_size_bits;
   }

   /**
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // The class, both children and the key size are mixed in, so nodes that are equal under
      // equals get the same hash.
      return getClass().hashCode() ^ _secret.hashCode() + 10
            ^ _seed.hashCode() + 20 ^ _key_size_bits + 30;
   }

   private static final long serialVersionUID = 1L;
}
